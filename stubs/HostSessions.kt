// The sessions the host stand-in (HostStandIn.kt) holds, and its answers to a device's session frames.
// Each session has an epoch and a seq; `event`, `approval.request`, `approval.resolved` and `models` frames are
// numbered and kept for `resync`, `delta` and `status` are not. `prompt.submit` gets an `ack` (duplicate for a
// client_msg_id seen before), then the user's text as an event and a reply made from it (streamed as deltas,
// then settled). A prompt "run <command>" asks for approval first: `approval.request`, and after
// `approval.answer` its `approval.resolved` and a reply. "/model <id>" switches among [MODELS] and is answered
// with `models` (an unknown id, or a switch while a run is going, with a "remote: " notice). `session.interrupt`
// gets statuses and ends the run.
package stubs

import com.dalvitro.evoandroid.protocol.Ack
import com.dalvitro.evoandroid.protocol.AckStatus
import com.dalvitro.evoandroid.protocol.ApprovalAnswer
import com.dalvitro.evoandroid.protocol.ApprovalChoice
import com.dalvitro.evoandroid.protocol.ApprovalRequest
import com.dalvitro.evoandroid.protocol.ApprovalResolved
import com.dalvitro.evoandroid.protocol.Delta
import com.dalvitro.evoandroid.protocol.DeltaKind
import com.dalvitro.evoandroid.protocol.EnvelopeCodec
import com.dalvitro.evoandroid.protocol.Event
import com.dalvitro.evoandroid.protocol.Frame
import com.dalvitro.evoandroid.protocol.Hello
import com.dalvitro.evoandroid.protocol.Message
import com.dalvitro.evoandroid.protocol.ModelOption
import com.dalvitro.evoandroid.protocol.Models
import com.dalvitro.evoandroid.protocol.PromptSubmit
import com.dalvitro.evoandroid.protocol.Resync
import com.dalvitro.evoandroid.protocol.ResyncRequest
import com.dalvitro.evoandroid.protocol.SessionInfo
import com.dalvitro.evoandroid.protocol.SessionInterrupt
import com.dalvitro.evoandroid.protocol.Sessions
import com.dalvitro.evoandroid.protocol.Status
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class HostSessions internal constructor(private val host: HostStandIn) {
    private class Pending(val request: ApprovalRequest, val envelope: JsonObject, val command: String)

    private class Session(val sid: String, val cwd: String, val title: String, var model: String) {
        val epoch = "e-" + UUID.randomUUID().toString().take(8)
        var seq = 0L
        val frames = mutableListOf<JsonObject>()
        val clientIds = mutableSetOf<String>()
        val pending = LinkedHashMap<String, Pending>()
        var running = false
        var lastActivity: String? = null
    }

    private val list = LinkedHashMap<String, Session>()
    private var approvals = 0
    private var made = 0

    init {
        add("app", "/home/dev/app")
        add("docs", "/home/dev/docs")
        prompt(list.getValue("s1"), "hello")
    }

    /** Opens a new session (sid "s<n>") and tells the connected devices; returns its sid. */
    fun add(title: String, cwd: String = "/home/dev/$title"): String = synchronized(host.lock) {
        val sid = "s${++made}"
        list[sid] = Session(sid, cwd, title, MODELS.first())
        changed()
        sid
    }

    /** Ends [sid]: it leaves the list the connected devices are sent. */
    fun end(sid: String) = synchronized(host.lock) {
        list.remove(sid)
        changed()
    }

    fun ids(): List<String> = synchronized(host.lock) { list.keys.toList() }

    /** The numbered frames of [sid] as sent, the ones a resync replays. */
    fun frames(sid: String): List<JsonObject> = synchronized(host.lock) { list.getValue(sid).frames.toList() }

    /** The agent in [sid] asks to run [command], as a "run" prompt does; returns the approval id. */
    fun ask(sid: String, command: String): String = synchronized(host.lock) { ask(list.getValue(sid), command) }

    /** The approval is answered at the desk (by "tui"). */
    fun answerAtDesk(sid: String, approvalId: String, choice: ApprovalChoice) = synchronized(host.lock) {
        resolve(list.getValue(sid), approvalId, choice, "tui")
    }

    internal fun hello(link: HostStandIn.Link, hello: Hello) {
        link.send(host.frame(Sessions(infos())))
        for ((sid, point) in hello.resume) {
            val s = list[sid]?.takeIf { it.epoch == point.epoch } ?: continue
            s.frames.drop(point.seq.toInt()).forEach { link.socket.send(it.toString()) }
        }
    }

    internal fun handle(link: HostStandIn.Link, frame: Frame) {
        val s = frame.sid?.let { list[it] }
        if (s == null) return ack(link, frame.id, AckStatus.REJECTED, "session_not_found")
        when (val m = frame.message) {
            is PromptSubmit ->
                if (!s.clientIds.add(m.clientMsgId)) {
                    ack(link, frame.id, AckStatus.DUPLICATE)
                } else {
                    ack(link, frame.id, AckStatus.ACCEPTED)
                    prompt(s, m.text)
                }
            is ApprovalAnswer -> {
                val pending = s.pending[m.approvalId]
                    ?: return ack(link, frame.id, AckStatus.REJECTED, "already_resolved")
                if (m.answer !in pending.request.options) return ack(link, frame.id, AckStatus.REJECTED, "bad_answer")
                ack(link, frame.id, AckStatus.ACCEPTED)
                resolve(s, m.approvalId, m.answer, "device:${link.device?.id}")
            }
            SessionInterrupt -> interrupt(s)
            ResyncRequest ->
                link.send(host.frame(Resync(s.epoch, s.seq, s.frames.toList(), s.pending.values.map { it.envelope }), s.sid))
            else -> Unit
        }
    }

    private fun prompt(s: Session, raw: String) {
        val text = raw.trim()
        if (text == "/model" || text.startsWith("/model ")) return model(s, text.removePrefix("/model").trim())
        s.running = true
        status(s, "thinking")
        event(s, "user", text)
        if (text.startsWith("run ", ignoreCase = true)) {
            ask(s, text.substring(4).trim())
            return
        }
        val words = text.split(Regex("\\s+")).count { it.isNotEmpty() }
        finish(s, "You said \"$text\" ($words words, ${text.length} characters).")
    }

    private fun ask(s: Session, command: String): String {
        val id = "ap-${++approvals}"
        val request = ApprovalRequest(
            approvalId = id,
            tool = "Bash",
            input = buildJsonObject { put("command", command) },
            reason = "runs $command",
            options = listOf(ApprovalChoice.DENY, ApprovalChoice.ONCE, ApprovalChoice.SESSION),
        )
        s.running = true
        send(s, Status(phase = "awaiting_approval", toolName = "Bash", inputSummary = command))
        s.pending[id] = Pending(request, numbered(s, request), command)
        changed()
        return id
    }

    private fun resolve(s: Session, approvalId: String, answer: ApprovalChoice, by: String) {
        val pending = s.pending.remove(approvalId) ?: return
        numbered(s, ApprovalResolved(approvalId, answer, by))
        val command = pending.command
        finish(s, if (answer == ApprovalChoice.DENY) "Did not run `$command`." else "Ran `$command`: done.")
    }

    private fun model(s: Session, id: String) {
        if (id.isNotEmpty() && id !in MODELS) return event(s, "notice", "remote: unknown model $id")
        if (id.isNotEmpty() && s.running) return event(s, "notice", "remote: busy running")
        if (id.isNotEmpty()) s.model = id
        numbered(s, Models(s.model, "stand-in", false, MODELS.map { ModelOption(it, it, it == s.model) }))
        changed()
    }

    private fun interrupt(s: Session) {
        status(s, "interrupting")
        if (s.running) {
            s.pending.keys.toList().forEach { id ->
                s.pending.remove(id)
                numbered(s, ApprovalResolved(id, ApprovalChoice.DENY, "tui"))
            }
            numbered(s, Event(buildJsonObject { put("type", "result"); put("uuid", uuid()); put("terminal_reason", "interrupted") }))
        }
        s.running = false
        status(s, "idle")
        changed()
    }

    /** The reply, streamed in two deltas, then settled as an assistant event; the run ends. */
    private fun finish(s: Session, reply: String) {
        status(s, "writing")
        val half = reply.length / 2
        send(s, Delta(DeltaKind.TEXT, reply.substring(0, half)))
        send(s, Delta(DeltaKind.TEXT, reply.substring(half)))
        event(s, "assistant", reply)
        s.running = false
        status(s, "idle")
        changed()
    }

    private fun event(s: Session, type: String, text: String) {
        numbered(s, Event(buildJsonObject { put("type", type); put("uuid", uuid()); put("text", text) }))
    }

    private fun status(s: Session, phase: String) = send(s, Status(phase = phase, phaseSince = Instant.now().toString()))

    /** Sends a numbered frame and keeps it for resync; returns its envelope. */
    private fun numbered(s: Session, message: Message): JsonObject {
        val frame = host.frame(message, s.sid, ++s.seq)
        val envelope = EnvelopeCodec.encodeElement(frame)
        s.frames += envelope
        s.lastActivity = frame.ts
        broadcast(frame)
        return envelope
    }

    private fun send(s: Session, message: Message) = broadcast(host.frame(message, s.sid))

    private fun changed() = broadcast(host.frame(Sessions(infos())))

    private fun broadcast(frame: Frame) = host.links.filter { it.ready }.forEach { it.send(frame) }

    private fun infos() = list.values.map {
        SessionInfo(it.sid, it.epoch, it.cwd, it.title, it.model, it.running, it.pending.isNotEmpty(), it.lastActivity)
    }

    private fun ack(link: HostStandIn.Link, id: String, status: AckStatus, reason: String? = null) {
        link.send(host.frame(Ack(id, status, reason)))
    }

    private fun uuid() = UUID.randomUUID().toString()

    companion object {
        val MODELS = listOf("sonnet", "opus", "haiku")
    }
}
