/*
 * Stores failure diagnostics as newline-joined lines under a single key. record stamps each entry
 * with the clock's instant and rewrites the whole value. entries parses the lines back newest
 * first, skipping any that do not parse, and clear removes the key.
 */
package com.dalvitro.evoandroid.feature.pairing

import com.dalvitro.evoandroid.security.KeyValueStore
import java.time.Clock

/**
 * [KeyValueStore] 에 줄 단위로 보관하는 실패 진단 로그 — 최대 [maxEntries]건만 남기고
 * 오래된 항목부터 밀려난다.
 */
class DiagnosticLog(
    private val store: KeyValueStore,
    private val clock: Clock = Clock.systemUTC(),
    private val maxEntries: Int = MAX_ENTRIES,
) {
    /** 최신 항목이 위로 가도록 뒤집어 돌려준다 */
    fun entries(): List<DiagnosticEntry> = raw().mapNotNull(DiagnosticEntry::parse).reversed()

    fun record(step: String, target: String, cause: String, elapsedMillis: Long) {
        val entry = DiagnosticEntry(
            at = clock.instant().toString(),
            step = step,
            target = target,
            cause = cause,
            elapsedMillis = elapsedMillis,
        )
        // takeLast drops the oldest lines, so with 20 already stored and maxEntries at 20, the
        // first line is discarded.
        val next = (raw() + entry.line()).takeLast(maxEntries)
        store.put(mapOf(KEY to next.joinToString("\n")))
    }

    fun clear() {
        store.remove(setOf(KEY))
    }

    private fun raw(): List<String> =
        store.get(KEY)?.split("\n")?.filter { it.isNotBlank() } ?: emptyList()

    companion object {
        private const val KEY = "diagnostic.failures"
        const val MAX_ENTRIES = 20
    }
}
