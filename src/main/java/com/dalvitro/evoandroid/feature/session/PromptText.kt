package com.dalvitro.evoandroid.feature.session

object PromptText {
    /**
     * 범위로 묶이지 않아 하나씩 지우는 보이지 않는 서식 문자.
     */
    private val REMOVED = setOf(
        0x200B, 0x200C, 0x200D, 0x200E, 0x200F, // 폭 0 공백, 결합자, 방향 표시
        0x061C, // 아랍 문자 방향 표시
        0xFEFF, // 바이트 순서 표시 / 폭 0 공백
    )

    /**
     * 글에서 제어 문자와 보이지 않는 서식·방향 문자를 걸러 낸다.
     *
     * 줄바꿈과 탭은 그대로 두고, 빼는 일은 그 글자만 하며 다른 글자로 바꾸지 않는다.
     */
    fun clean(raw: String): String = buildString(raw.length) {
        // Walks UTF-16 units, so the surrogate halves of emoji match no branch and are kept.
        for (ch in raw) {
            val point = ch.code
            val drop = when {
                // Must come before the next branch, or newline and tab would be dropped with other
                // C0 controls.
                ch == '\n' || ch == '\t' -> false
                point < 0x20 || point == 0x7F -> true
                point in 0x80..0x9F -> true
                point in 0x202A..0x202E -> true
                point in 0x2066..0x2069 -> true
                point in REMOVED -> true
                else -> false
            }
            if (!drop) append(ch)
        }
    }
}
