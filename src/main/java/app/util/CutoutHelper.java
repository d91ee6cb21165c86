package app.util;

import android.app.Activity;

/**
 * Android 9 以下的刘海屏设置。
 */
public class CutoutHelper {

    // Android 9 以下没有系统的刘海屏接口，所以不做改动。
    public static void enableLegacy(Activity activity) {
    }
}
