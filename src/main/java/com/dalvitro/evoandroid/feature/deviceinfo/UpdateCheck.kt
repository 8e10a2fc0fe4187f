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

/**
 * Decide the state from the installed version code and the latest
 * published release: `latest.versionCode > installedCode` =>
 * [UpdateState.NEWER_AVAILABLE], otherwise UP_TO_DATE. A non-positive
 * [installedCode] can't be compared, so it's [UpdateFailure.UnknownBuild]
 * rather than a wrong verdict.
 */
fun compareVersion(installedCode: Int, latest: LatestVersion): UpdateCheck = when {
    // This is checked first, so 0 or a negative code is never judged older than every release.
    installedCode <= 0 -> UpdateCheck.unknown(UpdateFailure.UnknownBuild)
    // The test is strictly greater: an equal code, or an installed build newer than the published
    // one, is UP_TO_DATE.
    latest.versionCode > installedCode -> UpdateCheck(UpdateState.NEWER_AVAILABLE, latest)
    else -> UpdateCheck(UpdateState.UP_TO_DATE, latest)
}

/**
 * The pipeline number embedded in a version string — the trailing
 * `-dev.N` (e.g. `1.0-dev.415` -> 415). `null` for a non-matching string.
 */
fun pipelineNumberOf(version: String): Int? =
    Regex("""-dev\.(\d+)$""").find(version.trim())?.groupValues?.get(1)?.toIntOrNull()

/**
 * Pure: extract the latest release from a response [body]. The first
 * non-blank line (trimmed) is the version; its pipeline number is the
 * `versionCode`. A body without such a line, or whose version carries no
 * pipeline number, yields null.
 */
fun parseLatestVersion(body: String): LatestVersion? {
    // Leading blank lines are skipped and later lines ignored, e.g. "\n 1.0-dev.415 \nnotes" ->
    // "1.0-dev.415".
    val version = body.lineSequence().map { it.trim() }.firstOrNull { it.isNotEmpty() }
        ?: return null
    // The suffix must end the line, so "1.0-dev.415-rc", or a number beyond Int range, gives null.
    val pipeline = pipelineNumberOf(version) ?: return null
    return LatestVersion(
        version = version,
        versionCode = pipeline,
    )
}
