package com.torletra.maqamat;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int colorAccent = 2131034155;
        public static int colorPrimary = 2131034156;
        public static int colorPrimaryDark = 2131034157;
        public static int ic_launcher_background = 2131034168;
    }

    public static final class drawable {
        private drawable() {}

        public static int adhan_bg_asr = 2131165263;
        public static int adhan_bg_dhuhr = 2131165264;
        public static int adhan_bg_fajr = 2131165265;
        public static int adhan_bg_isha = 2131165266;
        public static int adhan_bg_maghrib = 2131165267;
        public static int adhan_bg_sunrise = 2131165268;
        public static int adhan_btn_gold = 2131165269;
        public static int adhan_btn_line = 2131165270;
        public static int adhan_square = 2131165271;
        public static int ic_launcher_background = 2131165288;
        public static int ic_stat_noor = 2131165289;
        public static int pin_bg_0 = 2131165305;
        public static int pin_bg_1 = 2131165306;
        public static int pin_bg_2 = 2131165307;
        public static int pin_bg_3 = 2131165308;
        public static int pin_bg_4 = 2131165309;
        public static int pin_btn = 2131165310;
        public static int pin_cell_off = 2131165311;
        public static int pin_cell_on = 2131165312;
        public static int pin_lattice = 2131165313;
        public static int pin_progress = 2131165314;
        public static int player_adhkar_evening = 2131165315;
        public static int player_adhkar_morning = 2131165316;
        public static int player_listen = 2131165317;
        public static int player_salawat = 2131165318;
        public static int splash = 2131165319;
        public static int widget_bg = 2131165323;
        public static int widget_next = 2131165324;
        public static int widget_ring = 2131165325;
    }

    public static final class id {
        private id() {}

        public static int adhan_escape = 2131230779;
        public static int adhan_film = 2131230780;
        public static int adhan_hijri = 2131230781;
        public static int adhan_later = 2131230782;
        public static int adhan_muezzin = 2131230783;
        public static int adhan_picture = 2131230784;
        public static int adhan_root = 2131230785;
        public static int adhan_star_a = 2131230786;
        public static int adhan_star_b = 2131230787;
        public static int adhan_stop = 2131230788;
        public static int adhan_time = 2131230789;
        public static int adhan_title = 2131230790;
        public static int pin_at = 2131230853;
        public static int pin_bar = 2131230854;
        public static int pin_cell0 = 2131230855;
        public static int pin_cell1 = 2131230856;
        public static int pin_cell2 = 2131230857;
        public static int pin_cell3 = 2131230858;
        public static int pin_cell4 = 2131230859;
        public static int pin_count = 2131230860;
        public static int pin_hijri = 2131230861;
        public static int pin_n0 = 2131230862;
        public static int pin_n1 = 2131230863;
        public static int pin_n2 = 2131230864;
        public static int pin_n3 = 2131230865;
        public static int pin_n4 = 2131230866;
        public static int pin_name = 2131230867;
        public static int pin_open = 2131230868;
        public static int pin_root = 2131230869;
        public static int pin_stop = 2131230870;
        public static int pin_t0 = 2131230871;
        public static int pin_t1 = 2131230872;
        public static int pin_t2 = 2131230873;
        public static int pin_t3 = 2131230874;
        public static int pin_t4 = 2131230875;
        public static int widget_city = 2131230950;
        public static int widget_count = 2131230951;
        public static int widget_countdown = 2131230952;
        public static int widget_date = 2131230953;
        public static int widget_dhikr = 2131230954;
        public static int widget_line = 2131230955;
        public static int widget_next_name = 2131230956;
        public static int widget_p0 = 2131230957;
        public static int widget_p1 = 2131230958;
        public static int widget_p2 = 2131230959;
        public static int widget_p3 = 2131230960;
        public static int widget_p4 = 2131230961;
        public static int widget_p5 = 2131230962;
        public static int widget_root = 2131230963;
    }

    public static final class layout {
        private layout() {}

        public static int activity_adhan = 2131427356;
        public static int activity_main = 2131427357;
        public static int pin_collapsed = 2131427369;
        public static int pin_expanded = 2131427370;
        public static int pin_head = 2131427371;
        public static int widget_prayer = 2131427377;
        public static int widget_sebha = 2131427378;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_monochrome = 2131492866;
        public static int ic_launcher_round = 2131492867;
    }

    public static final class raw {
        private raw() {}

        public static int adhan1 = 2131558400;
        public static int adhan2 = 2131558401;
        public static int adhan3 = 2131558402;
        public static int adhan4 = 2131558403;
        public static int film_asr = 2131558404;
        public static int film_dhuhr = 2131558405;
        public static int film_fajr = 2131558406;
        public static int film_isha = 2131558407;
        public static int film_maghrib = 2131558408;
        public static int silent = 2131558409;
        public static int theme_1 = 2131558410;
        public static int theme_2 = 2131558411;
        public static int theme_3 = 2131558412;
    }

    public static final class string {
        private string() {}

        public static int adhan_escape = 2131623963;
        public static int adhan_escape_hold = 2131623964;
        public static int adhan_later = 2131623965;
        public static int adhan_stop = 2131623966;
        public static int app_name = 2131623968;
        public static int custom_url_scheme = 2131623976;
        public static int package_name = 2131623978;
        public static int title_activity_main = 2131623981;
        public static int widget_prayer_about = 2131623982;
        public static int widget_prayer_name = 2131623983;
        public static int widget_sebha_about = 2131623984;
        public static int widget_sebha_name = 2131623985;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131689477;
        public static int AppTheme_NoActionBar = 2131689478;
        public static int AppTheme_NoActionBarLaunch = 2131689479;
    }

    public static final class xml {
        private xml() {}

        public static int config = 2131820544;
        public static int file_paths = 2131820545;
        public static int widget_prayer_info = 2131820547;
        public static int widget_sebha_info = 2131820548;
    }
}
