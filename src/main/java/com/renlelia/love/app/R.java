package com.renlelia.love.app;

public final class R {
    public static final class color {
        public static int black = 2131034145;
        public static int colorPrimary = 2131034160;
        public static int light_gray = 2131034209;
        public static int purple_200 = 2131034875;
        public static int purple_500 = 2131034876;
        public static int purple_700 = 2131034877;
        public static int shift_active_background = 2131034884;
        public static int shift_icon_active = 2131034885;
        public static int shift_icon_default = 2131034886;
        public static int teal_200 = 2131034893;
        public static int teal_700 = 2131034894;
        public static int white = 2131034899;

        private color() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
        public static int input_method = 2131886082;
        public static int network_security_config = 2131886083;

        private xml() {
        }
    }

    private R() {
    }

    public static final class style {
        public static int AppSplash = 2131755019;
        public static int Base_Theme_LuckyIME = 2131755098;
        public static int LaunchTheme = 2131755305;
        public static int SplashTheme = 2131755419;
        public static int Theme_ChatExample = 2131755567;
        public static int Theme_LuckyIME = 2131755574;

        private style() {
        }
    }

    public static final class drawable {
        public static int alipay_icon = 2131165304;
        public static int boy_avatar = 2131165307;
        public static int circular_clip = 2131165316;
        public static int crown_icon = 2131165317;
        public static int girl_avatar = 2131165324;
        public static int group = 2131165325;
        public static int guide_bg = 2131165326;
        public static int guide_step1 = 2131165327;
        public static int guide_step2 = 2131165328;
        public static int hand = 2131165329;
        public static int ic_baseline_wechat_24 = 2131165280;
        public static int ic_backspace = 2131165331;
        public static int ic_launcher_background = 2131165341;
        public static int ic_launcher_foreground = 2131165342;
        public static int ic_mobile = 2131165346;
        public static int ic_shift = 2131165352;
        public static int ic_shift_active = 2131165353;
        public static int kb_icon = 2131165355;
        public static int key_background = 2131165356;
        public static int key_preview_bg = 2131165357;
        public static int loading_icon = 2131165358;
        public static int logo = 2131165359;
        public static int pay_head1 = 2131165432;
        public static int pink_gift = 2131165433;
        public static int pop = 2131165434;
        public static int recharge_icon = 2131165435;
        public static int role_icon = 2131165436;
        public static int rounded_corner_image = 2131165437;
        public static int rounded_corner_inset = 2131165438;
        public static int selected_bg = 2131165439;
        public static int send = 2131165388;
        public static int splash_bg = 2131165440;
        public static int splash_screen = 2131165441;
        public static int tag_icon = 2131165444;
        public static int wechat = 2131165448;
        public static int wechat_pay_icon = 2131165449;

        private drawable() {
        }
    }

    public static final class dimen {
        public static int key_height = 2131099805;
        public static int key_text_size = 2131099806;

        private dimen() {
        }
    }

    public static final class string {
        public static int app_name = 2131689500;
        public static int enable_ime = 2131689524;
        public static int input_method = 2131689534;
        public static int set_luckyime = 2131689710;
        public static int set_luckyime_as_current_input_method = 2131689711;

        private string() {
        }
    }

    public static final class id {
        public static int floating_logo_image = 2131230932;

        private id() {
        }
    }

    public static final class layout {
        public static int floating_logo = 2131427373;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int icon = 2131558400;
        public static int splash_bg = 2131558401;

        private mipmap() {
        }
    }
}
