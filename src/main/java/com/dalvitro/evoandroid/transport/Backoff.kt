/*
 * Computes retry delays that start at initialMillis, grow by factor on each later attempt, stop at
 * maxMillis and vary randomly by up to plus or minus jitter times the capped value; init rejects
 * bounds, factors or jitter values that would break this.
 */
package com.dalvitro.evoandroid.transport

import kotlin.random.Random

/**
 * Backoff policy: exponential, capped and jittered.
 */
data class Backoff(
    val initialMillis: Long = 1_000,
    val maxMillis: Long = 30_000,
    val factor: Double = 2.0,
    val jitter: Double = 0.2,
) {
    init {
        require(initialMillis > 0L && maxMillis >= initialMillis) { "invalid bounds" }
        require(factor >= 1.0) { "factor must be >= 1" }
        require(jitter in 0.0..1.0) { "jitter must be in 0..1" }
    }

    /** Delay for the given 1-based attempt. */
    fun delayMillis(
        attempt: Int,
        random: Random = Random.Default,
    ): Long {
        require(attempt >= 1) { "attempt starts at 1" }
        var value = initialMillis.toDouble()
        repeat(attempt - 1) {
            value *= factor
            if (value >= maxMillis) return@repeat
        }
        val capped = value.coerceAtMost(maxMillis.toDouble())
        val spread = capped * jitter
        val jittered = if (spread > 0) {
            capped - spread + random.nextDouble() * 2 * spread
        } else {
            capped
        }
        // With the defaults, attempt 3 gives 4000, a spread of 800 and so a delay from 3200 to
        // 4800; a jittered value above maxMillis is clamped back down to it.
        return jittered.toLong().coerceIn(1, maxMillis)
    }
}
