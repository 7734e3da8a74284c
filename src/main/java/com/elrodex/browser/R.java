package com.elrodex.browser;

public final class R {
    public static final class string {
        public static final int app_name = 0x7f020001;
        public static final int address = 0x7f020000;
        public static final int back = 0x7f020002;
        public static final int forward = 0x7f020003;
        public static final int reload = 0x7f020006;
        public static final int stop = 0x7f020007;
        public static final int open_mac = 0x7f020004;
        public static final int open_mac_failed = 0x7f020005;
    }

    public static final class mipmap {
        public static final int browser_icon = 0x7f010000;
        public static final int browser_icon_bg = 0x7f010001;
        public static final int browser_icon_fg = 0x7f010002;
    }
}
