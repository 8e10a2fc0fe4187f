package com.dalvitro.evoandroid.feature.session

import androidx.annotation.StringRes
import com.dalvitro.evoandroid.R

/**
 * 실행 중일 때 표시되는 활동 단계. 라벨 문구는 [labelRes] 문자열 리소스로 입힌다.
 */
enum class Activity(@StringRes val labelRes: Int) {
    /** 사용자 입력 직후, 응답을 기다리는 중. */
    WAITING(R.string.remote_session_activity_waiting),
    /** reasoning / thinking 진행 중, 또는 tool_result 직후. */
    THINKING(R.string.remote_session_activity_thinking),
    /** tool_call / tool_output 진행 중. */
    TOOL(R.string.remote_session_activity_tool),
    /** assistant 답변 본문이 스트리밍 중. */
    ANSWERING(R.string.remote_session_activity_answering),
    /** 그 밖의 블록에서 실행 중. */
    WORKING(R.string.remote_session_activity_working),
}
