package no.talvalio.companion;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 0x7f0f001c;
        public static int logo_cd = 0x7f0f003a;
        public static int logo_trevor = 0x7f0f003b;
        public static int status_reading = 0x7f0f00b7;
        public static int status_prefilled = 0x7f0f00b6;
        public static int status_syncing = 0x7f0f00b9;
        public static int status_sent = 0x7f0f00b8;
        public static int status_no_hc = 0x7f0f00b4;
        public static int status_denied = 0x7f0f00b1;
        public static int status_error = 0x7f0f00b2;
        public static int status_uploading = 0x7f0f00bb;
        public static int status_nothing_new = 0x7f0f00b5;
        public static int status_update_hc = 0x7f0f00ba;
        public static int status_authorized = 0x7f0f00ae;
        public static int status_idle = 0x7f0f00b3;
        public static int status_bad_url = 0x7f0f00af;
        public static int webhook_label = 0x7f0f00bf;
        public static int webhook_hint = 0x7f0f00be;
        public static int sync_now = 0x7f0f00bc;
        public static int last_sync = 0x7f0f0039;
        public static int never_synced = 0x7f0f00a0;
        public static int authorize = 0x7f0f001e;
        public static int quit = 0x7f0f00a7;
        public static int privacy = 0x7f0f00a6;
        public static int title = 0x7f0f00bd;
        public static int intro = 0x7f0f0037;

        private string() {}
    }

    public static final class id {
        public static int status = 0x7f0801ab;
        public static int progress = 0x7f080163;
        public static int lastSync = 0x7f0800e8;
        public static int syncNow = 0x7f0801b1;
        public static int saveAndAuthorize = 0x7f080172;
        public static int quit = 0x7f080166;
        public static int webhook = 0x7f0801f1;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;

        private layout() {}
    }

    public static final class drawable {
        public static int logo_coach_drepano = 0x7f070099;
        public static int logo_trevor = 0x7f07009a;

        private drawable() {}
    }

    public static final class style {
        public static int Theme_CoachDrepanoCompanion = 0x7f100221;

        private style() {}
    }

    public static final class color {
        public static int brand = 0x7f050021;
        public static int white = 0x7f050306;

        private color() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;

        private mipmap() {}
    }
}
