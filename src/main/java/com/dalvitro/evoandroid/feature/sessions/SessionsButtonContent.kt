/*
 * Supplies three ready-made button bodies, each a composable lambda with a RowScope receiver, so
 * they can be passed straight into a Row-based button's content slot. The connect and device-info
 * bodies place an 18dp icon before a labelLarge string resource. Their icons have no content
 * description because the text beside them already labels the button.
 */
package com.dalvitro.evoandroid.feature.sessions

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

internal object SessionsButtonContent {
  val connectButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
      imageVector = Icons.Filled.Add,
      contentDescription = null,
      modifier = Modifier.size(18.dp)
    )
    Spacer(modifier = Modifier.width(4.dp))
    Text(
      text = stringResource(id = R.string.remote_sessions_connect),
      style = MaterialTheme.typography.labelLarge
    )
  }

  /**
   * Unlike the connect body, the icon is tinted onSurfaceVariant and the gap is 6dp rather than
   * 4dp.
   */
  val deviceInfoButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
      imageVector = Icons.Filled.Info,
      contentDescription = null,
      modifier = Modifier.size(18.dp),
      tint = MaterialTheme.colorScheme.onSurfaceVariant
    )
    Spacer(modifier = Modifier.width(6.dp))
    Text(
      text = stringResource(id = R.string.remote_sessions_deviceInfo),
      style = MaterialTheme.typography.labelLarge
    )
  }

  /**
   * Shows only the text, with no icon and the default text style.
   */
  val reconnectButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.remote_sessions_reconnect))
  }
}
