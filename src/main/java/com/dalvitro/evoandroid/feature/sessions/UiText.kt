package com.dalvitro.evoandroid.feature.sessions

import androidx.annotation.StringRes

/** A message for the UI: a string resource plus arguments, or raw text. */
sealed interface UiText {
    /**
     * args fill the resource's placeholders in list order.
     */
    data class Res(@StringRes val id: Int, val args: List<Any> = emptyList()) : UiText
    data class Raw(val text: String) : UiText
}
