package com.telvenia.app;

public final class R {
    private R() {}

    public static final class anim {
        public static int connection_dot_pulse = 2130771992;
        public static int glow_rotate = 2130771998;
        public static int logo_pulse = 2130772003;
        public static int signal_glow = 2130772015;
        public static int signal_ping = 2130772016;

        private anim() {}
    }

    public static final class color {
        public static int background = 2131099677;
        public static int black = 2131099682;
        public static int brand_accent = 2131099683;
        public static int brand_bg = 2131099684;
        public static int brand_border = 2131099685;
        public static int brand_ink = 2131099686;
        public static int brand_live = 2131099687;
        public static int brand_muted = 2131099688;
        public static int brand_surface = 2131099689;
        public static int purple_200 = 2131100395;
        public static int purple_500 = 2131100396;
        public static int purple_700 = 2131100397;
        public static int teal_200 = 2131100410;
        public static int teal_700 = 2131100411;
        public static int white = 2131100414;

        private color() {}
    }

    public static final class drawable {
        public static int app_background = 2131230839;
        public static int config_button_bg = 2131230850;
        public static int config_card_bg = 2131230851;
        public static int config_input_bg = 2131230852;
        public static int connection_dot_green = 2131230853;
        public static int connection_dot_orange = 2131230854;
        public static int connection_dot_red = 2131230855;
        public static int ic_launcher_background = 2131230950;
        public static int ic_launcher_foreground = 2131230951;
        public static int logo_glow_ring = 2131230960;
        public static int logo_main = 2131230961;
        public static int signal_dot = 2131231035;
        public static int splash_accent_line = 2131231036;

        private drawable() {}
    }

    public static final class id {
        public static int apiKeyEdit = 2131361873;
        public static int auroraWallView = 2131361877;
        public static int connectionStatus = 2131361919;
        public static int connectionStatusDot = 2131361920;
        public static int copyrightText = 2131361928;
        public static int glowRing = 2131362054;
        public static int imageView = 2131362074;
        public static int ipAddressText = 2131362081;
        public static int logoIcon = 2131362097;
        public static int mainTitleContainer = 2131362099;
        public static int playbackStatusText = 2131362212;
        public static int saveButton = 2131362230;
        public static int screenIdEdit = 2131362236;
        public static int serverClockText = 2131362255;
        public static int serverUrlEdit = 2131362256;
        public static int signalDot = 2131362263;
        public static int signalPing = 2131362264;
        public static int splashRevealView = 2131362277;
        public static int statusOverlay = 2131362294;
        public static int statusText = 2131362295;
        public static int trialWatermarkOverlay = 2131362349;
        public static int versionText = 2131362356;
        public static int videoPlayerView = 2131362358;
        public static int webView = 2131362368;

        private id() {}
    }

    public static final class integer {
        public static int default_screen_id = 2131427334;

        private integer() {}
    }

    public static final class layout {
        public static int activity_config = 2131558428;
        public static int activity_main = 2131558429;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_round = 2131689473;

        private mipmap() {}
    }

    public static final class raw {
        public static int startup_chime = 2131820544;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 2131886108;
        public static int default_screen_id = 2131886127;
        public static int server_url = 2131886298;

        private string() {}
    }

    public static final class style {
        public static int Theme_TelveNia = 2131952278;

        private style() {}
    }

    public static final class xml {
        public static int file_provider_paths = 2132082688;

        private xml() {}
    }
}
