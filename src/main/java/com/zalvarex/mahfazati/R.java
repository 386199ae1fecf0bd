package com.zalvarex.mahfazati;

/** Resource identifiers. */
public final class R {
    private R() { }
    public static final class drawable {
        public static int ic_stat = 0x7f040006;
        public static int splash_background = 0x7f040014;
        public static int splash_logo = 0x7f040015;
        public static int widget_bg = 0x7f040016;
        public static int widget_bg_orange = 0x7f040017;
        public static int widget_bg_red = 0x7f040018;
        private drawable() { }
    }
    public static final class color {
        public static int brand = 0x7f020002;
        public static int ink = 0x7f020005;
        private color() { }
    }
    public static final class layout {
        public static int widget = 0x7f070009;
        private layout() { }
    }
    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
        private mipmap() { }
    }
    public static final class raw {
        public static int sms_bridge = 0x7f090000;
        private raw() { }
    }
    public static final class id {
        public static int w_amount = 0x7f05004b;
        public static int w_bar    = 0x7f05004c;
        public static int w_root   = 0x7f05004d;
        public static int w_sub    = 0x7f05004e;
        public static int w_title  = 0x7f05004f;
        private id() { }
    }
    public static final class string {
        public static int app_name = 0x7f0a0000;
        public static int share_label = 0x7f0a0008;
        public static int widget_desc = 0x7f0a000a;
        private string() { }
    }
    public static final class style {
        public static int Theme_Mahfazati = 0x7f0b0005;
        private style() { }
    }
    public static final class xml {
        public static int backup_rules = 0x7f0d0000;
        public static int data_rules = 0x7f0d0001;
        public static int file_paths = 0x7f0d0002;
        public static int widget_info = 0x7f0d0003;
        private xml() { }
    }
}
