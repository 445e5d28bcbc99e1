package com.cyrano.billing;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon_96x96=0x7f020000;
    }
    public static final class string {
        public static final int DOWNLOAD_PENDING=0x7f030026;
        public static final int ERROR_CANNOT_RESUME=0x7f030022;
        public static final int ERROR_DEVICE_SD_CARD_NOT_FOUND=0x7f030021;
        public static final int ERROR_FILE_ALREADY_EXISTS=0x7f030023;
        public static final int ERROR_FILE_ERROR=0x7f03001c;
        public static final int ERROR_HTTP_DATA_ERROR=0x7f03001e;
        public static final int ERROR_INSUFFICIENT_SPACE=0x7f030020;
        public static final int ERROR_MALFORMED_URI=0x7f030024;
        public static final int ERROR_NO_WIFI=0x7f03000c;
        public static final int ERROR_PREFIX=0x7f03000e;
        public static final int ERROR_TOO_MANY_REDIRECTS=0x7f03001f;
        public static final int ERROR_UNHANDLED_HTTP_CODE=0x7f03001d;
        public static final int ERROR_UNKNOWN=0x7f03001b;
        public static final int ERROR_USER_CANCEL=0x7f03000d;
        public static final int EXIT_PROMPT=0x7f03000f;
        public static final int EXIT_PROMPT_NO=0x7f030011;
        public static final int EXIT_PROMPT_YES=0x7f030010;
        public static final int INSTALLER_COPYING=0x7f030008;
        public static final int INSTALLER_DOWNLOADING=0x7f030005;
        public static final int INSTALLER_INSTALLING=0x7f030006;
        public static final int INSTALLER_NEGATIVE=0x7f03000b;
        public static final int INSTALLER_PENDING=0x7f030009;
        public static final int INSTALLER_POSITIVE=0x7f03000a;
        public static final int INSTALLER_RESTARTING=0x7f030007;
        public static final int LOADING=0x7f030012;
        public static final int PAUSED_QUEUED_FOR_WIFI=0x7f030019;
        public static final int PAUSED_UNKNOWN=0x7f03001a;
        public static final int PAUSED_WAITING_FOR_NETWORK=0x7f030018;
        public static final int PAUSED_WAITING_TO_RETRY=0x7f030017;
        public static final int UNRECOGNIZED_ERROR_CODE=0x7f030025;
        public static final int app_name=0x7f030001;
        public static final int flurry_key=0x7f030002;
        public static final int hello=0x7f030000;
        public static final int installer_copying=0x7f030016;
        public static final int installer_downloading=0x7f030013;
        public static final int installer_installing=0x7f030014;
        public static final int installer_restarting=0x7f030015;
        public static final int tapjoy_app_id=0x7f030003;
        public static final int tapjoy_key=0x7f030004;
    }
}
