package com.talvetor.download;

public final class R
{
    private R() {}

    public static final class string
    {
        public final static int app_name = 2131689511;

        public final static int download_notification_title = 2131689536;

        public final static int download_notification_summary = 2131689535;

        private string() {}
    }

    public static final class drawable
    {
        public final static int notify_download = 2131230866;

        private drawable() {}
    }
}
