package com.dalvitro.evoandroid

/** A third-party component bundled into the app. */
data class OpenSourceEntry(
    val name: String,
    val groupPrefix: String,
    val license: String,
)
