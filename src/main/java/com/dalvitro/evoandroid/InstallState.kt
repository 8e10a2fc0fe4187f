package com.dalvitro.evoandroid

/**
 * The OTA row's state, surfaced to the Settings screen.
 */
sealed interface InstallState {
    /** No active flow. */
    data object Idle : InstallState

    /** Fetching/staging the APK; [stage] names the current step. */
    data class Downloading(val stage: String) : InstallState

    /** Installer opened — hand-off to the system done. */
    data object Launched : InstallState

    /** The flow failed for [reason]. */
    data class Failed(val reason: String) : InstallState
}
