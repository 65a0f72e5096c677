package app.camerascanner;

public final class R {
    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f020004;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_chat_small = 0x7f040006;
        public static int ic_drawer_map = 0x7f040007;
        public static int ic_drawer_mark = 0x7f040008;
        public static int ic_drawer_projects = 0x7f040009;
        public static int ic_drawer_scanner = 0x7f04000a;
        public static int ic_drawer_settings = 0x7f04000b;
        public static int ic_drawer_tools = 0x7f04000c;
        public static int ic_info_small = 0x7f04000d;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_foreground = 0x7f080001;
        public static int ic_launcher_round = 0x7f080002;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f090001;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_CameraScanner = 0x7f0a000a;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 0x7f0c0000;

        private xml() {
        }
    }
}
