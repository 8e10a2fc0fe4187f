package com.dalvitro.evoandroid

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.lifecycle.ViewModelProvider
import com.dalvitro.evoandroid.feature.session.ModelChange
import com.dalvitro.evoandroid.feature.session.PromptStatus
import com.dalvitro.evoandroid.feature.session.R as SR
import com.dalvitro.evoandroid.feature.session.TranscriptItem
import com.dalvitro.evoandroid.feature.session.progress
import com.dalvitro.evoandroid.feature.sessions.ConnectionBadge
import com.dalvitro.evoandroid.feature.sessions.R as LR
import com.dalvitro.evoandroid.feature.sessions.SessionOrder
import com.dalvitro.evoandroid.protocol.ApprovalChoice
import com.dalvitro.evoandroid.protocol.Delta
import com.dalvitro.evoandroid.protocol.DeltaKind
import com.dalvitro.evoandroid.protocol.Event
import com.dalvitro.evoandroid.protocol.Message
import com.dalvitro.evoandroid.protocol.PromptSubmit
import com.dalvitro.evoandroid.protocol.ResyncRequest
import com.dalvitro.evoandroid.protocol.SessionInterrupt
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLegacyCanvas
import stubs.AndroidKeyStoreStandIn
import stubs.HostStandIn
import stubs.RobolectricHost
import stubs.StandIns
import stubs.signIn

@RunWith(RobolectricTestRunner::class)
class SessionsTest {
    /**
     * Read on each use, so it is always the host that StandIns.start set up for the current test.
     */
    private val host get() = StandIns.host

    @Before
    fun setUp() {
        StandIns.start()
        AndroidKeyStoreStandIn.install()
        // Started explicitly here; several tests stop it and start it again partway through.
        host.start()
    }

    /** Signs in, pairs with the host stand-in through a pasted link and waits for the sessions grid. */
    private fun paired() = RobolectricHost().apply {
        signIn()
        pair()
    }

    /**
     * Follows the screen a person sees: paste, submit, pair, then either device info or a result
     * screen to continue from. Each check's failure message is the current screen texts.
     */
    private fun RobolectricHost.pair() {
        check(until { hasTag("pairing-input") }) { texts() }
        type("pairing-input", host.link())
        click("pairing-submit")
        check(until { hasTag("pairing-pair") }) { texts() }
        click("pairing-pair")
        // A device that was paired before shows the result with a button to the sessions.
        check(until { hasTag("device-info") || hasTag("pairing-continue") }) { texts() }
        // Continue is only pressed when the screen stopped on the pairing result.
        if (!hasTag("device-info")) click("pairing-continue")
        // The grid shows the host's sessions (the tiles of the earliest may be scrolled out of view).
        check(until { hasTag("device-info") && vm().sessionsFlow.value?.let { it.badge == ConnectionBadge.CONNECTED && it.sessions.isNotEmpty() } == true }) { texts() }
    }

    private fun RobolectricHost.vm() = ViewModelProvider(activity)[AppViewModel::class.java]
    /**
     * The !! throws if no session is open, so callers use it only after open.
     */
    private fun RobolectricHost.session() = vm().openSessionFlow.value!!
    private fun RobolectricHost.str(id: Int, vararg args: Any) = activity.getString(id, *args)
    /**
     * until runs with the given condition, and a timeout fails with the label and the visible
     * texts.
     */
    private fun RobolectricHost.wait(what: String, condition: () -> Boolean) =
        assertTrue("$what: ${texts()}", until(condition = condition))

    private fun RobolectricHost.open(sid: String) {
        // Scrolls the grid to the tile as a person would, once the grid lists the session.
        wait("tile $sid") {
            // The condition scrolls as a side effect and then returns false, so until polls again
            // and sees the tile once it is composed. A failed scroll is ignored and retried on the
            // next poll.
            hasTag("session-tile-$sid") || run {
                val index = vm().sessionsFlow.value?.sessions.orEmpty().indexOfFirst { it.sid == sid }
                val grid = nodes().firstOrNull { SemanticsActions.ScrollToIndex in it.config }
                if (index >= 0 && grid != null) runCatching { grid.config[SemanticsActions.ScrollToIndex].action!!.invoke(index) }
                false
            }
        }
        click("session-tile-$sid")
        // Passes only when the prompt field is shown and the open session is the requested one,
        // not an earlier one.
        wait("session $sid") { hasTag("session-prompt-input") && session().sid == sid }
    }

    private fun RobolectricHost.send(text: String) {
        type("session-prompt-input", text)
        click("session-send")
    }

