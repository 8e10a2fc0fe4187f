package com.dalvitro.evoandroid.service.watch

/** Why a [WatchRunner] ended. */
enum class StopReason {
    /** Authentication or fingerprint failure: reconnecting would only repeat it. */
    CONNECTION_ENDED,

    /** Every watched session has gone from the host's sessions list. */
    ALL_SESSIONS_ENDED,
}
