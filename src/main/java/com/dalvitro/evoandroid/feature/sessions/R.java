package com.dalvitro.evoandroid.feature.sessions;

/**
 * Resource holder for the Sessions home feature.
 */
public final class R {

    public static final class string {
        public static int remote_sessions_title = 2131493324;
        public static int remote_sessions_connect = 2131493290;
        public static int remote_sessions_reconnect = 2131493319;
        public static int remote_sessions_deviceInfo = 2131493304;
        public static int remote_sessions_forgetPc = 2131493311;
        public static int remote_sessions_forgetAndReregister = 2131493310;
        public static int remote_sessions_recheck = 2131493318;

        public static int remote_sessions_notApproved_title = 2131493315;
        public static int remote_sessions_notApproved_body = 2131493314;
        public static int remote_sessions_authFailed_title = 2131493278;
        public static int remote_sessions_authFailed_body = 2131493277;
        public static int remote_sessions_revoked_title = 2131493321;
        public static int remote_sessions_revoked_body = 2131493320;
        public static int remote_sessions_awaitingApproval = 2131493279;

        public static int remote_sessions_badge_connected = 2131493282;
        public static int remote_sessions_badge_connecting = 2131493283;
        public static int remote_sessions_badge_loginRequired = 2131493286;
        public static int remote_sessions_badge_fingerprintMismatch = 2131493285;
        public static int remote_sessions_badge_accountMismatch = 2131493280;
        public static int remote_sessions_badge_remoteUnavailable = 2131493288;
        public static int remote_sessions_badge_protocolMismatch = 2131493287;
        public static int remote_sessions_badge_authFailed = 2131493281;
        public static int remote_sessions_badge_disconnected = 2131493284;
        public static int remote_sessions_badge_revoked = 2131493289;

        public static int remote_sessions_tile_running = 2131493323;
        public static int remote_sessions_tile_idle = 2131493322;
        public static int remote_sessions_empty_revoked = 2131493307;
        public static int remote_sessions_empty_offline = 2131493306;
        public static int remote_sessions_empty_connected = 2131493305;
        public static int remote_sessions_fingerprint_title = 2131493309;
        public static int remote_sessions_fingerprint_body = 2131493308;

        public static int remote_sessions_detail_closed = 2131493294;
        public static int remote_sessions_detail_connecting = 2131493295;
        public static int remote_sessions_detail_authenticating = 2131493293;
        public static int remote_sessions_detail_waiting = 2131493303;
        public static int remote_sessions_detail_idle = 2131493297;
        public static int remote_sessions_detail_revoked = 2131493302;
        public static int remote_sessions_detail_notApproved = 2131493299;
        public static int remote_sessions_detail_loginRequired = 2131493298;
        public static int remote_sessions_detail_fingerprint = 2131493296;
        public static int remote_sessions_detail_accountMismatch = 2131493291;
        public static int remote_sessions_detail_remoteUnavailable = 2131493301;
        public static int remote_sessions_detail_authFailed = 2131493292;
        public static int remote_sessions_detail_protocolMismatch = 2131493300;
        public static int remote_sessions_login_title = 2131493313;
        public static int remote_sessions_login_body = 2131493312;
        public static int remote_sessions_account_title = 2131493276;
        public static int remote_sessions_account_body = 2131493275;
        public static int remote_sessions_protocol_title = 2131493317;
        public static int remote_sessions_protocol_body = 2131493316;

        private string() {
        }
    }

    private R() {
    }
}
