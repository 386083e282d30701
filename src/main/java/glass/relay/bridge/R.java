package glass.relay.bridge;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static int relay_channel_name = 0x7f1109ae;
        public static int relay_channel_description = 0x7f1109ad;
        public static int relay_service_description = 0x7f1109b2;
        public static int relay_action_consent_yes = 0x7f1109aa;
        public static int relay_action_consent_no = 0x7f1109a9;
        public static int relay_action_stop_listening = 0x7f1109ac;
        public static int relay_action_stop = 0x7f1109ab;
        public static int relay_title_listening = 0x7f1109b6;
        public static int relay_title_connecting = 0x7f1109b4;
        public static int relay_title_connected = 0x7f1109b3;
        public static int relay_title_reconnecting = 0x7f1109b7;
        public static int relay_title_recording = 0x7f1109b8;
        public static int relay_title_idle = 0x7f1109b5;
        public static int relay_detail_default = 0x7f1109af;
        public static int relay_detail_not_worn = 0x7f1109b0;
        public static int relay_detail_recording_offline = 0x7f1109b1;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_relay_capture = 0x7f080099;
    }
}
