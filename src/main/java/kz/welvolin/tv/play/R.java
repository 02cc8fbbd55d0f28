package kz.welvolin.tv.play;

public final class R {
    private R() {}

    public static final class drawable {
        public static int archive_folder_play = 2131034112;
        public static int calendar_plus = 2131034113;
        public static int camera = 2131034114;
        public static int home_globe_news = 2131034196;
        public static int home_hero_studio = 2131034197;
        public static int home_logo_brand = 2131034198;
        public static int info = 2131034199;
        public static int live_red_dot = 2131034200;
        public static int live_tv = 2131034201;
        public static int play = 2131034214;
        public static int settings = 2131034215;
        public static int tile_archive_bg = 2131034216;
        public static int tile_schedule_bg = 2131034217;
        public static int tile_settings_bg = 2131034218;
        public static int tile_shots_bg = 2131034219;
        public static int tv_banner = 2131034220;
        public static int tv_card = 2131034221;
        public static int volume = 2131034222;
        public static int wifi = 2131034223;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131361792;

        private mipmap() {}
    }

    public static final class raw {
        public static int intro = 2131492864;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 2131558400;
        public static int stream_url = 2131558454;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131623936;

        private style() {}
    }
}
