package org.galvivo.generated.foundation;

public final class R {
    private R() { }

    public static final class mipmap {
        private mipmap() { }

        public static final int ic_stat_notify = 2131427332;
    }
}
