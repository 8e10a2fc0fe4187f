package com.dalvitro.evoandroid

/**
 * 안드로이드 설정 탭의 레이아웃 정의다. 설정 화면과 JSON 스냅샷([toJson])이 같은 값을 읽는다.
 */
object SettingsLayout {
    // 설정 탭 진입점
    val ENTRY_POINTS = listOf("nav")

    // 섹션 표시 순서
    val SECTIONS = listOf("account", "app", "update", "support", "about", "logout")

    /**
     * These values must match the SECTIONS entries exactly, because sections() filters by
     * comparing against them.
     */
    const val ACCOUNT = "account"
    const val APP = "app"
    const val UPDATE = "update"
    const val SUPPORT = "support"
    const val ABOUT = "about"
    const val LOGOUT = "logout"

    // 업데이트 섹션 내부 스위치 순서
    val UPDATE_SWITCHES = listOf("autoDownload", "autoInstall", "notify")

    // 지원 섹션 내부 진입점
    val SUPPORT_ENTRIES = listOf("report")

    /**
     * 표시할 섹션을 순서대로 돌려준다. 업데이트/지원/로그아웃 섹션은 각 플래그에 따르고,
     * 나머지 섹션은 항상 포함된다.
     */
    fun sections(updatesEnabled: Boolean, supportEnabled: Boolean, loggedIn: Boolean): List<String> =
        SECTIONS.filter {
            // Filtering keeps SECTIONS order. With every flag false, the result is account, app,
            // about.
            when (it) {
                SUPPORT -> supportEnabled
                LOGOUT -> loggedIn
                UPDATE -> updatesEnabled
                else -> true
            }
        }

    /** 로그아웃 탭 시 확인 단계를 거치는지 여부. */
    const val LOGOUT_CONFIRM = true

    /**
     * 설정 레이아웃의 JSON 직렬화.
     */
    fun toJson(): String =
        buildString {
            // toJson writes the full SECTIONS list and ignores the flags used by sections().
            append("{").append('\n')
            append("  \"entryPoints\": ${ENTRY_POINTS.asJsonArray()},").append('\n')
            append("  \"sections\": ${SECTIONS.asJsonArray()},").append('\n')
            append("  \"supportEntries\": ${SUPPORT_ENTRIES.asJsonArray()},").append('\n')
            append("  \"logoutConfirm\": $LOGOUT_CONFIRM,").append('\n')
            // This is the last field, so it has no trailing comma.
            append("  \"updateSwitches\": ${UPDATE_SWITCHES.asJsonArray()}").append('\n')
            append("}").append('\n')
        }

    /**
     * Entries are quoted without escaping, so they must not contain quotes or backslashes.
     */
    private fun List<String>.asJsonArray(): String =
        joinToString(prefix = "[", postfix = "]") { "\"$it\"" }
}
