/*
 * Holds a single prompt outbox JSON string in memory, locking on this instance for every load and
 * save.
 */
package com.dalvitro.evoandroid.feature.session

/**
 * [PromptOutboxStore]의 메모리 구현.
 */
class InMemoryPromptOutboxStore(initial: String? = null) : PromptOutboxStore {
    private var value: String? = initial
    override fun load(): String? = synchronized(this) { value }
    /**
     * Saving null leaves load() returning null.
     */
    override fun save(json: String?) { synchronized(this) { value = json } }
}
