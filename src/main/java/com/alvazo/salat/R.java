package com.alvazo.salat;

public final class R {

    public static final class drawable {
        public static final int ic_stat = 0x7f020000;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f030000;
        public static final int ic_launcher_background = 0x7f030001;
        public static final int ic_launcher_foreground = 0x7f030002;
        public static final int ic_launcher_round = 0x7f030003;
    }

    public static final class style {
        public static final int AppTheme = 0x7f050000;
    }

    /** Bundled adhan audio, referenced via android.resource:// URIs. */
    public static final class raw {
        public static final int adhan = 0x7f040000;
        public static final int adhan1 = 0x7f040000;
        public static final int adhan2 = 0x7f040001;
        public static final int adhan3 = 0x7f040002;
        public static final int adhan4 = 0x7f040003;
        public static final int adhan5 = 0x7f040004;
        public static final int adhan6 = 0x7f040005;
    }
}
