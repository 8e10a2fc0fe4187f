/*
 * A pairing outcome is either Success with device details or Failure with a PairingFailure reason;
 * optional strings default to empty.
 */
package com.dalvitro.evoandroid.feature.pairing

sealed interface PairResult {
    data class Success(
        val deviceId: String,
        val hostName: String = "",
        val version: String = "",
        val fingerprint: String = "",
    ) : PairResult

    data class Failure(
        val reason: PairingFailure,
        val message: String = "",
    ) : PairResult
}
