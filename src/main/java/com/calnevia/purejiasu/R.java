package com.calnevia.purejiasu;

public final class R {

    public static final class color {
        private color() {
        }

        public static int ic_launcher_background = 0x7f05006e;
        public static int white = 0x7f050316;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int android12splash = 0x7f070077;
        public static int background = 0x7f07007a;
        public static int ic_notify = 0x7f0700af;
        public static int launch_background = 0x7f0700b2;
        public static int splash = 0x7f0700fc;
    }

    public static final class id {
        private id() {
        }

        public static int ll_splash = 0x7f0800e5;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_secondsplash = 0x7f0b001c;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_background = 0x7f0d0001;
        public static int ic_launcher_foreground = 0x7f0d0002;
        public static int ic_launcher_round = 0x7f0d0003;
    }

    public static final class string {
        private string() {
        }

        public static int gcm_defaultSenderId = 0x7f10004b;
        public static int google_api_key = 0x7f10004c;
        public static int google_app_id = 0x7f10004d;
        public static int google_crash_reporting_api_key = 0x7f10004e;
        public static int google_storage_bucket = 0x7f10004f;
        public static int notify = 0x7f1000b8;
        public static int project_id = 0x7f1000bf;
        public static int title = 0x7f1000c8;
    }

    public static final class style {
        private style() {
        }

        public static int LaunchTheme = 0x7f110123;
        public static int NoTitle = 0x7f110138;
        public static int NormalTheme = 0x7f110139;
    }

    public static final class xml {
        private xml() {
        }

        public static int network_security_config = 0x7f130003;
        public static int provider_paths = 0x7f130004;
        public static int tt_file_paths = 0x7f130005;
    }
}
