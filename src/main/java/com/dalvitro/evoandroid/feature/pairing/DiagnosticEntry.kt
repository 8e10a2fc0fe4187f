package com.dalvitro.evoandroid.feature.pairing

/**
 * 실패 진단 한 줄의 포맷:
 * `<ISO8601 시각> · <step> · <target> · <cause> · <초 단위 경과>초`.
 * 어디서 어떤 원인으로 끊겼는지와 몇 초 걸렸는지를 남기고, 같은 포맷을 다시 파싱해 돌려준다.
 */
data class DiagnosticEntry(
    val at: String,
    val step: String,
    val target: String,
    val cause: String,
    val elapsedMillis: Long,
) {
    /** [parse] 가 다시 읽을 수 있는 한 줄 포맷으로 직렬화한다. */
    fun line(): String = "$at$SEP$step$SEP$target$SEP$cause$SEP${elapsedMillis / 1000.0}초"

    companion object {
        /**
         * Fields must not contain this separator, or the written line splits into more than five
         * parts and parse drops it.
         */
        private const val SEP = " \u00B7 "

        /** 인식하지 못하는 포맷(필드 수가 다르거나 경과 값이 손상된 줄)은 null 을 돌려 무시한다 */
        fun parse(raw: String): DiagnosticEntry? {
            val parts = raw.split(SEP)
            if (parts.size != 5) return null
            // line() writes seconds, so 1500 ms becomes "1.5초"; multiplying back is rounded, since
            // the product of a decimal fraction can land just below the recorded milliseconds.
            val elapsedSeconds = parts[4].removeSuffix("초").toDoubleOrNull() ?: return null
            return DiagnosticEntry(
                at = parts[0],
                step = parts[1],
                target = parts[2],
                cause = parts[3],
                elapsedMillis = Math.round(elapsedSeconds * 1000),
            )
        }
    }
}
