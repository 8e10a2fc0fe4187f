package com.dalvitro.evoandroid.transport

/**
 * 제보 필드 길이 상한.
 */
object BugReportLimits {
    /** 제보 한 건 title 상한. */
    const val TITLE_MAX = 200
    /** 제보 한 건 body 상한. */
    const val BODY_MAX = 16384
    /** 개별 필드 상한. */
    const val FIELD_MAX = 100
    /** 제보 본문 텍스트 상한. */
    const val TEXT_MAX = 4000
    /** title 자동 생성 시 본문에서 따오는 글자 수. */
    const val TITLE_FROM_TEXT = 60
}
