package com.dalvitro.evoandroid.feature.deviceinfo;

/**
 * Resource id holders for the device-info screen.
 */
public final class R {

    public static final class string {
        public static int remote_deviceinfo_title = 2131493069;
        public static int remote_deviceinfo_close = 2131493056;
        public static int remote_deviceinfo_cancel = 2131493055;
        public static int remote_deviceinfo_address = 2131493054;
        public static int remote_deviceinfo_registeredAt = 2131493068;
        public static int remote_deviceinfo_deviceId = 2131493057;
        public static int remote_deviceinfo_fingerprint = 2131493059;
        public static int remote_deviceinfo_deviceName = 2131493058;
        public static int remote_deviceinfo_note = 2131493067;
        public static int remote_deviceinfo_unknown = 2131493070;

        // forget-device
        public static int remote_deviceinfo_forget_button = 2131493060;
        public static int remote_deviceinfo_forget_title = 2131493066;
        public static int remote_deviceinfo_forget_desc = 2131493063;
        public static int remote_deviceinfo_forget_confirm = 2131493061;
        public static int remote_deviceinfo_forget_deleting = 2131493062;
        public static int remote_deviceinfo_forget_dialog_title = 2131493065;
        public static int remote_deviceinfo_forget_dialog_text = 2131493064;

        // update failure reasons
        public static int remote_deviceinfo_updateFailure_unknownBuild = 2131493087;
        public static int remote_deviceinfo_updateFailure_unreachable = 2131493088;
        public static int remote_deviceinfo_updateFailure_serverStatus = 2131493082;
        public static int remote_deviceinfo_updateFailure_hashListUnreachable = 2131493078;
        public static int remote_deviceinfo_updateFailure_hashListUnreadable = 2131493079;
        public static int remote_deviceinfo_updateFailure_emptyVersion = 2131493077;
        public static int remote_deviceinfo_updateFailure_badVersionFormat = 2131493076;
        public static int remote_deviceinfo_updateFailure_hashMissing = 2131493080;
        public static int remote_deviceinfo_updateFailure_apkUnreachable = 2131493074;
        public static int remote_deviceinfo_updateFailure_apkUnreadable = 2131493075;
        public static int remote_deviceinfo_updateFailure_apkEmptyResponse = 2131493071;
        public static int remote_deviceinfo_updateFailure_apkHashMismatch = 2131493072;
        public static int remote_deviceinfo_updateFailure_signatureUnreachable = 2131493085;
        public static int remote_deviceinfo_updateFailure_signatureUnreadable = 2131493086;
        public static int remote_deviceinfo_updateFailure_signatureMissing = 2131493084;
        public static int remote_deviceinfo_updateFailure_signatureMismatch = 2131493083;
        public static int remote_deviceinfo_updateFailure_apkSaveFailed = 2131493073;
        public static int remote_deviceinfo_updateFailure_interrupted = 2131493081;

        private string() {
        }
    }

    private R() {
    }
}
