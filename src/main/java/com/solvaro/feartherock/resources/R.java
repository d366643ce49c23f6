package com.solvaro.feartherock.resources;

public final class R {
    private R() {}

    public static final class xml {
        private xml() {}

        public static final int network_security_config = 0x7f0d0000;
    }

    public static final class string {
        private string() {}

        public static final int app_name = 0x7f0a0000;
        public static final int localNotification_channelName = 0x7f0a003d;
        public static final int localNotification_ticker = 0x7f0a003e;
        public static final int localNotification_title = 0x7f0a003f;
    }

    public static final class drawable {
        private drawable() {}

        public static final int small_icon = 0x7f05003f;
    }
}
