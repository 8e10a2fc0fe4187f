@file:JvmName("UiTextKt")

package com.dalvitro.evoandroid.feature.sessions

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * stringResource needs a composition, so call this only from composable code.
 */
@Composable
internal fun UiText.asString(): String = when (this) {
    is UiText.Res -> stringResource(id, *args.toTypedArray())
    is UiText.Raw -> text
}
