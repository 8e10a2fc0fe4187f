/*
 * Groups one accent text color and seven status colors into a single value of Compose colors.
 */
package com.dalvitro.evoandroid.ui

import androidx.compose.ui.graphics.Color

/**
 * Being a data class, a variant palette can be derived with copy, changing only chosen colors.
 */
data class EvoExtraColors(
    val accentText: Color,
    val statusNormal: Color,
    val statusAttention: Color,
    val statusDanger: Color,
    val statusUnknown: Color,
    val statusOpen: Color,
    val statusMerged: Color,
    val statusResolved: Color
)
