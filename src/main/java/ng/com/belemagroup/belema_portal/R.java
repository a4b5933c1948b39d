package ng.com.belemagroup.belema_portal;

public final class R {
    private R() {
    }

    public static final class color {
        public static int portal_background = 2130968597;
        public static int portal_red = 2130968598;

        private color() {
        }
    }

    public static final class drawable {
        public static int launch_background = 2131099675;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131361792;

        private mipmap() {
        }
    }

    public static final class style {
        public static int LaunchTheme = 2131558400;
        public static int NormalTheme = 2131558401;

        private style() {
        }
    }
}
