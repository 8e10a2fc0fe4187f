package com.dalvitro.evoandroid.feature.session

/**
 * State of an in-app model change request.
 */
sealed interface ModelChange {
    /** No change requested (the default). */
    data object Idle : ModelChange

    /** A model change request with [requestId] for [modelId], awaiting its outcome. */
    data class Pending(val requestId: String, val modelId: String) : ModelChange

    /** The change was refused, with the reason to show. */
    data class Failed(val reason: UiText) : ModelChange
}
