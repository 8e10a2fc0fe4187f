package com.dalvitro.evoandroid.feature.deviceinfo

/**
 * Where a build sits relative to the server's.
 */
enum class UpdateState { UP_TO_DATE, NEWER_AVAILABLE, UNKNOWN }
