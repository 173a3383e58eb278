package app.ixverix.fudwgzw95qz4eut6nvt88;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_foreground = 2131165278;
        public static int ic_notification = 2131165279;
        public static int boit_logo = 2131165263;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f110000;
    }

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 2131034165;
        public static int window_bg = 2131034204;
    }

    public static final class style {
        private style() {}

        public static int Theme_RorkApp = 2131689742;
    }

    public static final class font {
        private font() {}

        public static int manrope = 2131230720;
    }
}
