package com.dalvitro.evoandroid.feature.session

import com.dalvitro.evoandroid.protocol.Ack
import com.dalvitro.evoandroid.protocol.AckStatus
import com.dalvitro.evoandroid.protocol.ApprovalAnswer
import com.dalvitro.evoandroid.protocol.ApprovalChoice
import com.dalvitro.evoandroid.protocol.ApprovalRequest
import com.dalvitro.evoandroid.protocol.ApprovalResolved
import com.dalvitro.evoandroid.protocol.DecodeResult
import com.dalvitro.evoandroid.protocol.Delta
import com.dalvitro.evoandroid.protocol.Direction
import com.dalvitro.evoandroid.protocol.EnvelopeCodec
import com.dalvitro.evoandroid.protocol.Event
import com.dalvitro.evoandroid.protocol.Frame
import com.dalvitro.evoandroid.protocol.Message
import com.dalvitro.evoandroid.protocol.Models
import com.dalvitro.evoandroid.protocol.PromptSubmit
import com.dalvitro.evoandroid.protocol.Resync
import com.dalvitro.evoandroid.protocol.SessionInterrupt
import com.dalvitro.evoandroid.protocol.Sessions
import com.dalvitro.evoandroid.protocol.Status
import com.dalvitro.evoandroid.protocol.pendingApprovals
import com.dalvitro.evoandroid.transport.Incoming
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** 승인 응답 프레임 id의 머리. */
const val ANSWER_FRAME_PREFIX = "answer-"

/** 보낸 것에 대한 ack를 기다리는 기본 시간(밀리초). */
const val DEFAULT_ACK_TIMEOUT_MILLIS = 10_000L

/** 모델 변경의 응답을 기다리는 기본 시간(밀리초). */
const val DEFAULT_MODEL_CHANGE_TIMEOUT_MILLIS = 10_000L

/** 대기 중인 승인 요청들을 차례로 상자에 넣는다. */
internal fun ApprovalBox.withPending(pending: List<ApprovalRequest>): ApprovalBox =
    pending.fold(this) { box, request -> box.request(request, true) }

/**
 * 승인 요청이나 승인 해결 프레임이면 상자에 반영하고, 아니면 상자를 그대로 둔다.
 */
internal fun ApprovalBox.withApprovalFrame(raw: JsonElement): ApprovalBox =
    when (val frame = EnvelopeCodec.decodeElement(raw, Direction.HOST_TO_DEVICE)) {
        is DecodeResult.Success -> when (val m = frame.frame.message) {
            is ApprovalRequest -> request(m)
            is ApprovalResolved -> resolved(m)
            else -> this
        }
        else -> this
    }

/**
 * A duplicate ack still counts as sent, so a repeated send is not shown as failed.
 */
fun AckStatus.toPrompt(): PromptStatus =
    when (this) {
        AckStatus.ACCEPTED, AckStatus.DUPLICATE -> PromptStatus.SENT
        AckStatus.REJECTED -> PromptStatus.FAILED
    }

/** 승인에 대한 응답을 보낼 때 쓰는 프레임 id. */
fun answerFrameId(approvalId: String): String = ANSWER_FRAME_PREFIX + approvalId

/**
 * 기다리던 모델 변경이 알림으로 거절되었으면 실패로 바꾼다.
 *
 * 이유가 비어 있으면 기본 문구를 쓴다.
 */
internal fun ModelChange.refusedBy(raw: JsonObject): ModelChange {
    // Only a pending change can be refused; Idle and Failed pass through unchanged.
    if (this !is ModelChange.Pending) return this
    // With no notice reason the change stays pending, but an empty or blank reason still fails
    // with the default text.
    val reason = remoteNoticeReason(raw) ?: return this
    return ModelChange.Failed(
        if (reason.isBlank()) UiText.Res(R.string.remote_session_model_refused) else UiText.Raw(reason),
    )
}

/** 기다리던 모델 변경을 끝내고 Idle로 되돌린다. */
internal fun ModelChange.settledByModels(): ModelChange =
    if (this is ModelChange.Pending) ModelChange.Idle else this

/**
 * The device-side brain of one remote session:
 *
 *  - **Transcript rendering.** Turns the `event` and `delta` streams into a transcript,
 *    deduplicating events by their `uuid`.
 *  - **Prompt sending with ACK + automatic recovery.** Every prompt is written to the outbox and
 *    then sent under a stable id that doubles as its ACK id. If no ACK arrives inside
 *    [ackTimeoutMillis] it is shown as *Timed out*; on reconnect it is resent (timed-out ones
 *    flipped back to *Sending*).
 *  - **Gap repair.** A `resync` rebuilds the transcript, the approval cards and the models.
 *  - **Death.** A `sessions` frame that no longer lists the sid means the session is gone;
 *    input is locked instead of deleting anything.
 *
 * Call [start] to subscribe, and close it to unsubscribe.
 */
