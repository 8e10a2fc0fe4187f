package com.dalvitro.evoandroid.feature.pairing;

public final class R {

    public static final class string {
        public static int remote_register_title = 2131493162;
        public static int remote_register_subtitle = 2131493160;
        public static int remote_register_targetPc = 2131493161;
        public static int remote_register_deviceName = 2131493129;
        public static int remote_register_accountHint = 2131493118;

        public static int remote_register_scanQr = 2131493159;
        public static int remote_register_copy = 2131493126;
        public static int remote_register_copyDefaultLabel = 2131493127;
        public static int remote_register_failureCopyLabel = 2131493131;
        public static int remote_register_pasteInstead = 2131493154;
        public static int remote_register_or = 2131493153;
        public static int remote_register_back = 2131493120;
        public static int remote_register_cancel = 2131493123;
        public static int remote_register_confirm = 2131493124;
        public static int remote_register_registerWithUri = 2131493156;

        public static int remote_register_working = 2131493164;
        public static int remote_register_attempts = 2131493119;

        public static int remote_register_deviceIdLabel = 2131493128;
        public static int remote_register_fingerprintLabel = 2131493148;
        public static int remote_register_copied = 2131493125;

        public static int remote_register_done = 2131493130;
        public static int remote_register_toSessions = 2131493163;
        public static int remote_register_retry = 2131493157;

        public static int remote_register_cameraAllow = 2131493121;
        public static int remote_register_cameraNeeded = 2131493122;

        public static int remote_register_scanCancel = 2131493158;
        public static int remote_register_pasteLabel = 2131493155;

        public static int remote_register_kindBug = 2131493150;
        public static int remote_register_kindImprovement = 2131493151;

        public static int remote_register_notRegistered = 2131493152;
        public static int remote_register_invalid = 2131493149;

        public static int remote_register_failure_fingerprintMismatch = 2131493140;
        public static int remote_register_failure_loginRequired = 2131493141;
        public static int remote_register_failure_accountMismatch = 2131493132;
        public static int remote_register_failure_remoteUnavailable = 2131493144;
        public static int remote_register_failure_notApproved = 2131493142;
        public static int remote_register_failure_rejected = 2131493143;
        public static int remote_register_failure_serverNotVerified = 2131493145;
        public static int remote_register_failure_codeExpired = 2131493134;
        public static int remote_register_failure_codeUnknown = 2131493135;
        public static int remote_register_failure_codeUsed = 2131493136;
        public static int remote_register_failure_timeout = 2131493146;
        public static int remote_register_failure_badResponse = 2131493133;
        public static int remote_register_failure_connectRefused = 2131493138;
        public static int remote_register_failure_connectTimeout = 2131493139;
        public static int remote_register_failure_tlsFailed = 2131493147;
        public static int remote_register_failure_connectFailed = 2131493137;

        private string() {
        }
    }

    private R() {
    }
}
