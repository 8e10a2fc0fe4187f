package com.dalvitro.evoandroid

import com.dalvitro.evoandroid.feature.session.PromptOutboxStore
import com.dalvitro.evoandroid.security.KeyValueStore

/**
 * Persists a session's unconfirmed prompt in the generic [KeyValueStore], keyed per session
 * ("prompt.outbox.<sid>"). Saving null removes the entry.
 */
class KeyValuePromptOutboxStore(private val store: KeyValueStore, sid: String) : PromptOutboxStore {
    /**
     * The session id is part of the key, so each session keeps its own outbox entry.
     */
    private val key = "prompt.outbox.$sid"

    override fun load(): String? = store.get(key)

    override fun save(json: String?) {
        // Null deletes the key instead of storing a value.
        if (json == null) store.remove(setOf(key)) else store.put(mapOf(key to json))
    }
}
