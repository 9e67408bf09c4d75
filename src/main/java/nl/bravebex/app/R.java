package nl.bravebex.app;

public final class R {

    private R() {}

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_background = 0x7f070060;
        public static int ic_launcher_foreground = 0x7f070061;
        public static int ic_stat_alarm = 0x7f070062;
        public static int splash = 0x7f070072;
        public static int widget_background = 0x7f070076;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher_round = 0x7f0c0002;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f0e001c;
        public static int custom_url_scheme = 0x7f0e0024;
        public static int package_name = 0x7f0e0026;
        public static int title_activity_main = 0x7f0e0029;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 0x7f0f0005;
        public static int AppTheme_NoActionBar = 0x7f0f0006;
        public static int AppTheme_NoActionBarLaunch = 0x7f0f0007;
    }

    public static final class xml {
        private xml() {
        }

        public static int config = 0x7f110000;
        public static int file_paths = 0x7f110001;
        public static int p2000_widget_info = 0x7f110002;
    }

    public static final class id {
        private id() {
        }

        public static int widget_container = 0x7f0800c0;
        public static int widget_location = 0x7f0800c1;
        public static int widget_message = 0x7f0800c2;
        public static int widget_priority = 0x7f0800c3;
        public static int widget_service = 0x7f0800c4;
        public static int widget_time = 0x7f0800c5;
        public static int widget_title = 0x7f0800c6;
    }

    public static final class color {
        private color() {
        }

        public static int ic_launcher_background = 0x7f050038;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 0x7f0b001c;
        public static int p2000_widget_layout = 0x7f0b0029;
    }

    public static final class raw {
        private raw() {
        }

        public static int p2000_alarm = 0x7f0d0000;
        public static int p2000_chirp = 0x7f0d0001;
        public static int p2000_motorola = 0x7f0d0002;
        public static int p2000_pager = 0x7f0d0003;
        public static int p2000_pager_audio = 0x7f0d0004;
        public static int p2000_siren = 0x7f0d0005;
        public static int p2000_siren_audio = 0x7f0d0006;
    }
}
