package com.dalvitro.evoandroid.feature.session

import android.content.res.Resources
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext

/**
 * A piece of UI text decoupled from the Composable context: either dynamic content
 * (shown verbatim) or a string resource (formatted with `%1$s`-style args, which are
 * themselves resolved recursively).
 */
sealed interface UiText {
    /**
     * Shown exactly as given and never looked up as a resource, so text that arrives at runtime
     * fits here.
     */
    data class Raw(val text: String) : UiText
    /**
     * Any argument that is itself a UiText is resolved first with the same Resources, so nested
     * text keeps the same locale.
     */
    data class Res(val id: Int, val args: List<Any> = emptyList()) : UiText
}

/** Resolve against the given resources. */
fun UiText.resolve(res: Resources): String = when (this) {
    is UiText.Raw -> text
    is UiText.Res -> res.getString(
        id,
        *args.map { if (it is UiText) it.resolve(res) else it }.toTypedArray(),
    )
}

@Composable
fun rememberResources(): Resources {
    // Read so that a configuration change recomposes callers.
    LocalConfiguration.current
    val context = LocalContext.current
    return context.resources
}

/**
 * Reading resources while composing lets the text follow configuration changes, because
 * rememberResources reads LocalConfiguration.
 */
@Composable
fun UiText.asString(): String = resolve(rememberResources())
