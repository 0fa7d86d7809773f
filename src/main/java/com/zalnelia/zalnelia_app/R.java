package com.zalnelia.zalnelia_app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f06004c;
        public static int launch_bg = 0x7f06004d;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 0x7f0800c3;
        public static int ic_launcher_monochrome = 0x7f0800c4;
        public static int launch_background = 0x7f0800c5;
        public static int tv_banner = 0x7f0800e0;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0f0000;
    }

    public static final class string {
        private string() {}
        public static int gcm_defaultSenderId = 0x7f12007a;
        public static int google_api_key = 0x7f12007b;
        public static int google_app_id = 0x7f12007c;
        public static int google_crash_reporting_api_key = 0x7f12007d;
        public static int google_storage_bucket = 0x7f12007e;
        public static int project_id = 0x7f120088;
    }

    public static final class style {
        private style() {}
        public static int LaunchTheme = 0x7f1300c4;
        public static int NormalTheme = 0x7f1300c5;
    }
}
