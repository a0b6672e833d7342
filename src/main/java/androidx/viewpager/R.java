package androidx.viewpager;

public final class R {
    private R() {}

    public static final class attr {
        public static int alpha = 0x7f030027;
        public static int font = 0x7f0300e3;
        public static int fontProviderAuthority = 0x7f0300e5;
        public static int fontProviderCerts = 0x7f0300e6;
        public static int fontProviderFetchStrategy = 0x7f0300e7;
        public static int fontProviderFetchTimeout = 0x7f0300e8;
        public static int fontProviderPackage = 0x7f0300e9;
        public static int fontProviderQuery = 0x7f0300ea;
        public static int fontStyle = 0x7f0300eb;
        public static int fontVariationSettings = 0x7f0300ec;
        public static int fontWeight = 0x7f0300ed;
        public static int ttcIndex = 0x7f030224;

        private attr() {}
    }

    public static final class color {
        public static int notification_action_color_filter = 0x7f050081;
        public static int notification_icon_bg_color = 0x7f050082;
        public static int ripple_material_light = 0x7f05008d;
        public static int secondary_text_default_material_light = 0x7f05008f;

        private color() {}
    }

    public static final class dimen {
        public static int compat_button_inset_horizontal_material = 0x7f060051;
        public static int compat_button_inset_vertical_material = 0x7f060052;
        public static int compat_button_padding_horizontal_material = 0x7f060053;
        public static int compat_button_padding_vertical_material = 0x7f060054;
        public static int compat_control_corner_material = 0x7f060055;
        public static int compat_notification_large_icon_max_height = 0x7f060056;
        public static int compat_notification_large_icon_max_width = 0x7f060057;
        public static int notification_action_icon_size = 0x7f0600c4;
        public static int notification_action_text_size = 0x7f0600c5;
        public static int notification_big_circle_margin = 0x7f0600c6;
        public static int notification_content_margin_start = 0x7f0600c7;
        public static int notification_large_icon_height = 0x7f0600c8;
        public static int notification_large_icon_width = 0x7f0600c9;
        public static int notification_main_column_padding_top = 0x7f0600ca;
        public static int notification_media_narrow_margin = 0x7f0600cb;
        public static int notification_right_icon_size = 0x7f0600cc;
        public static int notification_right_side_padding_top = 0x7f0600cd;
        public static int notification_small_icon_background_padding = 0x7f0600ce;
        public static int notification_small_icon_size_as_large = 0x7f0600cf;
        public static int notification_subtext_size = 0x7f0600d0;
        public static int notification_top_pad = 0x7f0600d1;
        public static int notification_top_pad_large_text = 0x7f0600d2;

        private dimen() {}
    }

    public static final class drawable {
        public static int notification_action_background = 0x7f0700ac;
        public static int notification_bg = 0x7f0700ad;
        public static int notification_bg_low = 0x7f0700ae;
        public static int notification_bg_low_normal = 0x7f0700af;
        public static int notification_bg_low_pressed = 0x7f0700b0;
        public static int notification_bg_normal = 0x7f0700b1;
        public static int notification_bg_normal_pressed = 0x7f0700b2;
        public static int notification_icon_background = 0x7f0700b3;
        public static int notification_template_icon_bg = 0x7f0700b4;
        public static int notification_template_icon_low_bg = 0x7f0700b5;
        public static int notification_tile_bg = 0x7f0700b6;
        public static int notify_panel_notification_icon_bg = 0x7f0700b7;

        private drawable() {}
    }

    public static final class id {
        public static int action_container = 0x7f09002f;
        public static int action_divider = 0x7f090031;
        public static int action_image = 0x7f090032;
        public static int action_text = 0x7f090039;
        public static int actions = 0x7f09003a;
        public static int async = 0x7f090042;
        public static int blocking = 0x7f090046;
        public static int chronometer = 0x7f090055;
        public static int forever = 0x7f090079;
        public static int icon = 0x7f090080;
        public static int icon_group = 0x7f090081;
        public static int info = 0x7f090087;
        public static int italic = 0x7f090089;
        public static int line1 = 0x7f090090;
        public static int line3 = 0x7f090091;
        public static int normal = 0x7f09009f;
        public static int notification_background = 0x7f0900a0;
        public static int notification_main_column = 0x7f0900a1;
        public static int notification_main_column_container = 0x7f0900a2;
        public static int right_icon = 0x7f0900b5;
        public static int right_side = 0x7f0900b6;
        public static int tag_transition_group = 0x7f0900eb;
        public static int tag_unhandled_key_event_manager = 0x7f0900ec;
        public static int tag_unhandled_key_listeners = 0x7f0900ed;
        public static int text = 0x7f0900ee;
        public static int text2 = 0x7f0900ef;
        public static int time = 0x7f0900f7;
        public static int title = 0x7f0900f8;

