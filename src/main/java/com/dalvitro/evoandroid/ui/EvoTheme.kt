package com.dalvitro.evoandroid.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/** Extra colors for a light background. */
private val LightExtraColors = EvoExtraColors(
    accentText = Color(0xFF1E5AA8),
    statusNormal = Color(0xFF2E7D32),
    statusAttention = Color(0xFFB26A00),
    statusDanger = Color(0xFFC62828),
    statusUnknown = Color(0xFF757575),
    statusOpen = Color(0xFF1565C0),
    statusMerged = Color(0xFF6A1B9A),
    statusResolved = Color(0xFF00695C),
)

/** Extra colors for a dark background: the same hues, lighter. */
private val DarkExtraColors = EvoExtraColors(
    accentText = Color(0xFF9EC2FF),
    statusNormal = Color(0xFF81C784),
    statusAttention = Color(0xFFFFB74D),
    statusDanger = Color(0xFFEF9A9A),
    statusUnknown = Color(0xFFBDBDBD),
    statusOpen = Color(0xFF90CAF9),
    statusMerged = Color(0xFFCE93D8),
    statusResolved = Color(0xFF80CBC4),
)

/**
 * The [EvoExtraColors] of the enclosing [EvoTheme]. Outside a theme it holds the light set.
 */
val LocalEvoExtraColors = staticCompositionLocalOf { LightExtraColors }

/**
 * The app's Material3 theme. Follows the system light/dark setting and provides the matching
 * [EvoExtraColors] through [LocalEvoExtraColors].
 */
@Composable
fun EvoTheme(content: @Composable () -> Unit) {
    val dark = isSystemInDarkTheme()
    CompositionLocalProvider(LocalEvoExtraColors provides if (dark) DarkExtraColors else LightExtraColors) {
        MaterialTheme(
            colorScheme = if (dark) darkColorScheme() else lightColorScheme(),
            content = content,
        )
    }
}
