package com.privavio.app.appupdate;

public final class R {
    public static final class string {
        public static final int app_update_later = 0x7f070015;
        public static final int app_update_new_version = 0x7f070016;
        public static final int app_update_ok = 0x7f070017;
        public static final int app_update_start = 0x7f070018;
        public static final int app_update_title = 0x7f070019;
    }
}
