package com.valteto.mos;

public final class R {
    public static final class anim {
        public static final int slide_in = 0x7f040000;
        public static final int slide_out = 0x7f040001;
    }
    public static final class attr {
    }
    public static final class dimen {
        public static final int activity_horizontal_margin = 0x7f060000;
        public static final int activity_vertical_margin = 0x7f060001;
    }
    public static final class drawable {
        public static final int ic_action_next_item = 0x7f020000;
        public static final int ic_action_previous_item = 0x7f020001;
        public static final int ic_action_remove = 0x7f020002;
        public static final int ic_action_search = 0x7f020003;
        public static final int ic_launcher = 0x7f020004;
        public static final int icon = 0x7f020005;
        public static final int icon_sit = 0x7f020006;
        public static final int icon_uat = 0x7f020007;
        public static final int screen = 0x7f020008;
        public static final int splash = 0x7f020009;
    }
    public static final class id {
        public static final int action_settings = 0x7f0a0006;
        public static final int dialogButtonOK = 0x7f0a0003;
        public static final int image = 0x7f0a0001;
        public static final int imageView1 = 0x7f0a0000;
        public static final int menu_settings = 0x7f0a0005;
        public static final int text = 0x7f0a0002;
        public static final int webview = 0x7f0a0004;
    }
    public static final class layout {
        public static final int activity_main = 0x7f030000;
        public static final int activity_splash = 0x7f030001;
        public static final int custom = 0x7f030002;
        public static final int horizonbluewebview = 0x7f030003;
        public static final int webview_layout = 0x7f030004;
    }
    public static final class menu {
        public static final int activity_main = 0x7f090000;
        public static final int splash = 0x7f090001;
    }
    public static final class string {
        public static final int action_settings = 0x7f070003;
        public static final int app_name = 0x7f070000;
        public static final int direct_update_version = 0x7f070004;
        public static final int menu_settings = 0x7f070001;
        public static final int title_activity_splash = 0x7f070002;
    }
    public static final class style {
        public static final int AppBaseTheme = 0x7f080000;
        public static final int AppTheme = 0x7f080001;
    }
    public static final class xml {
        public static final int config = 0x7f050000;
    }
}
