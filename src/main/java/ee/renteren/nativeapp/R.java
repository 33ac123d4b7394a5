package ee.renteren.nativeapp;

public final class R {
    private R() {}

    public static final class drawable {
        public static int brand_mark = 0x7f040001;
        public static int google_g = 0x7f040002;
        public static int nav_ads = 0x7f040009;
        public static int nav_favorites = 0x7f04000a;
        public static int nav_messages = 0x7f04000b;
        public static int nav_profile = 0x7f04000c;
        public static int renteren_wordmark = 0x7f04001a;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0c0000;
        public static int listing_photo_paths = 0x7f0c0001;

        private xml() {}
    }
}
