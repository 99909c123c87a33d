package ink.itwo.common.util;

import android.util.Log;

/**
 * 日志: writes to the Android log.
 */
public class ILog {
    private static final String TAG = "ILog";

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }
}
