package com.dalvitro.evoandroid.feature.sessions

/** What the sessions screen needs to know about one paired PC. */
data class HostEntry(
    val fp: String,
    val name: String,
    val subtitle: String = "",
    val active: Boolean = false,
) {
    /**
     * A blank or whitespace-only name shows as "PC".
     */
    val label: String get() = name.ifBlank { "PC" }
}
