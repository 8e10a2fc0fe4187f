package com.dalvitro.evoandroid

/** Login screen states. */
sealed interface LoginState {
    /** No attempt in flight. */
    data object LoggedOut : LoginState

    /** Login in flight. */
    data object Working : LoginState

    /** Waiting for this device to be approved. */
    data object PendingApproval : LoginState

    /**
     * Failure for the current attempt, with the message resource to show. [needsAccountChange]
     * tells whether the user has to switch accounts before retrying.
     */
    data class Failed(val messageRes: Int, val needsAccountChange: Boolean = false) : LoginState

    /** Authenticated. */
    data object LoggedIn : LoginState
}
