package com.dalvitro.evoandroid.service.watch;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static int remote_watch_channel_name = 2131493361;
        public static int remote_watch_channel_description = 2131493360;
        public static int remote_watch_title_idle = 2131493363;
        public static int remote_watch_title_count = 2131493362;
        public static int remote_watch_body_none = 2131493357;
        public static int remote_watch_body_open = 2131493358;
        public static int remote_watch_body_starting = 2131493359;
    }
}
