/*
 * Counts how many games from a remote list are installed on the device with a lower versionCode
 * than the list gives. checkUpdates posts an empty parameter map, reads the "response" array and,
 * for each entry, passes its "vsubject" and "version_num" to isOutdated. The count goes to
 * CountCallback, and any parse or network error reports 0.
 */
package app.widget;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import app.util.HttpUtils;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VersionChecker {
    public Context context;
    public VersionChecker(Context context) {
        this.context = context;
    }

    public interface CountCallback {
        void onResult(int count);
    }

    public static boolean checkOutdated(VersionChecker checker, String packageName, int version) {
        return checker.isOutdated(packageName, version);
    }

    public final boolean isOutdated(String packageName, int version) {
        PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> installedPackages = null;
        try {
            installedPackages = packageManager.getInstalledPackages(0);
            for (int i = 0; i < installedPackages.size(); i++) {
                PackageInfo packageInfo = installedPackages.get(i);
                // A zero FLAG_SYSTEM bit keeps only user-installed apps, so system packages are
                // never counted.
                if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) {
                    // A package that is not installed, or is installed at the same or a higher
                    // version, gives false.
                    if (packageInfo.packageName.equals(packageName) && packageInfo.versionCode < version) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            Log.e("TAG", "===============获取应用包信息失败");
        }
        return false;
    }

    public void checkUpdates(final CountCallback callback) {
        HashMap<String, String> apps = new HashMap<String, String>();
        HttpUtils.post2("http://api.gamehub.example/index/mobilegame/vsersion", apps, new HttpUtils.HttpCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject obj = new JSONObject(result);
                    JSONArray response = obj.getJSONArray("response");
                    // getJSONArray throws rather than returning null when the key is missing,
                    // which leads to the catch block and 0.
                    if (response == null || response.length() == 0) {
                        callback.onResult(0);
                        return;
                    }
                    int count = 0;
                    for (int i = 0; i < response.length(); i++) {
                        JSONObject game = response.getJSONObject(i);
                        String vsubject = game.getString("vsubject");
                        // The cast drops the fraction, so 12.7 becomes version 12.
                        int version = (int)game.getDouble("version_num");
                        if (checkOutdated(VersionChecker.this, vsubject, version)) count++;
                    }
                    callback.onResult(count);
                } catch (JSONException e) {
                    callback.onResult(0);
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String result) {
                callback.onResult(0);
            }
        });
    }
}
