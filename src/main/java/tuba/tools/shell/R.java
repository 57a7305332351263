package tuba.tools.shell;

public final class R {

    public static final class drawable {
        public static final int ic_launcher=0x7f020074;
    }
    public static final class raw {
        public static final int busybox_arm=0x7f070000;
        public static final int busybox_x86=0x7f070001;
    }
    public static final class string {
        public static final int app_name=0x7f080027;
        public static final int hello=0x7f08008f;
    }

}
