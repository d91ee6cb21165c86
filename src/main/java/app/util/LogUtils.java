/*
 * Logging wrappers over android.util.Log under one shared tag. Each method checks isEnabled()
 * first, and since that returns false, nothing is logged.
 */
package app.util;

import android.util.Log;

public class LogUtils {

    public static boolean isEnabled() {
        return false;
    }

    /**
     * The tag is public and mutable, so changing it affects every later message.
     */
    public static String tag = "SYJDebug";

    public static void logException(Throwable e) {
        if (isEnabled()) {
            Log.e(tag, "", e);
        }
    }

    public static void logError(String message) {
        if (isEnabled()) {
            Log.e(tag, message);
        }
    }

    public static void logErrorWith(String message, Throwable e) {
        if (isEnabled()) {
            Log.e(tag, message, e);
        }
    }

    public static void debug(String message) {
        if (isEnabled()) {
            Log.d(tag, message);
        }
    }
}
