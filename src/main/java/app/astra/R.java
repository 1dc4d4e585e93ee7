package app.astra;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 2131165325;
        public static int ic_launcher_foreground = 2131165326;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131689500;
    }

    public static final class color {
        private color() {}
        public static int bg_0 = 2131034148;
        public static int bg_1 = 2131034149;
        public static int bg_2 = 2131034150;
        public static int ink_1 = 2131034212;
        public static int ink_2 = 2131034213;
        public static int ink_3 = 2131034214;
        public static int astra_1 = 2131034141;
        public static int astra_2 = 2131034142;
        public static int astra_3 = 2131034143;
        public static int line = 2131034215;
        public static int glass_bg = 2131034209;
    }

    public static final class style {
        private style() {}
        public static int Theme_Astra = 2131755544;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
    }
}
