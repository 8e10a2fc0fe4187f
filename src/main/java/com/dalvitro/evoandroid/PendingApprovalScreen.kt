/*
 * Shows a full-screen, centred blocking view with a title, a body text and two buttons stacked
 * below it. It holds no state of its own. The filled recheck button forwards taps to onRecheck,
 * and the outlined button forwards taps to onLogout, so the caller decides what happens next. The
 * root, the title and both buttons carry test tags so UI tests can find them.
 */
package com.dalvitro.evoandroid

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * 승인 대기 상태일 때 보여 주는 블로킹 화면.
 *
 * 두 가지 동작만 제공한다:
 *  - 다시 확인: [onRecheck]를 호출한다.
 *  - 로그아웃: [onLogout]을 호출한다.
 */
@Composable
fun PendingApprovalScreen(
    onRecheck: () -> Unit,
    onLogout: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier is applied only to this Surface, which fills the available space. The
    // inner Column builds a fresh Modifier, so caller modifiers do not stack with the content
    // padding.
    Surface(modifier = modifier.fillMaxSize()) {
        // Centred vertical arrangement and horizontal alignment keep the whole block in the middle
        // of the screen. The padding of 28dp on the sides and 32dp top and bottom keeps it off the
        // edges.
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(horizontal = 28.dp, vertical = 32.dp)
                    .testTag("pending-root"),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Centre alignment keeps the title centred even when it wraps onto several lines.
            Text(
                text = stringResource(R.string.remote_login_pending_title),
                modifier = Modifier.testTag("pending-title"),
                style = MaterialTheme.typography.headlineSmall,
                textAlign = TextAlign.Center,
            )
            // The body is dimmed with onSurfaceVariant and sits 8dp below the title.
            Text(
                text = stringResource(R.string.remote_login_pending_body),
                modifier = Modifier.padding(top = 8.dp),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )

            // The 32dp top gap separates the actions from the text, and the fixed 54dp height
            // marks this as the main action.
            Button(
                onClick = onRecheck,
                modifier =
                    Modifier
                        .padding(top = 32.dp)
                        .fillMaxWidth()
                        .widthIn(max = 420.dp)
                        .height(54.dp)
                        .testTag("pending-recheck"),
            ) {
                Text(stringResource(R.string.remote_login_pending_recheck))
            }

            // This secondary action sits 12dp below the recheck button. Unlike that button's fixed
            // height, heightIn(min = 48.dp) lets it grow with larger text while keeping a minimum
            // touch height.
            OutlinedButton(
                onClick = onLogout,
                modifier =
                    Modifier
                        .padding(top = 12.dp)
                        .fillMaxWidth()
                        .widthIn(max = 420.dp)
                        .heightIn(min = 48.dp)
                        .testTag("pending-logout"),
            ) {
                // The label reuses the general account logout string.
                Text(stringResource(R.string.remote_account_logout))
            }
        }
    }
}
