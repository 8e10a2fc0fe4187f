package com.dalvitro.evoandroid

import com.dalvitro.evoandroid.security.KeyValueStore

/**
 * Display toggles that hide thinking and tool output, persisted through [KeyValueStore].
 *
 * Both default to shown: only an explicit `true` hides.
 */
class DisplaySettings(private val store: KeyValueStore) {
    /**
     * A missing key, or any value other than "true", keeps thinking shown.
     */
    fun hideThinking(): Boolean = store.get(HIDE_THINKING) == "true"

    fun setHideThinking(hide: Boolean) {
        store.put(mapOf(HIDE_THINKING to hide.toString()))
    }

    /**
     * A missing key, or any value other than "true", keeps tool output shown.
     */
    fun hideTools(): Boolean = store.get(HIDE_TOOLS) == "true"

    fun setHideTools(hide: Boolean) {
        store.put(mapOf(HIDE_TOOLS to hide.toString()))
    }

    private companion object {
        const val HIDE_THINKING = "display.hide_thinking"
        const val HIDE_TOOLS = "display.hide_tools"
    }
}
