package com.lanletra;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int background = 0x7f06001e;
        public static int colorAccent = 0x7f060038;
        public static int notification_action_accept = 0x7f060319;
        public static int notification_action_decline = 0x7f06031b;
        public static int primary_dark = 0x7f06031e;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_answer = 0x7f08010b;
        public static int ic_avatar_default = 0x7f08010e;
        public static int ic_decline = 0x7f080117;
        public static int ic_launcher_background = 0x7f08011c;
        public static int ic_launcher_foreground = 0x7f08011d;
        public static int splash_screen_background = 0x7f0801d4;
    }

    public static final class id {
        private id() {}

        public static int ivAcceptCall = 0x7f0a0148;
        public static int ivAvatar = 0x7f0a0149;
        public static int ivDeclineCall = 0x7f0a014a;
        public static int lnAcceptCall = 0x7f0a0159;
        public static int lnDeclineCall = 0x7f0a015a;
        public static int reactNativeFragment = 0x7f0a01d7;
        public static int tvAccept = 0x7f0a0269;
        public static int tvDecline = 0x7f0a026a;
        public static int tvInfo = 0x7f0a026b;
        public static int tvName = 0x7f0a026c;
    }

    public static final class layout {
        private layout() {}

        public static int activity_call_incoming = 0x7f0d001c;
        public static int custom_ingcoming_call_rn = 0x7f0d0024;
    }

    public static final class string {
        private string() {}

        public static int accept = 0x7f13001b;
        public static int decline = 0x7f130069;
    }
}
