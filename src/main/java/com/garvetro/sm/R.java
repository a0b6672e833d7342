package com.garvetro.sm;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 0x7f050021;
        public static int card_bg_color = 0x7f05002a;
        public static int colorAccent = 0x7f05002f;
        public static int colorBlack = 0x7f050030;
        public static int colorPrimary = 0x7f050031;
        public static int colorPrimaryDark = 0x7f050032;
        public static int colorTransparent = 0x7f050033;
        public static int colordevider = 0x7f050034;
        public static int gold = 0x7f050055;
        public static int grayfm = 0x7f050056;
        public static int graylight = 0x7f050057;
        public static int ic_launcher_background = 0x7f05005a;
        public static int view_divider_color_2 = 0x7f05009a;
        public static int white = 0x7f05009b;

        private color() {}
    }

    public static final class dimen {
        public static int fab_margin = 0x7f060086;

        private dimen() {}
    }

    public static final class drawable {
        public static int bg_btn_copy = 0x7f07005f;
        public static int bg_btn_home = 0x7f070060;
        public static int bg_update_btn_danger = 0x7f070061;
        public static int bg_update_btn_outline = 0x7f070062;
        public static int bg_update_btn_primary = 0x7f070063;
        public static int bg_update_dialog_card = 0x7f070064;
        public static int bg_update_dialog_header = 0x7f070065;
        public static int bg_update_icon_circle = 0x7f070066;
        public static int bg_update_progress = 0x7f070067;
        public static int bg_update_version_badge = 0x7f070068;
        public static int ic_app = 0x7f07008c;
        public static int ic_blog = 0x7f07008d;
        public static int ic_call_new = 0x7f07008e;
        public static int ic_contact_us = 0x7f07008f;
        public static int ic_cricket = 0x7f070090;
        public static int ic_facebook = 0x7f070091;
        public static int ic_fantasy = 0x7f070092;
        public static int ic_home = 0x7f070093;
        public static int ic_insta = 0x7f070094;
        public static int ic_launcher_foreground = 0x7f070095;
        public static int ic_mail = 0x7f070096;
        public static int ic_rate_us = 0x7f07009a;
        public static int ic_share = 0x7f07009b;
        public static int ic_share_dr = 0x7f07009c;
        public static int ic_solo_footbal = 0x7f07009d;
        public static int ic_sta_king = 0x7f07009e;
        public static int ic_telegram = 0x7f07009f;
        public static int ic_today_match_pred = 0x7f0700a0;
        public static int ic_toss = 0x7f0700a1;
        public static int ic_tournament = 0x7f0700a2;
        public static int ic_twitter = 0x7f0700a3;
        public static int ic_website = 0x7f0700a4;
        public static int ic_whatsapp = 0x7f0700a5;
        public static int ic_youtbe = 0x7f0700a6;
        public static int img_ambala_coverage = 0x7f0700a7;
        public static int img_support_header = 0x7f0700a8;

        private drawable() {}
    }

    public static final class font {
        public static int urban_bold = 0x7f080000;
        public static int urban_medium = 0x7f080001;
        public static int urban_regular = 0x7f080002;
        public static int urban_semibold = 0x7f080003;

        private font() {}
    }

    public static final class id {
        public static int action_settings = 0x7f090038;
        public static int btn_cancel_download = 0x7f090049;
        public static int btn_secondary = 0x7f09004a;
        public static int btn_update = 0x7f09004b;
        public static int buttons_section = 0x7f09004d;
        public static int content_section = 0x7f09005c;
        public static int image_app = 0x7f090085;
        public static int image_pic = 0x7f090086;
        public static int layout = 0x7f09008d;
        public static int progressBar = 0x7f0900ad;
        public static int progress_download = 0x7f0900af;
        public static int progress_section = 0x7f0900b1;
        public static int rel_lyt = 0x7f0900b3;
        public static int scroll_release_notes = 0x7f0900bf;
        public static int splash_root_view = 0x7f0900d7;
        public static int swipeRefreshLayout = 0x7f0900e4;
        public static int text = 0x7f0900ee;
        public static int title = 0x7f0900f8;
        public static int toolbar = 0x7f0900fb;
        public static int tvMsg = 0x7f090104;
        public static int tvTitle = 0x7f090105;
        public static int tv_download_status = 0x7f090106;
        public static int tv_progress_percent = 0x7f090107;
        public static int tv_release_notes = 0x7f090108;
        public static int tv_update_subtitle = 0x7f090109;
        public static int tv_update_title = 0x7f09010a;
        public static int tv_version_badge = 0x7f09010b;
        public static int update_dialog_root = 0x7f090110;
        public static int webview = 0x7f090114;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0c001c;
        public static int activity_splash = 0x7f0c001d;
        public static int activity_webview = 0x7f0c001f;
        public static int content_main = 0x7f0c0020;
        public static int content_webview_activity = 0x7f0c0021;
        public static int custom_notification = 0x7f0c0023;
        public static int custom_notification_small = 0x7f0c0024;
        public static int dialog_app_update = 0x7f0c0033;
        public static int dialog_logout = 0x7f0c0034;

        private layout() {}
    }

    public static final class menu {
        public static int menu_main = 0x7f0d0000;

        private menu() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_background = 0x7f0e0001;
        public static int ic_launcher_foreground = 0x7f0e0002;
        public static int ic_launcher_round = 0x7f0e0003;

        private mipmap() {}
    }

    public static final class raw {
        public static int twinkle = 0x7f0f0000;

        private raw() {}
    }

    public static final class string {
        public static int action_settings = 0x7f10001b;
        public static int app_name = 0x7f10001c;
        public static int gcm_defaultSenderId = 0x7f100036;
        public static int google_api_key = 0x7f100037;
        public static int google_app_id = 0x7f100038;
        public static int google_crash_reporting_api_key = 0x7f100039;
        public static int google_storage_bucket = 0x7f10003a;
        public static int project_id = 0x7f100042;
        public static int share_text = 0x7f100044;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f110009;
        public static int AppTheme_AppBarOverlay = 0x7f11000a;
        public static int AppTheme_NoActionBar = 0x7f11000b;
        public static int AppTheme_PopupOverlay = 0x7f11000c;
        public static int AppUpdateDialogTheme = 0x7f11000d;
        public static int tab_text = 0x7f110201;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f130000;

        private xml() {}
    }
}
