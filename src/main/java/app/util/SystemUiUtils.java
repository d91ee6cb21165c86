/*
 * Hides the status and navigation bars for activities and dialogs, detects a soft navigation bar,
 * and lets an activity draw into the display cutout. Both applyImmersive overloads set bar-hiding
 * flags on the window's decor view and pick the flag set by API level. When hasNavigationBar
 * reports a soft bar, they also install a listener. That listener writes a fixed hide flag back
 * each time the system UI visibility changes.
 */
package app.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Method;

public class SystemUiUtils {

    /**
     * 判断手机当前是否有虚拟导航栏
     */
    public static boolean hasNavigationBar(Context context) {
        // The framework's config_showNavigationBar resource gives the first answer. If the
        // resource is absent, the answer is false.
        boolean hasNav = false;
        Resources res = context.getResources();
        // getIdentifier returns 0 when no such resource exists, hence the > 0 check.
        int resourceId = res.getIdentifier("config_showNavigationBar", "bool", "android");
        if (resourceId > 0) {
            hasNav = res.getBoolean(resourceId);
        }
        try {
            @SuppressLint("PrivateApi")
            Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method m = systemPropertiesClass.getMethod("get", String.class);
            // The qemu.hw.mainkeys property overrides the resource when it is set. "1" gives false
            // and "0" gives true. Any other value, or a failure in the reflection, leaves the
            // resource's answer in place.
            String navBarOverride = (String) m.invoke(systemPropertiesClass, "qemu.hw.mainkeys");
            if ("1".equals(navBarOverride)) {
                hasNav = false;
            } else if ("0".equals(navBarOverride)) {
                hasNav = true;
            }
        } catch (Exception e) {

        }
        return hasNav;
    }

    public static void applyImmersive(Activity activity) {
        // Below API 19 immersive flags don't exist, so the bars are only hidden.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            //4.4以下版本

            activity.getWindow().getDecorView().
                    setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);

        } else {
            //4.4以上版本

            activity.getWindow().getDecorView().
                    setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide nav bar
                            View.SYSTEM_UI_FLAG_FULLSCREEN | // hide status bar
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        }

        //当nav bar隐藏后，再次出现时，通知处理
        if(hasNavigationBar(activity)){
            // A view holds only one visibility listener, so this replaces any listener set earlier
            // on the decor view.
            Window w = activity.getWindow();
            w.getDecorView().setOnSystemUiVisibilityChangeListener(
                    new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            // The flag is chosen by the same API check as the branch above. Here
                            // it is written as fixed numbers rather than as the named constants.
                            final int HIDE_FLAG_OLD = 1799;
                            final int HIDE_FLAG_NEW = 5894;
                            final int hideFlag =
                                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ?
                                            HIDE_FLAG_NEW : HIDE_FLAG_OLD;
                            w.getDecorView().setSystemUiVisibility(hideFlag);
                        }
                    }
            );
        }
    }

    /**
     * dialog的隐藏虚拟导航栏
     *
     * @param dialog
     */
    public static void applyImmersive(Dialog dialog) {
        // Same steps as the Activity overload, applied to the dialog's window. The navigation-bar
        // check uses the dialog's own context.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            //4.4以下版本

            dialog.getWindow().getDecorView().
                    setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);

        } else {
            //4.4以上版本

            dialog.getWindow().getDecorView().
                    setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide nav bar
                            View.SYSTEM_UI_FLAG_FULLSCREEN | // hide status bar
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        }

        //当nav bar隐藏后，再次出现时，通知处理
        if(hasNavigationBar(dialog.getContext())){
            Window w = dialog.getWindow();
            w.getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    final int HIDE_FLAG_OLD = 1799;
                    final int HIDE_FLAG_NEW = 5894;
                    final int hideFlag =
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ?
                                    HIDE_FLAG_NEW : HIDE_FLAG_OLD;
                    w.getDecorView().setSystemUiVisibility(hideFlag);
                }
            });
        }
    }




    /**
     * Lets the activity's content extend into the cutout on the short screen edges. From API 28 it
     * sets layoutInDisplayCutoutMode; below that it hands off to CutoutHelper.enableLegacy.
     */
    public static void enableCutoutMode(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) { //(Android 9)
            Window window = activity.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            //LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES： 允许window扩展到屏幕短边的刘海区域
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            // The changed attributes take effect only once they are set back on the window.
            window.setAttributes(lp);
        } else {
            CutoutHelper.enableLegacy(activity);
        }
    }
}