    /**
     * Counts the PromptSubmit copies of a text that reached the host, so tests can check a prompt
     * was sent exactly once or twice.
     */
    private fun sent(text: String) = host.received.count { (it.message as? PromptSubmit)?.text == text }

    /** Sends [message] to every ready device as the host would, bypassing its sessions (for rows it never makes). */
    private fun inject(message: Message, sid: String, seq: Long? = null) =
        host.links.filter { it.ready }.forEach { it.send(host.frame(message, sid, seq)) }

    @Test
    fun theBadgeFollowsTheHostGoingAwayAndTheConnectionComesBack() {
        val d = paired()
        host.stop()
        // Stopping the host must move the badge off CONNECTED, and restarting it must bring the
        // badge back without any action.
        d.wait("badge away") { d.vm().sessionsFlow.value?.badge != ConnectionBadge.CONNECTED }
        host.start()
        d.wait("back") { d.vm().sessionsFlow.value?.badge == ConnectionBadge.CONNECTED }
    }

    @Test
    fun gridOpensASessionWithItsMarkdownTranscriptAndAPromptGetsItsReply() {
        val d = paired()
        val list = d.vm().sessionsFlow.value!!
        assertEquals(ConnectionBadge.CONNECTED, list.badge)
        // The grid keeps its sessions in SessionOrder's sorted order.
        assertEquals(SessionOrder.sorted(list.sessions), list.sessions)
        d.wait("badge") { d.hasText(d.str(LR.string.remote_sessions_badge_connected)) }

        d.open("s1")
        d.wait("transcript") { d.hasText("You said \"hello\"") }
        // A blank prompt (only characters that are cleaned away) is neither enabled nor sent.
        d.type("session-prompt-input", " \u200b ")
        assertTrue(SemanticsProperties.Disabled in d.tagged("session-send")!!.config)
        // The controller refuses the blank text too, returning null instead of queueing it.
        assertNull(d.vm().currentSession()!!.submit(" \u200b "))

        val prompt = "intro\n# Plan\n- first step\n> quoted aside\n```kotlin\nval x = 1\n```\nsee [docs](https://example.com) and `code`"
        d.send(prompt)
        // The reply's last line has the link shown by its label and the code span without
        // backticks.
        d.wait("reply") { d.texts().any { it.startsWith("see docs and code") } }
        // The markdown renders as its parts: the heading without "#", a bullet for the list item,
        // the quote's text, and the code block with its language label.
        assertTrue(d.texts().containsAll(listOf("Plan", "•", "first step", "quoted aside", "kotlin", "val x = 1")))
        // The quote's bar (3 dp wide) is drawn along its text's height.
        val quote = d.textNode("quoted aside")
        val view = d.activity.window.decorView
        // Drawing the decor view into a bitmap canvas lets Robolectric's canvas shadow record
        // every rectangle drawn.
        val canvas = Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)).also(view::draw)
        val drawn = Shadow.extract<ShadowLegacyCanvas>(canvas)
        // single() fails unless exactly one recorded rect is 3 dp wide, converted to pixels with
        // the display density.
        val bar = (0 until drawn.rectPaintHistoryCount).map(drawn::getDrawnRect).single { it.right - it.left == 3 * view.resources.displayMetrics.density }
        assertTrue("${bar.bottom - bar.top} < ${quote.size.height}", bar.bottom - bar.top >= quote.size.height)
        // The one outbox entry turns SENT once the host acks it, and the host received it exactly
        // once.
        d.wait("acked") { d.session().outbox.entries.single().status == PromptStatus.SENT }
        assertEquals(1, sent(prompt))
    }

    @Test
    fun approvalCardIsAnsweredClosedReopenedWithItsReasonAndInterrupted() {
        val d = paired()
        val sid = host.sessions.add("approve")
        d.open(sid)
        d.send("run make")
        d.wait("card") { d.hasTag("approval-once") && d.hasText("runs make") }
        // The run's progress is marked as coming from the host while the card waits.
        assertTrue(d.session().progress()!!.fromHost)
        d.click("approval-once")
        d.wait("closed") { !d.hasTag("approval-once") && d.hasText("Ran make: done.") }

        // Answered at the desk while the device's answer is on its way: the host rejects it.
        val id = host.sessions.ask(sid, "ls")
        d.wait("second card") { d.hasTag("approval-deny") }
        // The host reads nothing while the lock is held, so the desk answer resolves the approval
        // before the device's deny is read. The deny then arrives late.
        synchronized(host.lock) {
            d.click("approval-deny")
            host.sessions.answerAtDesk(sid, id, ApprovalChoice.ONCE)
        }
        d.wait("reopened") { d.hasText(d.str(SR.string.remote_session_approval_rejected, "")) && d.hasTag("approval-deny") }
        assertTrue(d.hasText("runs ls"))
        // The host's reason for the refusal is kept on that approval.
        assertEquals("already_resolved", d.session().approvals.find(id)!!.rejectReason)

        d.send("run sleep")
        d.wait("third card") { d.hasText("runs sleep") }
        d.click("session-interrupt")
        d.wait("interrupted") { !d.hasText("runs sleep") && d.hasText(d.str(SR.string.remote_session_result_endInterrupted)) }
        // The interrupt must reach the host for this session.
        assertTrue(host.received.any { it.message == SessionInterrupt && it.sid == sid })
    }

    @Test
    fun modelChangeSettlesAndHiddenRowsFollowSettings() {
        val d = paired()
        d.click("nav-settings")
        d.wait("settings") { d.hasTag("settings-hide-thinking") }
        // Both hide settings are switched on before the session opens, so the rows injected at the
        // end must stay hidden.
        d.click("settings-hide-thinking")
        d.click("settings-hide-tools")
        d.click("settings-back")
        val sid = host.sessions.add("models")
        d.open(sid)
        d.send("/model")
        d.wait("choices") { d.hasText(d.str(SR.string.remote_session_model_chip, "sonnet")) }
        // The chip's menu is a popup the device stand-in does not read: the choice goes to the controller as the menu does.
        assertTrue(d.vm().currentSession()!!.changeModel("opus"))
        d.wait("settled") { d.hasText(d.str(SR.string.remote_session_model_chip, "opus")) }
        // While a run waits on an approval, the host refuses a switch with its notice.
        d.send("run make")
        d.wait("card") { d.hasTag("approval-once") }
        // The call returns true; the refusal comes back from the host afterwards as the busy
        // notice.
        assertTrue(d.vm().currentSession()!!.changeModel("haiku"))
        d.wait("refused") { d.hasText(d.str(SR.string.remote_session_model_changeFailed, "busy running")) }

        inject(Delta(DeltaKind.THINKING, "pondering"), sid)
        inject(Delta(DeltaKind.TOOL_OUTPUT, "tool says"), sid)
        // Both rows are kept in the transcript and only left off the screen.
        d.wait("rows") { d.session().items.count { it is TranscriptItem.ThinkingDelta || it is TranscriptItem.ToolOutput } == 2 }
        assertFalse(d.hasText("pondering") || d.hasText("tool says"))
    }

    @Test
    fun aReceivedRequestShowsAsACardAndItsLinkOpensInTheBrowser() {
        val d = paired()
        val sid = host.sessions.add("inbox")
        d.open(sid)
        val text = "from lead: read the spec"
        val origin = buildJsonArray {
            addJsonObject {
                // The body starts at offset 11, the length of "from lead: ", and ends at the
                // text's length, 24. The card therefore shows "read the spec" under its title.
                put("kind", "dispatch"); put("start", 0); put("end", text.length); put("body_start", 11); put("body_end", text.length)
                put("title", "Review"); putJsonArray("links") { addJsonObject { put("label", "Spec"); put("url", "https://example.com/spec") } }
            }
        }
        val blocks = buildJsonArray { addJsonObject { put("type", "text"); put("text", text) } }
        // The seq is one past the frames the host has sent for this session (4 after 3 frames), so
        // the event follows on without a gap.
        inject(Event(buildJsonObject { put("type", "user"); put("uuid", "r1"); put("blocks", blocks); put("origin", origin) }), sid, host.sessions.frames(sid).size + 1L)
        d.wait("card") { d.hasText("Review") && d.hasText("read the spec") }
        // Clicks the link by its label, which must start a VIEW intent for its URL.
        d.click("Spec")
        val opened = shadowOf(d.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://example.com/spec", opened.dataString)
    }

    @Test
    fun sequenceGapResyncsAndBackReturnsToTheList() {
        val d = paired()
        d.open("s1")
        fun far() = d.session().items.any { (it as? TranscriptItem.Assistant)?.text == "from far ahead" }
        d.wait("transcript") { d.session().items.isNotEmpty() }
        Thread.sleep(1_100) // past the once-a-second resync throttle of the open
        val resyncs = host.received.count { it.message == ResyncRequest }
        // Sequence 999 is far past the last frame, so the gap makes the device ask for a resync.
        // The far row is not kept once the transcript is rebuilt.
        inject(Event(buildJsonObject { put("type", "assistant"); put("uuid", "far"); put("text", "from far ahead") }), "s1", 999)
        d.wait("resync") { host.received.count { it.message == ResyncRequest } > resyncs && !far() && d.session().items.isNotEmpty() }
        d.activity.onBackPressedDispatcher.onBackPressed()
        // Back leaves the session for the grid and clears the current session.
        d.wait("list") { d.hasTag("device-info") && d.vm().currentSession() == null }
    }

    @Test
    fun revokedDeviceShowsItsNoticeAndForgets() {
        val d = paired()
        // The host revokes this device by the id stored at pairing.
        host.revoke(d.vm().stored()!!.deviceId)
        d.wait("revoked") { d.hasTag("revoked-notice") }
        d.click("revoked-forget")
        d.wait("forgotten") { d.vm().stored() == null && d.hasTag("pairing-input") }
        // The pairing screen starts empty, not on the forgotten device's result.
        assertFalse(d.hasTag("pairing-continue") || d.hasTag("revoked-notice"))
    }

    @Test
    fun aChangedHostKeyShowsItsNoticeAndRetryReconnects() {
        val d = paired()
        host.stop()
        // Another key at the host's address.
        val impostor = HostStandIn("impostor", host.port)
        try {
            d.wait("mismatch") { d.hasText(d.str(LR.string.remote_sessions_fingerprint_title)) && d.hasText(d.str(LR.string.remote_sessions_forgetPc)) }
        } finally {
            impostor.stop()
            host.start()
        }
        // The mismatch is not retried by itself.
        assertEquals(ConnectionBadge.FINGERPRINT_MISMATCH, d.vm().sessionsFlow.value?.badge)
        // Only the reconnect button retries, and the real host's matching key brings the badge
        // back to CONNECTED.
        d.click(d.str(LR.string.remote_sessions_reconnect))
        d.wait("reconnected") { d.vm().sessionsFlow.value?.badge == ConnectionBadge.CONNECTED && !d.hasText(d.str(LR.string.remote_sessions_forgetPc)) }
    }

    @Test
    fun aPromptWaitingForTheHostSurvivesARestartAndIsSentOnceOnReconnect() {
        val d = paired()
        d.open("s2")
        host.stop()
        // The session is seen as disconnected first, so the prompt waits in the outbox instead of
        // being sent.
        d.wait("away") { !d.session().connected }
        d.send("while you were away")
        // The activity is destroyed with the prompt still unsent; the new activity opens the
        // session straight from the stored pairing, without signing in again.
        d.controller.pause().stop().destroy()
        host.start()
        val again = RobolectricHost()
        again.open("s2")
        // The stored prompt is resent on reconnect and its single entry is acked.
        again.wait("resent") { again.session().outbox.entries.singleOrNull()?.status == PromptStatus.SENT }
        // The host acks a later prompt once it has read everything sent before it.
        again.send("and now")
        again.wait("later") { again.session().outbox.entries.last().status == PromptStatus.SENT }
        assertEquals(1, sent("while you were away"))
    }

    @Test
    fun unansweredPromptAndModelChangeTimeOutThenRetryAndDismiss() {
        val d = paired()
        val sid = host.sessions.add("slow")
        d.open(sid)
        d.send("/model")
        d.wait("choices") { d.hasText(d.str(SR.string.remote_session_model_chip, "sonnet")) }
        val retry = d.str(SR.string.remote_session_prompt_retry)
        // The host reads nothing while its lock is held: no ack and no models frame come back.
        synchronized(host.lock) {
            d.send("are you there")
            assertTrue(d.vm().currentSession()!!.changeModel("haiku"))
            // until is given 15, so both the prompt's and the model change's timeouts can elapse
            // while the host still holds its lock.
            assertTrue(d.texts().toString(), d.until(15) { d.hasText(retry) && d.hasText(d.str(SR.string.remote_session_model_changeFailed, "")) })
            // Closing the failed model change returns it to Idle.
            d.click(d.str(SR.string.remote_session_close))
            assertEquals(ModelChange.Idle, d.session().modelChange)
            // The retry is queued while the host still reads nothing, so it is sent only after the
            // lock is released.
            d.click(retry)
        }
        // The host reads the resent copy after it has acked the first one.
        d.wait("answered") { d.session().outbox.entries.last().status == PromptStatus.SENT && !d.hasText(retry) && sent("are you there") >= 2 }
        // Exactly two copies arrive: the original and the retry, with no further resend.
        assertEquals(2, sent("are you there"))
    }
}
