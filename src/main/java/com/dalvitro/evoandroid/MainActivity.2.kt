package com.dalvitro.evoandroid

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight

// The exit confirmation dialog, which offers a confirm button and a cancel button.
@Composable
fun ExitConfirmDialog(
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) {
    // Back press or tapping outside calls only onDismiss, so onConfirm never runs. The confirm
    // button calls onDismiss before onConfirm, so the dialog is hidden before the exit action
    // runs.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    onDismiss()
                    onConfirm()
                },
                modifier = Modifier.testTag("pairing-exit-confirm")
            ) {
                // The test tags are how Compose UI tests find these buttons, so keep them
                // unchanged.
                Text("退出")
            }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.testTag("pairing-exit-cancel")
            ) {
                Text("取消")
            }
        },
        title = {
            Text(
                text = "退出配对？",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold
            )
        },
        text = {
            Text(
                text = "当前配对推导或连接会话将被放弃，下次需重新扫描或输入。已保存的电脑不会被删除。",
                style = MaterialTheme.typography.bodyMedium
            )
        }
    )
}
