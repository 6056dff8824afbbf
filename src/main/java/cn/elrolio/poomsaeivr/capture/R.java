package cn.elrolio.poomsaeivr.capture;

public final class R {
    private R() {
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f010000;

        private mipmap() {
        }
    }

    public static final class style {
        public static final int AppTheme = 0x7f020000;

        private style() {
        }
    }
}
