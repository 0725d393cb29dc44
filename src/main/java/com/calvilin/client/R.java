package com.calvilin.client;

public final class R {
    public static final class drawable {
        public static final int ic_launcher = 0x7f010000;
        public static final int ic_notification = 0x7f010001;

        public static final int web_arrow_left = 0x7f010002;
        public static final int web_bank = 0x7f010003;
        public static final int web_bell = 0x7f010004;
        public static final int web_box = 0x7f010005;
        public static final int web_cart = 0x7f010006;
        public static final int web_chart = 0x7f010007;
        public static final int web_chat = 0x7f010008;
        public static final int web_chevron = 0x7f010009;
        public static final int web_close = 0x7f01000a;
        public static final int web_dashboard = 0x7f01000b;
        public static final int web_dot = 0x7f01000c;
        public static final int web_external = 0x7f01000d;
        public static final int web_folder = 0x7f01000e;
        public static final int web_gift = 0x7f01000f;
        public static final int web_grid = 0x7f010010;
        public static final int web_home = 0x7f010011;
        public static final int web_info = 0x7f010012;
        public static final int web_menu = 0x7f010013;
        public static final int web_receipt = 0x7f010014;
        public static final int web_search = 0x7f010015;
        public static final int web_settings = 0x7f010016;
        public static final int web_shop = 0x7f010017;
        public static final int web_star = 0x7f010018;
        public static final int web_user = 0x7f010019;
        public static final int web_wallet = 0x7f01001a;
        public static final int web_wechat = 0x7f01001b;
    }

    public static final class style {
        public static final int NativeShopTheme = 0x7f020000;
    }
}
