package com.dalvitro.evoandroid.service.watch

/** Notification sink for [WatchRunner]: shows the waiting-approval count. */
interface WatchNotifier {
    /** Show [count] approvals waiting. */
    fun update(count: Int)

    /** Remove the notification; the watch has ended. */
    fun clear()
}
