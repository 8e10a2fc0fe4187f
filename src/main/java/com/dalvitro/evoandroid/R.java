package com.dalvitro.evoandroid;

public final class R {
    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 2130968628;
        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 2131099748;
        public static int ic_launcher_monochrome = 2131099749;
        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131427328;
        private mipmap() {
        }
    }

    public static final class string {
        public static int common_about_licenses = 2131492903;
        public static int common_about_privacy = 2131492904;
        public static int common_about_title = 2131492905;
        public static int common_about_version = 2131492906;
        public static int common_account_logout = 2131492907;
        public static int common_account_logout_confirm_message = 2131492908;
        public static int common_account_logout_confirm_title = 2131492909;
        public static int common_account_organization = 2131492910;
        public static int common_account_personal = 2131492911;
        public static int common_account_title = 2131492912;
        public static int common_dialog_cancel = 2131492913;
        public static int common_dialog_confirm = 2131492914;
        public static int common_notification_denied_message = 2131492915;
        public static int common_notification_denied_openSettings = 2131492916;
        public static int common_settings_back = 2131492917;
        public static int common_settings_title = 2131492918;
        public static int common_settings_version = 2131492919;
        public static int common_state_empty_description = 2131492920;
        public static int common_state_empty_title = 2131492921;
        public static int common_state_error_description = 2131492922;
        public static int common_state_error_retry = 2131492923;
        public static int common_state_error_title = 2131492924;
        public static int common_state_forbidden_description = 2131492925;
        public static int common_state_forbidden_title = 2131492926;
        public static int common_state_loading = 2131492927;
        public static int common_state_offline_description = 2131492928;
        public static int common_state_offline_title = 2131492929;
        public static int common_support_form_attach = 2131492930;
        public static int common_support_form_autoInfo = 2131492931;
        public static int common_support_form_failed = 2131492932;
        public static int common_support_form_kind = 2131492933;
        public static int common_support_form_kind_bug = 2131492934;
        public static int common_support_form_kind_suggestion = 2131492935;
        public static int common_support_form_message = 2131492936;
        public static int common_support_form_message_hint = 2131492937;
        public static int common_support_form_send = 2131492938;
        public static int common_support_form_sent = 2131492939;
        public static int common_support_form_title = 2131492940;
        public static int common_support_report = 2131492941;
        public static int common_support_title = 2131492942;
        public static int common_update_autoDownload = 2131492943;
        public static int common_update_autoInstall = 2131492944;
        public static int common_update_available = 2131492945;
        public static int common_update_check = 2131492946;
        public static int common_update_checking = 2131492947;
        public static int common_update_current = 2131492948;
        public static int common_update_failed = 2131492949;
        public static int common_update_notify = 2131492950;
        public static int common_update_notify_hint = 2131492951;
        public static int common_update_openDownload = 2131492952;
        public static int common_update_ready = 2131492953;
        public static int common_update_title = 2131492954;
        public static int common_update_upToDate = 2131492955;
        public static int remote_account_finishInBrowser = 2131493031;
        public static int remote_account_intro = 2131493032;
        public static int remote_account_kindLabel = 2131493033;
        public static int remote_account_kind_org = 2131493034;
        public static int remote_account_kind_personal = 2131493035;
        public static int remote_account_loggedIn_org = 2131493036;
        public static int remote_account_loggedIn_personal = 2131493037;
        public static int remote_account_loggedOut = 2131493038;
        public static int remote_account_loggingOut = 2131493039;
        public static int remote_account_login = 2131493040;
        public static int remote_account_logout = 2131493041;
        public static int remote_account_reopen = 2131493042;
        public static int remote_account_retry = 2131493043;
        public static int remote_account_selected_org = 2131493044;
        public static int remote_account_selected_personal = 2131493045;
        public static int remote_account_storedLocally = 2131493046;
        public static int remote_account_switch = 2131493047;
        public static int remote_account_title = 2131493048;
        public static int remote_app_name = 2131493049;
        public static int remote_bugReport_hint = 2131493050;
        public static int remote_bugReport_rateLimited = 2131493051;
        public static int remote_bugReport_sending = 2131493052;
        public static int remote_bugReport_unavailable = 2131493053;
        public static int remote_login_body = 2131493089;
        public static int remote_login_error_badRedirect = 2131493090;
        public static int remote_login_error_badServerResponse = 2131493091;
        public static int remote_login_error_cancelled = 2131493092;
        public static int remote_login_error_expired = 2131493093;
        public static int remote_login_error_failed = 2131493094;
        public static int remote_login_error_noPkce = 2131493095;
        public static int remote_login_error_rejected = 2131493096;
        public static int remote_login_error_restart = 2131493097;
        public static int remote_login_error_secureStorage = 2131493098;
        public static int remote_login_error_serverUnreachable = 2131493099;
        public static int remote_login_error_timeout = 2131493100;
        public static int remote_login_error_unknownServer = 2131493101;
        public static int remote_login_headline = 2131493102;
        public static int remote_login_pending_body = 2131493103;
        public static int remote_login_pending_recheck = 2131493104;
        public static int remote_login_pending_title = 2131493105;
        public static int remote_login_serverLabel = 2131493106;
        public static int remote_login_settingsHint = 2131493107;
        public static int remote_login_working = 2131493108;
        public static int remote_main_forgetKeyFailed = 2131493109;
        public static int remote_main_notice_title = 2131493110;
        public static int remote_main_update_hashList = 2131493111;
        public static int remote_main_update_installBlocked = 2131493112;
        public static int remote_nav_home = 2131493113;
        public static int remote_nav_settings = 2131493114;
        public static int remote_pairing_exit_confirm = 2131493115;
        public static int remote_pairing_exit_message = 2131493116;
        public static int remote_pairing_exit_title = 2131493117;
        public static int remote_settings_about_soon = 2131493325;
        public static int remote_settings_account_failed = 2131493326;
        public static int remote_settings_account_pending = 2131493327;
        public static int remote_settings_account_signedIn = 2131493328;
        public static int remote_settings_account_signedOut = 2131493329;
        public static int remote_settings_account_working = 2131493330;
        public static int remote_settings_build = 2131493331;
        public static int remote_settings_diag_clear = 2131493332;
        public static int remote_settings_diag_copyHint = 2131493333;
        public static int remote_settings_diag_empty = 2131493334;
        public static int remote_settings_diag_subtitle = 2131493335;
        public static int remote_settings_diag_title = 2131493336;
        public static int remote_settings_display_note = 2131493337;
        public static int remote_settings_display_subtitle = 2131493338;
        public static int remote_settings_display_title = 2131493339;
        public static int remote_settings_hideThinking_desc = 2131493340;
        public static int remote_settings_hideThinking_title = 2131493341;
        public static int remote_settings_hideTools_desc = 2131493342;
        public static int remote_settings_hideTools_title = 2131493343;
        public static int remote_settings_update_autoDownload_desc = 2131493344;
        public static int remote_settings_update_autoInstall_desc = 2131493345;
        public static int remote_settings_update_downloadFailed = 2131493346;
        public static int remote_settings_update_downloading = 2131493347;
        public static int remote_settings_update_install = 2131493348;
        public static int remote_settings_update_notify_desc = 2131493349;
        public static int remote_settings_watch_battery = 2131493350;
        public static int remote_settings_watch_desc = 2131493351;
        public static int remote_settings_watch_noPermission = 2131493352;
        public static int remote_settings_watch_openNotificationSettings = 2131493353;
        public static int remote_settings_watch_switch = 2131493354;
        public static int remote_settings_watch_title = 2131493355;
        public static int remote_settings_watch_yolo = 2131493356;
        private string() {
        }
    }

    public static final class style {
        public static int Theme_EvoRemote = 2131558669;
        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131689472;
        public static int data_extraction_rules = 2131689473;
        public static int network_security_config = 2131689474;
        public static int update_paths = 2131689475;
        private xml() {
        }
    }
}
