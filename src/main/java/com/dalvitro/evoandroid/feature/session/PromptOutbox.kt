package com.dalvitro.evoandroid.feature.session

/**
 * Outcomes of the user's text prompts sent to a waiting session that the
 * server has not yet confirmed.
 */
data class PromptOutbox(val entries: List<PromptEntry> = emptyList()) {

    fun entry(clientMsgId: String) = entries.firstOrNull { it.clientMsgId == clientMsgId }

    /** An entry whose id is already tracked is ignored. */
    fun add(added: PromptEntry): PromptOutbox =
        if (entry(added.clientMsgId) != null) this else copy(entries = entries + added)

    /**
     * Resolve a pending prompt. Only a SENDING or timed-out entry can resolve;
     * the original text is kept.
     */
    fun ack(
        clientMsgId: String,
        status: PromptStatus,
        reason: String?,
    ): PromptOutbox {
        val iEntry = entries.indexOfLast { it.clientMsgId == clientMsgId }
        if (iEntry < 0) return this
        val old = entries[iEntry]
        // A timed-out entry can still take a late ack. Any other resolved entry keeps its first
        // outcome, so a repeated ack changes nothing.
        if (old.status != PromptStatus.SENDING && !old.timedOut) return this
        return copy(entries =
            entries.toMutableList().also {
                // Only status and reason change; text and the sent flag stay as they were.
                it[iEntry] = old.copy(status = status, reason = reason)
            },
        )
    }

    /** Still worth resending: waiting on an answer, or given up on one. */
    fun resendable(): List<PromptEntry> =
        entries.filter { it.status == PromptStatus.SENDING || it.timedOut }

    /**
     * Give a still-SENDING entry up when its ack has not come back. Only
     * entries whose prompt was already handed to a socket are affected.
     */
    fun markTimedOut(clientMsgId: String): PromptOutbox = update(clientMsgId) { e ->
        if (e.status == PromptStatus.SENDING && e.sent)
            // The ACK_TIMEOUT reason keeps this entry resendable and lets a late ack still resolve
            // it.
            e.copy(status = PromptStatus.FAILED, reason = PromptEntry.ACK_TIMEOUT)
        else e
    }

    /**
     * Sets sent whatever the status is; when sent is already true, update returns this outbox
     * unchanged.
     */
    fun markSent(clientMsgId: String): PromptOutbox = update(clientMsgId) { e -> e.copy(sent = true) }

    /** Still waiting for an answer, and its prompt was never handed to a socket. */
    fun unsent(): List<PromptEntry> =
        entries.filter { it.status == PromptStatus.SENDING && !it.sent }

    /** Puts a non-SENDING entry back to SENDING with its reason cleared. */
    fun markSending(clientMsgId: String): PromptOutbox {
        val iEntry = entries.indexOfLast { it.clientMsgId == clientMsgId }
        if (iEntry < 0) return this
        val old = entries[iEntry]
        // The sent flag is kept, so an entry put back to SENDING after being handed to a socket
        // stays out of unsent().
        if (old.status == PromptStatus.SENDING) return this
        return copy(entries =
            entries.toMutableList().also { it[iEntry] = old.copy(status = PromptStatus.SENDING, reason = null) },
        )
    }

    private fun update(clientMsgId: String, change: (PromptEntry) -> PromptEntry): PromptOutbox {
        val iEntry = entries.indexOfLast { it.clientMsgId == clientMsgId }
        if (iEntry < 0) return this
        val updated = change(entries[iEntry])
        // When nothing changes, this outbox itself is returned rather than a copy.
        if (updated == entries[iEntry]) return this
        return copy(entries = entries.toMutableList().also { it[iEntry] = updated })
    }
}