class SessionController(
    val sid: SessionId,
    private val channel: SessionChannel,
    private val outboxStore: PromptOutboxStore = InMemoryPromptOutboxStore(),
    private val newClientMsgId: () -> ClientMsgId = { UUID.randomUUID().toString() },
    private val ackTimeoutMillis: Long = DEFAULT_ACK_TIMEOUT_MILLIS,
    /** How long a `/model` switch waits for confirmation before it is marked failed. */
    private val modelChangeTimeoutMillis: Long = DEFAULT_MODEL_CHANGE_TIMEOUT_MILLIS,
) : AutoCloseable {

    // The outbox is restored from the store here, so start can resend what a previous process left
    // unconfirmed.
    private val _state = MutableStateFlow(
        SessionState(sid = sid, outbox = PromptOutboxCodec.decode(outboxStore.load())),
    )
    val state: StateFlow<SessionState> = _state.asStateFlow()

    // SupervisorJob keeps a failing timer from cancelling the frame and connection collectors.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var job: Job? = null
    private var connectionJob: Job? = null

    /** Subscribes to the channel and resends anything never confirmed. Idempotent. */
    fun start() {
        if (job != null) return
        // Undispatched, so the collector is subscribed before the resync below can be answered.
        job = scope.launch(start = CoroutineStart.UNDISPATCHED) { channel.incoming.collect { onIncoming(it) } }
        // The connection state is replayed at once: onConnection(true) resends the prompts left behind
        // by a previous process death (loaded at construction) and asks what we missed.
        connectionJob = scope.launch { channel.authenticated.collect { onConnection(it) } }
    }

    /** Continues from the cursor this controller has reached. */
    fun requestResync(): Boolean = channel.requestResync(sid)

    /** Writes [message] to this session's channel. Returns whether it was written. */
    fun send(message: Message): Boolean = channel.send(message, sid)

    /**
     * Queues [raw] and sends it if the channel is up. Blank input and gone sessions are ignored.
     */
    fun submit(raw: String): PromptEntry? {
        if (_state.value.gone) return null
        val text = PromptText.clean(raw)
        if (text.isBlank()) return null
        val entry = PromptEntry(newClientMsgId(), text, PromptStatus.SENDING)
        _state.update { it.copy(outbox = it.outbox.add(entry)) }
        // The entry is saved before the write. If the process dies between the two, it is restored
        // at construction and resent by start.
        emitOutbox()
        sendNow(entry)
        return entry
    }

    /**
     * ⏹ — `session.interrupt`. Returns whether it was written: false when the channel is down
     * or the session is gone.
     */
    fun interrupt(): Boolean {
        // Interrupt needs a live connection, unlike submit, which queues while the channel is
        // down.
        if (!_state.value.connected || _state.value.gone) return false
        return channel.send(SessionInterrupt, sid)
    }

    /**
     * Asks for [modelId] — `prompt.submit` carrying `/model <id>`.
     *
     * Returns whether it was written. The rendered state confirms only from `models` evidence;
     * this only reports that the request left.
     */
    fun changeModel(modelId: String): Boolean {
        val current = _state.value
        val models = current.models ?: return false
        if (!current.canChangeModel()) return false
        if (models.models.none { it.id == modelId }) return false
        // A control character inside the id could smuggle a second command into the line.
        if (modelId.any { it.isISOControl() }) return false

        // The "model-" prefix is how onAck tells these ACKs apart from prompt ACKs. Renaming it on
        // either side sends model ACKs into the outbox path.
        val clientMsgId = "model-${UUID.randomUUID()}"
        val sent = channel.send(PromptSubmit(clientMsgId, "/model $modelId"), sid, clientMsgId)
        _state.update {
            it.copy(
                modelChange = if (sent) {
                    ModelChange.Pending(clientMsgId, modelId)
                } else {
                    ModelChange.Failed(UiText.Res(R.string.remote_session_model_notConnected))
                },
            )
        }
        if (sent) watchModelChange(clientMsgId)
        return sent
    }

    /** Acknowledges a failed attempt; the dialog stops asking for attention. */
    fun dismissModelError() {
        _state.update {
            // Only a Failed state is cleared; a Pending switch keeps running.
            if (it.modelChange is ModelChange.Failed) it.copy(modelChange = ModelChange.Idle) else it
        }
    }

    private fun watchModelChange(requestId: ClientMsgId) {
        scope.launch {
            delay(modelChangeTimeoutMillis)
            _state.update {
                val pending = it.modelChange as? ModelChange.Pending
                // The timer fails only the request it was started for. If a newer switch is
                // pending, or this one has already settled, the state is left alone.
                if (pending?.requestId != requestId) return@update it
                // No confirmation arrived in time.
                it.copy(modelChange = ModelChange.Failed(UiText.Res(R.string.remote_session_model_noResponse)))
            }
        }
    }

    /**
     * Resends one prompt by id. Resolves the entry from outbox state, so the action never
     * targets a different prompt by stale index. A delivered entry is ignored, so retry can
     * never duplicate a prompt the host has confirmed. Returns whether it was written.
     */
    fun retry(clientMsgId: ClientMsgId): Boolean {
        val entry = _state.value.outbox.entry(clientMsgId) ?: return false
        if (entry.status == PromptStatus.SENT) return false
        _state.update { it.copy(outbox = it.outbox.markSending(clientMsgId)) }
        emitOutbox()
        return sendNow(entry)
    }

    private fun sendNow(entry: PromptEntry): Boolean {
        val sent = channel.send(PromptSubmit(entry.clientMsgId, entry.text), sid, entry.clientMsgId)
        _state.update {
            // A failed write leaves the entry Sending and starts no ACK timer, so it waits for the
            // next reconnect.
            it.copy(outbox = if (sent) it.outbox.markSent(entry.clientMsgId) else it.outbox.markSending(entry.clientMsgId))
        }
        emitOutbox()
        if (sent) watchAck(entry.clientMsgId)
        return sent
    }

    private fun watchAck(clientMsgId: ClientMsgId) {
        scope.launch {
            delay(ackTimeoutMillis)
            val before = _state.value.outbox
            val markedOutbox = before.markTimedOut(clientMsgId)
            // Persist only when the timeout changed something. An entry that was ACKed before the
            // timer fired is left as it is. The update reapplies markTimedOut to the current
            // outbox rather than writing markedOutbox, so a change made between the read and the
            // update is kept.
            if (markedOutbox != before) {
                _state.update { it.copy(outbox = it.outbox.markTimedOut(clientMsgId)) }
                emitOutbox()
            }
        }
    }

    // -- connection ------------------------------------------------------------------------

    internal fun onConnection(up: Boolean) {
        _state.update { it.copy(connected = up) }
        if (!up) return
        // Reconnected: a timed-out prompt gets a fresh ACK window, and everything still waiting
        // goes out again.
        for (entry in _state.value.outbox.resendable()) {
            // A timed-out entry is set back to Sending and saved before the resend, so the timeout
            // it shows is cleared even if the write fails.
            if (entry.timedOut) {
                _state.update { it.copy(outbox = it.outbox.markSending(entry.clientMsgId)) }
                emitOutbox()
            }
            // An entry is given a fresh ACK window only when its write succeeded.
            if (channel.send(PromptSubmit(entry.clientMsgId, entry.text), sid, entry.clientMsgId)) {
                watchAck(entry.clientMsgId)
            }
        }
        // The resync is requested after the resends, so the replay follows the prompts that went
        // out.
        channel.requestResync(sid)
    }

    private fun emitOutbox() {
        outboxStore.save(PromptOutboxCodec.encode(_state.value.outbox))
    }

    // -- inbound frames --------------------------------------------------------------------

    fun onIncoming(incoming: Incoming) {
        val frame = incoming.frame
        // Sessions and Ack are handled without the sid check. Every other message is dropped
        // unless the envelope's sid matches this controller.
        when (val message = frame.message) {
            is Sessions -> onSessions(message)
            is Event -> if (isMine(frame)) {
                _state.update {
                    it.copy(
                        transcript = it.transcript.event(message.raw, dedupeKey(frame)),
                        modelChange = it.modelChange.refusedBy(message.raw),
                    )
                }
            }
            is Models -> if (isMine(frame)) {
                _state.update {
                    it.copy(
                        models = message,
                        // A `models` frame is the change's own evidence.
                        modelChange = it.modelChange.settledByModels(),
                    )
                }
            }
            is Status -> if (isMine(frame)) _state.update { it.copy(hostStatus = message) }
            is Delta -> if (isMine(frame)) _state.update { it.copy(transcript = it.transcript.delta(message)) }
            is Resync -> if (isMine(frame)) onResync(message)
            is Ack -> onAck(message)
            is ApprovalRequest -> if (isMine(frame)) _state.update { it.copy(approvals = it.approvals.request(message)) }
            is ApprovalResolved -> if (isMine(frame)) {
                _state.update { it.copy(approvals = it.approvals.resolved(message)) }
            }
            else -> Unit
        }
    }

    private fun onResync(message: Resync) {
        // The last `models` frame of the replay, if any, fills the selector.
        val snapshotModels = lastModels(message)

        _state.update {
            // A pending switch settles only when the replay itself contains a models frame.
            val modelChange = if (snapshotModels != null) it.modelChange.settledByModels() else it.modelChange
            // Approvals start from the snapshot's pending list, and then each replayed frame is
            // applied in order.
            it.copy(
                epoch = message.epoch,
                transcript = it.transcript.resync(message),
                approvals = message.frames.fold(
                    it.approvals.withPending(message.pendingApprovals()),
                    ApprovalBox::withApprovalFrame,
                ),
                // Without a snapshot the models already known stay.
                models = snapshotModels ?: it.models,
                modelChange = modelChange,
            )
        }
    }

    // Frames that fail to decode are skipped; if several models frames decode, the last one wins.
    private fun lastModels(message: Resync): Models? =
        message.frames
            .mapNotNull { (EnvelopeCodec.decodeElement(it, Direction.HOST_TO_DEVICE) as? DecodeResult.Success)?.frame }
            .mapNotNull { it.message as? Models }
            .lastOrNull()

    private fun onSessions(message: Sessions) {
        val mine = message.sessions.find { it.sid == sid }
        if (mine == null) {
            // The session is gone. Keep everything on screen; just lock input.
            if (_state.value.epoch != null) _state.update { it.copy(gone = true) }
            return
        }
        _state.update {
            // The first epoch is adopted and the transcript is kept. A later, different epoch
            // starts an empty Transcript: epoch null then 3 keeps the text, while 3 then 4 clears
            // it.
            val epochChanged = it.epoch != null && it.epoch != mine.epoch
            it.copy(
                epoch = mine.epoch,
                transcript = if (epochChanged) Transcript(epoch = mine.epoch) else it.transcript.withEpoch(mine.epoch),
                running = mine.running,
                gone = false,
            )
        }
    }

    private fun onAck(message: Ack) {
        // ACKs of `/model` requests only settle the pending switch.
        if (message.id.startsWith("model-")) {
            if (message.status == AckStatus.REJECTED) {
                val text = message.reason?.let(::reasonText)
                    ?: UiText.Res(R.string.remote_session_model_refused)
                _state.update {
                    val pending = it.modelChange as? ModelChange.Pending
                    // Only the matching pending request fails. An accepted model ACK changes
                    // nothing; confirmation comes from a models frame.
                    if (pending?.requestId != message.id) return@update it
                    it.copy(modelChange = ModelChange.Failed(text))
                }
            }
            return
        }

        // A rejected approval answer puts the card back: present, actionable, and saying why.
        if (message.status == AckStatus.REJECTED && message.id.startsWith("answer-")) {
            // A rejected ACK with the "answer-" prefix carries the approval id after the prefix.
            val approvalId = message.id.removePrefix("answer-")
            val approvals = _state.value.approvals
            val rejected = approvals.rejected(approvalId, message.reason)
            if (rejected != approvals) _state.update { it.copy(approvals = rejected) }
        }

        // Every ACK that is not for a model request reaches the outbox, including answer ACKs. The
        // outbox is saved only when this ACK changed it.
        val before = _state.value.outbox
        val updated = before.ack(message.id, message.status.toPrompt(), message.reason)
        if (updated != before) {
            _state.update { it.copy(outbox = updated) }
            emitOutbox()
        }
    }

    /**
     * Sends [choice] for [approvalId] and marks the card answered. Returns whether it was
     * written; unknown cards and choices the card does not allow are not sent.
     */
    fun answer(approvalId: ApprovalId, choice: ApprovalChoice): Boolean {
        val request = _state.value.approvals.find(approvalId) ?: return false
        if (!request.canAnswer(choice)) return false
        val sent = channel.send(ApprovalAnswer(approvalId, choice), sid, answerFrameId(approvalId))
        // The card is marked answered only when the answer was written.
        if (sent) _state.update { it.copy(approvals = it.approvals.markAnswered(approvalId, choice)) }
        return sent
    }

    override fun close() {
        job?.cancel()
        job = null
        connectionJob?.cancel()
        connectionJob = null
        // Cancelling the scope also stops any pending ACK and model timers.
        scope.cancel()
    }

    // Frames of other sessions share the channel; route on the envelope's sid.
    private fun isMine(frame: Frame): Boolean = frame.sid == sid

    /**
     * The dedupe key of an event: its `uuid`, falling back to the frame id.
     */
    private fun dedupeKey(frame: Frame): String = ((frame.message as? Event)?.raw?.get("uuid") as? JsonPrimitive)
        ?.takeIf { it.isString }?.content ?: frame.id
}
