package com.dallanix.shwordrest;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int coral = 0x7f020004;
        public static int cream = 0x7f020005;
        public static int ic_launcher_background = 0x7f020006;
        public static int ink = 0x7f020007;
    }

    public static final class id {
        private id() {}

        public static int root = 0x7f05003a;
        public static int webview = 0x7f050050;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f070000;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_foreground = 0x7f080001;
        public static int ic_launcher_round = 0x7f080002;
    }

    public static final class raw {
        private raw() {}

        public static int coin = 0x7f090000;
        public static int ok = 0x7f090001;
        public static int tap = 0x7f090002;
        public static int upgrade = 0x7f090003;
        public static int wrong = 0x7f090004;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0a0001;
    }

    public static final class style {
        private style() {}

        public static int Theme_SHWordRest = 0x7f0b0005;
    }
}
