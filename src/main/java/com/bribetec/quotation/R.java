package com.bribetec.quotation;

public final class R {
    private R() {}
    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
    }
    public static final class id {
        private id() {}
        public static int toolbar = 2131230902;
        public static int btn_login = 2131230792;
        public static int btn_import = 2131230791;
        public static int btn_export_word = 2131230788;
        public static int btn_export_image = 2131230787;
        public static int btn_view = 2131230796;
        public static int btn_floor = 2131230790;
        public static int btn_feedback = 2131230789;
        public static int btn_settings = 2131230794;
        public static int btn_price_settings = 2131230793;
        public static int btn_size_formula = 2131230795;
        public static int btn_auto_price = 2131230785;
        public static int btn_clear = 2131230786;
        public static int recycler_view = 2131230849;
        public static int indicator = 2131230824;
        public static int root_layout = 2131230852;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 2131165271;
        public static int ic_launcher_foreground = 2131165272;
        public static int ic_new_background = 2131165273;
        public static int ic_new_foreground = 2131165274;
    }
}
