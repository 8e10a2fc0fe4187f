package com.dalvitro.evoandroid.feature.sessions

import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/** A message for the UI: a string resource plus arguments, or raw text. */
sealed interface UiText {
    /**
     * args fill the resource's placeholders in list order.
     */
    data class Res(@StringRes val id: Int, val args: List<Any> = emptyList()) : UiText
    data class Raw(val text: String) : UiText
}

/**
 * stringResource needs a composition, so call this only from composable code.
 */
@Composable
internal fun UiText.asString(): String = when (this) {
    is UiText.Res -> stringResource(id, *args.toTypedArray())
    is UiText.Raw -> text
}
