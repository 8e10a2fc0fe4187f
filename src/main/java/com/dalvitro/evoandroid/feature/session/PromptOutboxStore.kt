package com.dalvitro.evoandroid.feature.session

/** Storage for the encoded [PromptOutbox]. */
interface PromptOutboxStore {
    /**
     * A null or blank result decodes to an empty outbox.
     */
    fun load(): String?

    fun save(json: String?)
}
