package com.talrilin.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int background = 2131034141;
        public static int cream = 2131034156;
        public static int gold = 2131034165;
    }

    public static final class drawable {
        private drawable() {}

        public static int station_art = 2131165290;
        public static int station_art_tejano = 2131165291;
    }

    public static final class id {
        private id() {}

        public static int historyList = 2131230808;
        public static int playButton = 2131230833;
        public static int shareButton = 2131230854;
        public static int stationArt = 2131230865;
        public static int statusText = 2131230866;
        public static int tabPlayer = 2131230870;
        public static int tabSettings = 2131230871;
        public static int tabStations = 2131230872;
        public static int trackArtist = 2131230896;
        public static int trackTitle = 2131230897;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131558428;
        public static int last_played = 2131558436;
        public static int now_playing = 2131558437;
        public static int open_live365 = 2131558438;
        public static int pause = 2131558439;
        public static int paused = 2131558440;
        public static int play = 2131558441;
        public static int player = 2131558442;
        public static int settings = 2131558444;
        public static int share = 2131558445;
        public static int station_name = 2131558446;
        public static int stations = 2131558447;
        public static int tagline = 2131558449;
        public static int tap_to_play = 2131558450;
        public static int visit_website = 2131558451;
    }

    public static final class style {
        private style() {}

        public static int Theme_MustangDallas = 2131624202;
    }
}
