/* Part of the ActiveAndroid stand-in (see com/activeandroid/ActiveAndroid.java): its logger, over android.util.Log. */
package com.activeandroid.util;

public final class Log {

    private Log() {
    }

    public static int e(String tag, String msg) {
        return android.util.Log.e(tag, msg);
    }

    public static int i(String tag, String msg) {
        return android.util.Log.i(tag, msg);
    }
}
