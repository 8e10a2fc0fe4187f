package com.dalvitro.evoandroid.feature.deviceinfo

/**
 * The update-check outcome.
 *
 * [newerVersion] is non-null ONLY in [UpdateState.NEWER_AVAILABLE].
 * [failure] carries WHY a check came back [UpdateState.UNKNOWN].
 */
data class UpdateCheck(
    val state: UpdateState,
    val latest: LatestVersion? = null,
    val failure: UpdateFailure? = null,
) {
    /**
     * This is gated on state, so an UP_TO_DATE result, which also carries latest, never reports a
     * version.
     */
    val newerVersion: String?
        get() = if (state == UpdateState.NEWER_AVAILABLE) latest?.version else null

    companion object {
        fun unknown(reason: UpdateFailure) = UpdateCheck(UpdateState.UNKNOWN, failure = reason)
    }
}
