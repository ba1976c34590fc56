package com.calrazo.screenoncall.free;

public final class R {

    public static final class bool {
        public static final int ga_autoActivityTracking = 2131034112;
        public static final int ga_debug = 2131034113;
        public static final int ga_reportUncaughtExceptions = 2131034114;
    }

    public static final class xml {
        public static final int prefs = 2130968576;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131296256;
        public static final int AppTheme = 2131296257;
    }

    public static final class string {
        public static final int action_settings = 2131230720;
        public static final int app_name = 2131230721;
        public static final int ga_trackingId = 2131230722;
        public static final int local_service_label = 2131230723;
        public static final int str_screen_is_on_disabled = 2131230724;
        public static final int str_screen_is_on_enabled = 2131230725;
        public static final int title_activity_main1 = 2131230726;
    }

    public static final class layout {
        public static final int activity_main1 = 2130903040;
        public static final int amazon_ad_pref = 2130903041;
        public static final int head = 2130903042;
    }

    public static final class integer {
        public static final int ga_dispatchPeriod = 2131165184;
    }

    public static final class id {
        public static final int _change_timeout = 2131361792;
        public static final int _pref_content = 2131361793;
        public static final int _img = 2131361794;
    }

    public static final class drawable {
        public static final int button_green_shadow_96 = 2130837504;
        public static final int button_red_shadow_96 = 2130837505;
        public static final int ic_flare_black_36dp = 2130837506;
        public static final int ic_flare_green_36dp = 2130837507;
        public static final int ic_flare_red_36dp = 2130837508;
        public static final int ic_launcher = 2130837509;
        public static final int round_button = 2130837510;
        public static final int round_shaded_red = 2130837511;
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131099648;
        public static final int activity_vertical_margin = 2131099649;
    }

    public static final class attr {
    }
}
