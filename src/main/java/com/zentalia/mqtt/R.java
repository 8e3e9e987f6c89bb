package com.zentalia.mqtt;

public final class R
{
    public static final class string
    {
        public static final int app_name = 2131492908;
        private string() {}
    }

    public static final class layout
    {
        public static final int mqtt_layout = 2131296290;
        public static final int unique_layout = 2131296313;
        private layout() {}
    }

    public static final class id
    {

        public static final int button = 2131165231;
        public static final int et_unique = 2131165259;
        public static final int text = 2131165377;
        private id() {}
    }
}
