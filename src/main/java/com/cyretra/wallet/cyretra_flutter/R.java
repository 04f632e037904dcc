package com.cyretra.wallet.cyretra_flutter;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 2131099719;

        private color() {}
    }

    public static final class drawable {
        public static int ic_stat_cyretra = 2131230836;
        public static int ic_stat_promx = 2131230837;
        public static int launch_background = 2131230838;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_monochrome = 2131558402;

        private mipmap() {}
    }

    public static final class style {
        public static int LaunchTheme = 2131689634;
        public static int NormalTheme = 2131689635;

        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 2131820544;

        private xml() {}
    }
}
