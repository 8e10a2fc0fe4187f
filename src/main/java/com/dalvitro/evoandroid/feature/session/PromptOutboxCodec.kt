package com.dalvitro.evoandroid.feature.session

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** Persists the resendable prompts of a [PromptOutbox] as JSON. */
object PromptOutboxCodec {
    /**
     * encodeDefaults writes sent even when it is false. ignoreUnknownKeys lets records with extra
     * fields still decode.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /** Null when nothing is resendable. */
    fun encode(outbox: PromptOutbox): String? {
        val resendable = outbox.resendable()
        if (resendable.isEmpty()) return null
        return json.encodeToString(ListSerializer(PromptEntry.serializer()), resendable)
    }

    fun decode(text: String?): PromptOutbox {
        if (text.isNullOrBlank()) return PromptOutbox()
        // SerializationException is an IllegalArgumentException, so malformed JSON and missing
        // fields both reach the catch.
        val entries = try {
            json.decodeFromString(ListSerializer(PromptEntry.serializer()), text)
        } catch (_: IllegalArgumentException) {
            // An unreadable record yields an empty outbox.
            return PromptOutbox()
        }
        // The stored status is not trusted: every entry comes back as SENDING.
        return PromptOutbox(entries.map { it.copy(status = PromptStatus.SENDING, reason = null) })
    }
}
