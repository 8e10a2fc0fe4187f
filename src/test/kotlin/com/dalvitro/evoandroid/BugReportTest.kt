/*
 * Checks the bug report card in settings and AppViewModel.sendBugReport against
 * StandIns.bugGateway. A sent report reaches the gateway with its title taken from the first line
 * and fixed product, kind and version fields, and the text field clears; the same report again is
 * refused as rate limited and its text stays. Blank text or a signed-out user gets a failure with
 * no request made, and with no https address there is no client and the card reports the report as
 * unavailable.
 */
package com.dalvitro.evoandroid

import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.lifecycle.ViewModelProvider
import com.dalvitro.evoandroid.security.SharedPreferencesStore
import com.dalvitro.evoandroid.transport.BugReportDraft
import com.dalvitro.evoandroid.transport.BugReportResult
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.AndroidKeyStoreStandIn
import stubs.RobolectricHost
import stubs.StandIns
import stubs.signIn

@RunWith(RobolectricTestRunner::class)
class BugReportTest {
    @Before
    fun setUp() {
        StandIns.start()
        AndroidKeyStoreStandIn.install()
    }

    private fun RobolectricHost.text(id: Int): String = activity.getString(id)

    /**
     * Null when the key is missing or holds an object or array rather than a primitive.
     */
    private fun JsonObject.text(key: String): String? = (this[key] as? JsonPrimitive)?.content

    @Test
    fun cardSendsThroughTheGatewayAndARepeatIsRateLimited() {
        val host = RobolectricHost()
        host.signIn()
        host.click("nav-settings")
        assertTrue(host.until { host.hasTag("bug-text") })
        // Two lines, so the title check below shows that only the first line becomes the title.
        val text = "세션 목록이 비어 있습니다\n다시 열어도 같습니다"
        host.type("bug-text", text)
        host.click("bug-send")
        assertTrue(host.until { host.hasText(host.text(R.string.common_support_form_sent)) })
        val filed = StandIns.bugGateway.filed.last()
        assertEquals("세션 목록이 비어 있습니다", filed.text("title"))
        assertEquals(listOf("REMOTE_ANDROID", "bug", BuildConfig.VERSION_NAME), listOf("product", "kind", "version").map { filed.text(it) })
        // The body begins with the whole text, second line included, and an os field is present.
        assertTrue(filed.text("body")!!.startsWith(text) && filed.text("os") != null)
        assertEquals("", host.tagged("bug-text")!!.config[SemanticsProperties.EditableText].text)

        // The same report again, under the new key the card started: the gateway refuses it and the text stays.
        host.type("bug-text", text)
        host.click("bug-send")
        // The gateway refuses the repeat, and the card shows the rate-limited message.
        assertTrue(host.until { host.hasText(host.text(R.string.remote_bugReport_rateLimited)) })
        assertEquals(text, host.tagged("bug-text")!!.config[SemanticsProperties.EditableText].text)
    }

    @Test
    fun refusedWithoutACallWhenEmptyOrSignedOut() {
        val host = RobolectricHost()
        // No signIn here, so the view model is signed out.
        host.until { host.hasTag("nav-settings") }
        host.click("nav-settings")
        assertTrue(host.until { host.hasTag("bug-text") })
        host.type("bug-text", "   ")
        // Text of only spaces leaves the send button disabled.
        assertTrue(SemanticsProperties.Disabled in host.tagged("bug-send")!!.config)

        val viewModel = ViewModelProvider(host.activity)[AppViewModel::class.java]
        // Request count before the direct calls, to show neither of them reaches the gateway.
        val calls = StandIns.bugGateway.server.requestCount
        val send = { text: String -> runBlocking { viewModel.sendBugReport(BugReportDraft(text = text, dedupKey = "k")) } }
        // Blank text fails before the signed-in check; text with a signed-out user comes back
        // Unavailable.
        assertEquals(BugReportResult.Failed, send(" \n "))
        assertEquals(BugReportResult.Unavailable, send("로그인 전에 보냄"))
        assertEquals(calls, StandIns.bugGateway.server.requestCount)
    }

    @Test
    fun withoutAnHttpsAddressThereIsNoClientAndTheCardSaysSo() {
        // An http address resolves to no endpoint.
        assertNull(BugReportEndpoint.resolve("http://127.0.0.1:9"))
        val host = RobolectricHost()
        // What BugReportEndpoint.client() gives for that address: no client.
        val viewModel = AppViewModel(host.activity.application, SharedPreferencesStore(host.activity), { error("unused") }, bugReportClient = null)
        assertFalse(viewModel.bugReportAvailable())
        // Replaces the activity's UI with only the card, bound to this view model.
        host.activity.setContent { BugReportCard(send = viewModel::sendBugReport) }
        host.settle()
        host.type("bug-text", "화면이 멈춥니다")
        host.click("bug-send")
        assertTrue(host.until { host.hasText(host.text(R.string.remote_bugReport_unavailable)) })
    }
}
