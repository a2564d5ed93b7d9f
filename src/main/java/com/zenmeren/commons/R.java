package com.zenmeren.commons;

/**
 * This class contains all commons resources
 */
public final class R {
    public static final class anim {
        public static final int animation_none = 0x7f040008;
        public static final int grow_from_center = 0x7f040009;
        public static final int news_animation = 0x7f04000a;
        public static final int scale_from_bottom_left = 0x7f04000b;
        public static final int shrink_from_center = 0x7f04000c;
        public static final int slide_from_bottom = 0x7f04000d;
        public static final int slide_from_left = 0x7f04000e;
        public static final int slide_from_right = 0x7f04000f;
        public static final int slide_from_top = 0x7f040010;
    }

    public static final class drawable {
        public static final int agenda_daily_event = 0x7f020037;
        public static final int banner_close = 0x7f020038;
        public static final int bottom_bar = 0x7f02003f;
        public static final int bottom_bar_highlight = 0x7f020040;
        public static final int button_blue = 0x7f020041;
        public static final int scrollbar_horizontal_thumb = 0x7f0200a2;
        public static final int scrollbar_horizontal_track = 0x7f0200a3;
        public static final int tabbar_arrow_left = 0x7f0200a6;
        public static final int tabbar_arrow_right = 0x7f0200a7;
    }

    public static final class id {
        public static final int banner_layout_close = 0x7f0d008b;
        public static final int banner_layout_image = 0x7f0d008a;
        public static final int bottomBar = 0x7f0d00ef;
        public static final int bottomMenu = 0x7f0d00f0;
        public static final int cancel = 0x7f0d0089;
        public static final int contentViewLayout = 0x7f0d00ee;
        public static final int message = 0x7f0d0086;
        public static final int nav_arrow_left = 0x7f0d00f1;
        public static final int nav_arrow_right = 0x7f0d00f2;
        public static final int rate = 0x7f0d0087;
        public static final int rateLater = 0x7f0d0088;
        public static final int scrolltab_parent = 0x7f0d00ed;
    }

    public static final class layout {
        public static final int appirater = 0x7f03001f;
        public static final int banner_layout = 0x7f030020;
        public static final int scrollable_tab_host = 0x7f030040;
    }

    public static final class string {
        public static final int app_title = 0x7f09002a;
        public static final int days_before_reminding = 0x7f09002d;
        public static final int days_until_prompt = 0x7f09002b;
        public static final int error = 0x7f09002f;
        public static final int info = 0x7f090030;
        public static final int launches_until_prompt = 0x7f09002c;
        public static final int market_url = 0x7f090029;
        public static final int mi_ubicacion_url_google = 0x7f090033;
        public static final int obteniendo_posicion_actual = 0x7f090032;
        public static final int ok = 0x7f090031;
        public static final int rate_button = 0x7f090036;
        public static final int rate_message = 0x7f090034;
        public static final int rate_message_title = 0x7f090035;
        public static final int rate_no_button = 0x7f090037;
        public static final int rate_remind_later = 0x7f090038;
        public static final int synchronization_periodic_ok = 0x7f09003a;
        public static final int synchronization_periodic_title = 0x7f090039;
        public static final int test_mode = 0x7f09002e;
    }
}
