package com.dalvitro.evoandroid.feature.session

/**
 * Flags accumulate, because nested constructs copy the outer style and set one more.
 */
internal data class InlineStyle(
    val bold: Boolean = false,
    val italic: Boolean = false,
    val code: Boolean = false,
    val strike: Boolean = false,
    val link: Boolean = false,
)
