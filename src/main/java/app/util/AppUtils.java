/*
 * Static helpers that answer questions about this app or another package through the package
 * manager and resources.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;

import com.telvafen.dabaoapp.app.MyApplication;

public class AppUtils {

    /**
     * Relies on MyApplication.instance, which is set at the start of MyApplication.onCreate.
     */
    public static String getPackageName() {
        return MyApplication.getInstance().getPackageName();
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context, context.getPackageName());
        // When this app's own package info cannot be read, the result is "" here and 0 in
        // getVersionCode.
        return info == null ? "" : info.versionName;
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context, context.getPackageName());
        return info == null ? 0 : info.versionCode;
    }

    /**
     * A package counts as installed exactly when the package manager finds it by name.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        return getPackageInfo(context, packageName) != null;
    }

    // 用系统浏览器打开链接
    public static void openBrowser(Context context, String url) {
        // Hands the URL to whatever activity handles ACTION_VIEW for it. If none can,
        // startActivity throws ActivityNotFoundException.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static boolean isLandscape(Context context) {
        // Portrait and undefined orientations both return false.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    private static PackageInfo getPackageInfo(Context context, String packageName) {
        try {
            // Flags 0 asks for basic package info only. NameNotFoundException is turned into null,
            // which the public methods map to their defaults.
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
