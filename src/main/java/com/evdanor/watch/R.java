package com.evdanor.watch;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_watch = 2131165277;
        private drawable() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 2131755008;
        private xml() {}
    }
}
