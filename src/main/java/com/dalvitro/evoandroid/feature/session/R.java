package com.dalvitro.evoandroid.feature.session;

public final class R {
    private R() {}

    public static final class string {
        public static int remote_session_truncated = 2131493273, remote_session_compact = 2131493185, remote_session_interrupt = 2131493207;
        public static int remote_session_init_model = 2131493203, remote_session_init_permission = 2131493204;
        public static int remote_session_init_start = 2131493205, remote_session_init_startWith = 2131493206;
        public static int remote_session_transcript_empty = 2131493269, remote_session_transcript_onlyHidden = 2131493271, remote_session_transcript_me = 2131493270, remote_session_transcript_thinking = 2131493272;
        public static int remote_session_header_permission = 2131493199, remote_session_tool_call = 2131493265, remote_session_tool_output = 2131493266, remote_session_tool_result = 2131493267;
        public static int remote_session_truncated_type = 2131493274, remote_session_command_output = 2131493184;
        public static int remote_session_task_start = 2131493264, remote_session_task_end = 2131493261;
        public static int remote_session_tool_resultFailed = 2131493268;
        public static int remote_session_elapsed_hm = 2131493187, remote_session_elapsed_ms = 2131493188, remote_session_elapsed_s = 2131493189;
        public static int remote_session_header_resync = 2131493200;
        public static int remote_session_approval_tool = 2131493177, remote_session_approval_persist_title = 2131493175, remote_session_approval_persist_body = 2131493174, remote_session_approval_allow = 2131493170, remote_session_approval_denyOnly = 2131493172, remote_session_approval_cancel = 2131493171;
        public static int remote_session_prompt_failed = 2131493231, remote_session_prompt_failedWithReason = 2131493232;
        public static int remote_session_approval_rejected = 2131493176;
        public static int remote_session_result_end = 2131493249, remote_session_result_endFailed = 2131493250, remote_session_result_endInterrupted = 2131493251;
        public static int remote_session_result_turns = 2131493253, remote_session_result_maxTokens = 2131493252;
        public static int remote_session_approval_needed = 2131493173;

        public static int remote_session_gone_title = 2131493197, remote_session_gone_body = 2131493196, remote_session_close = 2131493183;
        public static int remote_session_header_lines = 2131493198;
        public static int remote_session_perm_default = 2131493222, remote_session_perm_acceptEdits = 2131493219, remote_session_perm_plan = 2131493223, remote_session_perm_bypass = 2131493221, remote_session_perm_auto = 2131493220;
        public static int remote_session_runstate_idle = 2131493256, remote_session_runstate_running = 2131493258, remote_session_runstate_ended = 2131493254, remote_session_runstate_failed = 2131493255, remote_session_runstate_interrupted = 2131493257;
        public static int remote_session_activity_thinking = 2131493166, remote_session_activity_tool = 2131493167, remote_session_activity_answering = 2131493165, remote_session_activity_working = 2131493169, remote_session_activity_waiting = 2131493168;
        public static int remote_session_received_request = 2131493248, remote_session_received_orchestrator = 2131493247;
        public static int remote_session_choice_once = 2131493179, remote_session_choice_session = 2131493181, remote_session_choice_project = 2131493180, remote_session_choice_user = 2131493182, remote_session_choice_deny = 2131493178;
        public static int remote_session_goal_state = 2131493194, remote_session_goal_met = 2131493191, remote_session_goal_impossible = 2131493190, remote_session_goal_paused = 2131493193, remote_session_goal_waiting = 2131493195, remote_session_goal_notMet = 2131493192;
        public static int remote_session_image_description = 2131493201, remote_session_image_failed = 2131493202;
        public static int remote_session_model_select = 2131493217, remote_session_model_chip = 2131493210, remote_session_model_truncated = 2131493218, remote_session_model_refused = 2131493215, remote_session_model_none = 2131493212;
        public static int remote_session_model_notConnected = 2131493213, remote_session_model_noResponse = 2131493211, remote_session_model_provider = 2131493214, remote_session_model_sameProvider = 2131493216;
        public static int remote_session_model_changing = 2131493209, remote_session_model_changeFailed = 2131493208;
        public static int remote_session_reason_rateLimited = 2131493244, remote_session_reason_busy = 2131493242, remote_session_reason_ackTimeout = 2131493238, remote_session_reason_deviceRevoked = 2131493243;
        public static int remote_session_reason_sessionNotFound = 2131493245, remote_session_reason_alreadyResolved = 2131493239, remote_session_reason_badAnswer = 2131493240, remote_session_reason_badFrame = 2131493241, remote_session_reason_unknownType = 2131493246;
        public static int remote_session_progress_retryingN = 2131493228, remote_session_progress_retrying = 2131493227, remote_session_progress_compacting = 2131493225, remote_session_progress_toolNamed = 2131493229, remote_session_progress_interrupting = 2131493226, remote_session_progress_awaitingApproval = 2131493224;
        public static int remote_session_compact_overflow = 2131493186;
        public static int remote_session_prompt_retry = 2131493235;
        public static int remote_session_prompt_offline = 2131493233, remote_session_prompt_placeholder = 2131493234, remote_session_prompt_send = 2131493236, remote_session_prompt_sending = 2131493237;
        public static int remote_session_prompt_cleaned = 2131493230;
        public static int remote_session_task_failed = 2131493263, remote_session_task_completed = 2131493260, remote_session_task_cancelled = 2131493259, remote_session_task_ended = 2131493262;

        private string() {}
    }
}
