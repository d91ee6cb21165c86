package app.util;

import android.app.Activity;

/**
 * Android 9 以下的刘海屏设置。
 */
public class CutoutHelper {

    // Android 9 以下没有系统的刘海屏接口，窗口默认不延伸到刘海区域，
    // 与 Android 9 及以上设置的 LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER 一致，所以不做改动。
    public static void enableLegacy(Activity activity) {
    }
}
