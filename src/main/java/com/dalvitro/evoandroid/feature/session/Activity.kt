package com.dalvitro.evoandroid.feature.session

import androidx.annotation.StringRes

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

/**
 * 현재 실행 중인 활동 단계.
 *
 * 마지막 *대화* 블록(인프라 블록 제외)을 보고 단계를 정한다. 대화 블록이 없으면 실행 중일 때만
 * WORKING. 세션이 사라졌거나 연결되지 않았으면 null.
 */
fun SessionState.activity(): Activity? {
    // A gone or disconnected session shows no phase even when running is set.
    if (gone || !connected) return null
    // Skipping infrastructure items means a trailing notice or image cannot change the phase.
    val last = items.lastOrNull { it.isConversation() }
    // A Result ends the turn and yields null even while running; Assistant and unlisted items show
    // a phase only while running.
    return when (last) {
        null -> if (running) Activity.WORKING else null
        is TranscriptItem.Result -> null
        is TranscriptItem.User, is TranscriptItem.Received -> Activity.WAITING
        is TranscriptItem.Thinking, is TranscriptItem.ThinkingDelta -> Activity.THINKING
        is TranscriptItem.ToolCall, is TranscriptItem.ToolOutput -> Activity.TOOL
        is TranscriptItem.ToolResult -> Activity.THINKING
        is TranscriptItem.AssistantDelta -> Activity.ANSWERING
        is TranscriptItem.Assistant -> if (running) Activity.ANSWERING else null
        else -> if (running) Activity.WORKING else null
    }
}

// 인프라 블록은 활동 단계 판단에서 제외한다.
private fun TranscriptItem.isConversation(): Boolean =
    when (this) {
        is TranscriptItem.Init, is TranscriptItem.Compact, is TranscriptItem.Notice,
        is TranscriptItem.Task, is TranscriptItem.Truncated, is TranscriptItem.Goal,
        is TranscriptItem.Other, is TranscriptItem.Image, is TranscriptItem.Output -> false
        else -> true
    }
