package com.dalvitro.evoandroid.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import com.dalvitro.evoandroid.R

/** The bottom navigation's tabs. */
enum class NavTab { HOME, SETTINGS }

/**
 * Bottom navigation (Home / Settings). [selected] is marked; every tap, the marked tab's included,
 * is reported through [onSelect].
 */
@Composable
fun EvoNavBar(selected: NavTab, onSelect: (NavTab) -> Unit) {
    NavigationBar {
        NavigationBarItem(
            selected = selected == NavTab.HOME,
            onClick = { onSelect(NavTab.HOME) },
            // The label already names the tab, so the icon carries no description of its own.
            icon = { Icon(Icons.Filled.Home, contentDescription = null) },
            label = { Text(stringResource(R.string.remote_nav_home)) },
            modifier = Modifier.testTag("nav-home"),
        )
        NavigationBarItem(
            selected = selected == NavTab.SETTINGS,
            onClick = { onSelect(NavTab.SETTINGS) },
            icon = { Icon(Icons.Filled.Settings, contentDescription = null) },
            label = { Text(stringResource(R.string.remote_nav_settings)) },
            modifier = Modifier.testTag("nav-settings"),
        )
    }
}
