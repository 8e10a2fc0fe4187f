/*
 * Copies text to the system clipboard from a Compose row, optionally with a report-kind line
 * chosen through filter chips. CopyButton keeps two remembered states: a success counter and the
 * selected kind. Each successful copy bumps the counter, which relaunches the LaunchedEffect keyed
 * on it. After two seconds the effect resets the counter to zero, which hides the confirmation
 * text.
 */
package com.dalvitro.evoandroid.feature.pairing

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/**
 * 텍스트를 클립보드에 복사한다. 클립보드 서비스가 없으면 false를 돌려주고,
 * `ClipboardManager.setPrimaryClip`이 던지는 예외는 잡아서 실패(false)로 돌려준다.
 */
fun Context.copyToClipboard(label: String, text: String): Boolean {
    val manager = getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return false
    return runCatching { manager.setPrimaryClip(ClipData.newPlainText(label, text)) }.isSuccess
}

/** 사용자가 고른 보고 종류를 클립보드 본문 맨 앞 한 줄에 박는다. */
fun withReportKind(text: String, kind: ReportKind): String =
    "종류: ${kind.label}\n$text"

@Composable
fun CopyButton(
    text: String,
    tag: String,
    label: String = stringResource(R.string.remote_register_copyDefaultLabel),
    withKind: Boolean = false,
) {
    val context = LocalContext.current
    // Counts successful copies; zero means no confirmation is shown. Counting instead of using a
    // flag gives each click a new effect key: a copy at 0s sets 1, another at 1.5s sets 2 and
    // cancels the first timer, so the text stays until 3.5s.
    var copiedAt by remember { mutableStateOf(0) }
    // Defaults to BUG and survives recomposition; it is only read when withKind is true.
    var kind by remember { mutableStateOf(ReportKind.BUG) }
    // Resetting to zero also relaunches this effect, and the check on the next line makes that run
    // do nothing.
    LaunchedEffect(copiedAt) {
        if (copiedAt != 0) {
            delay(2_000)
            copiedAt = 0
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // withKind면 복사 전에 보고 종류를 고르는 칩을 보여준다.
        if (withKind) {
            // One chip per enum entry in declaration order, each with a lowercased name in its
            // test tag.
            ReportKind.entries.forEach { option ->
                FilterChip(
                    selected = kind == option,
                    onClick = { kind = option },
                    label = { Text(stringResource(option.labelRes), style = MaterialTheme.typography.labelSmall) },
                    modifier = Modifier
                        .padding(end = 4.dp)
                        .testTag("$tag-kind-${option.name.lowercase()}"),
                )
            }
        }
        IconButton(
            onClick = {
                val body = if (withKind) withReportKind(text, kind) else text
                // 복사에 성공했을 때만 카운트한다.
                if (context.copyToClipboard(label, body)) copiedAt++
            },
            modifier = Modifier.testTag(tag),
        ) {
            Icon(Icons.Filled.ContentCopy, stringResource(R.string.remote_register_copy))
        }
        // Shown only while the counter is nonzero, that is, within two seconds of the last
        // successful copy.
        if (copiedAt != 0) {
            Text(
                text = stringResource(R.string.remote_register_copied),
                modifier = Modifier.testTag("$tag-done"),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.secondary,
            )
        }
    }
}