        private id() {}
    }

    public static final class integer {
        public static int status_bar_notification_info_maxnum = 0x7f0a000f;

        private integer() {}
    }

    public static final class layout {
        public static int notification_action = 0x7f0c0037;
        public static int notification_action_tombstone = 0x7f0c0038;
        public static int notification_template_custom_big = 0x7f0c003f;
        public static int notification_template_icon_group = 0x7f0c0040;
        public static int notification_template_part_chronometer = 0x7f0c0044;
        public static int notification_template_part_time = 0x7f0c0045;

        private layout() {}
    }

    public static final class string {
        public static int status_bar_notification_info_overflow = 0x7f100045;

        private string() {}
    }

    public static final class style {
        public static int TextAppearance_Compat_Notification = 0x7f11011d;
        public static int TextAppearance_Compat_Notification_Info = 0x7f11011e;
        public static int TextAppearance_Compat_Notification_Line2 = 0x7f110120;
        public static int TextAppearance_Compat_Notification_Time = 0x7f110123;
        public static int TextAppearance_Compat_Notification_Title = 0x7f110125;
        public static int Widget_Compat_NotificationActionContainer = 0x7f1101d0;
        public static int Widget_Compat_NotificationActionText = 0x7f1101d1;

        private style() {}
    }

    public static final class styleable {
        public static int ColorStateListItem_alpha = 0x00000002;
        public static int ColorStateListItem_android_alpha = 0x00000001;
        public static int ColorStateListItem_android_color = 0x00000000;
        public static int FontFamilyFont_android_font = 0x00000000;
        public static int FontFamilyFont_android_fontStyle = 0x00000002;
        public static int FontFamilyFont_android_fontVariationSettings = 0x00000004;
        public static int FontFamilyFont_android_fontWeight = 0x00000001;
        public static int FontFamilyFont_android_ttcIndex = 0x00000003;
        public static int FontFamilyFont_font = 0x00000005;
        public static int FontFamilyFont_fontStyle = 0x00000006;
        public static int FontFamilyFont_fontVariationSettings = 0x00000007;
        public static int FontFamilyFont_fontWeight = 0x00000008;
        public static int FontFamilyFont_ttcIndex = 0x00000009;
        public static int FontFamily_fontProviderAuthority = 0x00000000;
        public static int FontFamily_fontProviderCerts = 0x00000001;
        public static int FontFamily_fontProviderFetchStrategy = 0x00000002;
        public static int FontFamily_fontProviderFetchTimeout = 0x00000003;
        public static int FontFamily_fontProviderPackage = 0x00000004;
        public static int FontFamily_fontProviderQuery = 0x00000005;
        public static int GradientColorItem_android_color = 0x00000000;
        public static int GradientColorItem_android_offset = 0x00000001;
        public static int GradientColor_android_centerColor = 0x00000007;
        public static int GradientColor_android_centerX = 0x00000003;
        public static int GradientColor_android_centerY = 0x00000004;
        public static int GradientColor_android_endColor = 0x00000001;
        public static int GradientColor_android_endX = 0x0000000a;
        public static int GradientColor_android_endY = 0x0000000b;
        public static int GradientColor_android_gradientRadius = 0x00000005;
        public static int GradientColor_android_startColor = 0x00000000;
        public static int GradientColor_android_startX = 0x00000008;
        public static int GradientColor_android_startY = 0x00000009;
        public static int GradientColor_android_tileMode = 0x00000006;
        public static int GradientColor_android_type = 0x00000002;
        public static int[] ColorStateListItem = {
            0x010101a5, 0x0101031f, 0x7f030027
        };
        public static int[] FontFamily = {
            0x7f0300e5, 0x7f0300e6, 0x7f0300e7, 0x7f0300e8,
            0x7f0300e9, 0x7f0300ea
        };
        public static int[] FontFamilyFont = {
            0x01010532, 0x01010533, 0x0101053f, 0x0101056f,
            0x01010570, 0x7f0300e3, 0x7f0300eb, 0x7f0300ec,
            0x7f0300ed, 0x7f030224
        };
        public static int[] GradientColor = {
            0x0101019d, 0x0101019e, 0x010101a1, 0x010101a2,
            0x010101a3, 0x010101a4, 0x01010201, 0x0101020b,
            0x01010510, 0x01010511, 0x01010512, 0x01010513
        };
        public static int[] GradientColorItem = {
            0x010101a5, 0x01010514
        };

        private styleable() {}
    }
}
