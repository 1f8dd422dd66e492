package com.solvolio.tvlauncher;

public final class R {
    private R() {}

    public static final class layout {
        private layout() {}
        public static int activity_activation = 0x7f0c001c;
        public static int activity_device_config = 0x7f0c001d;
        public static int activity_main = 0x7f0c001e;
        public static int activity_movie_grid = 0x7f0c001f;
        public static int activity_playback = 0x7f0c0020;
        public static int activity_settings = 0x7f0c0021;
        public static int dialog_scan_search = 0x7f0c0032;
        public static int item_movie = 0x7f0c0036;
        public static int item_genre = 0x7f0c0035;
    }

    public static final class drawable {
        private drawable() {}
        public static int default_poster = 0x7f070081;
        public static int ic_clear = 0x7f07008f;
        public static int genre_selector = 0x7f070087;
        public static int movie_card_selector = 0x7f0700e2;
        public static int movie_item_bg = 0x7f0700e3;
        public static int scan_fab_bg = 0x7f070117;
        public static int scan_float_bg = 0x7f070118;
        public static int search_bg = 0x7f070119;
    }

    public static final class id {
        private id() {}
        public static int activateBtn = 0x7f09004d;
        public static int activateDeviceBtn = 0x7f09004e;
        public static int aboutBtn = 0x7f090013;
        public static int movie_grid = 0x7f09019f;
        public static int desktop_video_surface = 0x7f0900bb;
        public static int control_overlay = 0x7f0900a1;
        public static int checkUpdateBtn = 0x7f090085;
        public static int movie_poster = 0x7f0901a0;
        public static int movie_title = 0x7f0901a1;
        public static int seek_bar = 0x7f09022b;
        public static int result = 0x7f090202;
        public static int scan_close = 0x7f090214;
        public static int scan_float = 0x7f090215;
        public static int scan_qr = 0x7f090216;
        public static int btn_play_pause = 0x7f090078;
        public static int tv_position = 0x7f09028f;
        public static int tv_duration = 0x7f09028e;
        public static int scan_tip = 0x7f090217;
        public static int deviceSettingsBtn = 0x7f0900c8;
        public static int testNetBtn = 0x7f090264;
        public static int closeBtn = 0x7f09008f;
        public static int codeInput = 0x7f090090;
        public static int video_surface = 0x7f090296;
        public static int clear_search = 0x7f09008a;
        public static int console_bars = 0x7f090095;
        public static int console_label = 0x7f090096;
        public static int restartBtn = 0x7f090201;
        public static int genre_list = 0x7f0900fe;
        public static int loading_indicator = 0x7f090169;
        public static int error_text = 0x7f0900e6;
        public static int versionText = 0x7f090295;
        public static int macText = 0x7f09016c;
        public static int roomText = 0x7f090209;
        public static int ipText = 0x7f090138;
        public static int roomInput = 0x7f090208;
        public static int qrImage = 0x7f0901f9;
        public static int genre_text = 0x7f0900ff;
        public static int banner_overlay_container = 0x7f090063;
        public static int desktop_video_texture = 0x7f0900bc;
        public static int search_input = 0x7f090224;
        public static int msg = 0x7f0901a2;
        public static int webview = 0x7f09029f;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_round = 0x7f0e0001;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f150000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f11001c;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f12000b;
    }
}
