/*
 * Downloads an APK through the system DownloadManager and starts the package installer once the
 * download finishes. downloadApk enqueues a request carrying the caller's title and a fixed
 * description, then registers the static downloadReceiver the first time, guarded by the static
 * registered flag. isDownloading looks for an existing task with the same title and description:
 * it shows a toast for a running task, opens the downloads screen for a paused one, or installs a
 * finished file that still exists. Results are posted to EventBus under one tag, with 0 after an
 * install starts and -1 on failure.
 */
package app.update;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;

import app.util.ToastUtils;

import java.io.File;
import java.net.URLDecoder;

import org.simple.eventbus.EventBus;

public class ApkUpdater {

    /**
     * Set after the first registerReceiver call so that later downloads do not register
     * downloadReceiver again; this class never resets it.
     */
    public static boolean registered = false;

    /**
     * One receiver serves every download: it reads the finished id from the broadcast and queries
     * it, instead of matching it against the id returned by enqueue.
     */
    public static BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                // Defaults to -1 when the broadcast carries no id extra.
                long downloadApkId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

                // if download successful, install apk
                DownloadManager.Query query = null;
                query = new DownloadManager.Query();
                query.setFilterById(downloadApkId);
                Cursor c = dm.query(query);
                // With a null cursor or no row for that id, nothing is installed and no event is
                // posted.
                if (c != null && c.moveToFirst()) {
                    int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    int reason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));
                    // Only the SUCCESSFUL and FAILED cases act; paused, pending and running rows
                    // fall through to break without posting anything.
                    switch (status) {
                        case DownloadManager.STATUS_PAUSED:
                            case DownloadManager.STATUS_PENDING:
                                case DownloadManager.STATUS_RUNNING:
                                    // do nothing
                                    break;
                        case DownloadManager.STATUS_SUCCESSFUL:
                            String local_uri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                            String local_filename = null;

                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) { // use for android 7.0 or later
                                if (local_uri != null) {
                                    local_filename = Uri.parse(local_uri).getPath();
                                }
                            } else { // android 7.0前
                                local_filename = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                            }

                            installApk(context, local_filename);

                            // Success and failure share this tag, so listeners tell them apart by
                            // the value: 0 here and -1 for a failure.
                            EventBus.getDefault().post(0, "event_type_wx_login");
                            break;
                        case DownloadManager.STATUS_FAILED:
                            // download failed, notify listeners
                            EventBus.getDefault().post(-1, "event_type_wx_login");
                            break;
                    }
                }
                // Runs after the switch, so the cursor is also closed when it has no row.
                if (c != null) c.close();
            } else if (action.equals(DownloadManager.ACTION_NOTIFICATION_CLICKED)) {
                // notification clicks are ignored
            }
        }
    };

    /**
     * Returns true when a matching task already exists and has been handled, which tells the
     * caller not to enqueue another one. A task matches only if its title equals the argument and
     * its description is the literal that downloadApk sets.
     */
    public static boolean isDownloading(Context context, String title) {
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

        DownloadManager.Query query = new DownloadManager.Query();
        //过滤下载中、暂停和已完成的数据
        query.setFilterByStatus(DownloadManager.STATUS_RUNNING |
                DownloadManager.STATUS_PAUSED |
                DownloadManager.STATUS_SUCCESSFUL);
        // The OR of the status flags returns rows in any of the three states; pending and failed
        // tasks are left out, so they never block a new download.
        Cursor cur = dm.query(query);

        //通过下载时设置的Title和Description进行过滤
        int status_column_index = cur.getColumnIndex(DownloadManager.COLUMN_STATUS);
        int title_column_index = cur.getColumnIndex(DownloadManager.COLUMN_TITLE);
        int desc_column_index = cur.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION);
        while (cur.moveToNext()) {
            String cur_title = cur.getString(title_column_index);
            String cur_desc = cur.getString(desc_column_index);
            if (cur_title.equals(title) && cur_desc.equals("乐玩盒下载")) {
                int status = cur.getInt(status_column_index);
                // A running task only shows a toast; a paused one also opens the system downloads
                // list so the user can resume it.
                if (status == DownloadManager.STATUS_RUNNING) {
                    ToastUtils.show(context,title + " 已有相同任务，可下拉通知栏查看");
                    cur.close();
                    return true;
                } else if (status == DownloadManager.STATUS_PAUSED) {
                    ToastUtils.show(context,title + "已有相同任务");
                    context.startActivity(new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS));
                    cur.close();
                    return true;
                } else if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    String local_uri = cur.getString(cur.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    // A finished task counts only while its file is still on disk; otherwise the
                    // loop goes on and may end with false, which allows a fresh download.
                    if (local_uri != null && local_uri.length() != 0 && fileExists(local_uri)) {
                        String local_filename = null;

                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) { // use for android 7.0 or later
                            local_filename = Uri.parse(local_uri).getPath();
                        } else { // android 7.0前
                            local_filename = cur.getString(cur.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                        }

                        // install cached apk
                        installApk(context, local_filename);

                        ToastUtils.show(context,title + "已有相同任务");
                        cur.close();
                        return true;
                    }
                }
            }
        }
        cur.close();

        // No row matched the title, description and status checks.
        return false;
    }

    /**
     * Requires API 9 or later, returning silently before that; an empty URL or one the request
     * rejects shows a toast and posts -1 through notifyFailure.
     */
    public static void downloadApk(Context context, String url, String title) {
        // only for API level 9 or later
        if (!isDownloadSupported()) {
            return;
        }

        if (url == null || url.isEmpty()) {
            ToastUtils.show(context, "下载地址异常！");
            notifyFailure();
            return;
        }

        url = url.trim(); // strim url

        // prefix the scheme if it is missing
        if(!url.startsWith("http")) url = "http://" + url;

        Log.d("UpdateAppUtils", "downloadApk: 下载地址返回的数据  --  " + url);

        DownloadManager.Request request = null;
        try {
            // Uri.parse and the Request constructor can throw for a URI DownloadManager will not
            // accept; the exception is turned into a toast and a -1 event.
            request = new DownloadManager.Request(Uri.parse(url));
        } catch (Exception ex) {
            ToastUtils.show(context, "下载异常！");
            notifyFailure();
            ex.printStackTrace();
            return;
        }
        //设置通知栏标题
        request.setTitle(title);
        // isDownloading compares against this exact description, so the two literals must stay the
        // same.
        request.setDescription("乐玩盒下载");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {//11以上才能使用该方法
            request.allowScanningByMediaScanner();//设置可以被扫描到
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);//通知可见，完成后仍显示
        }
        // 设置下载的路径:公共下载目录
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, title + System.currentTimeMillis()/1000 + ".apk");

        //获取DownloadManager
        DownloadManager dm = (DownloadManager) context.getApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE);
        //将下载请求加入下载队列
        long id = dm.enqueue(request);

        // 注册广播接收者，监听下载状态
        if (!registered) {
            // The filter covers only ACTION_DOWNLOAD_COMPLETE, so the receiver's
            // notification-clicked branch is never reached through this registration.
            IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            context.registerReceiver(downloadReceiver, filter);
            registered = true;
        }
    }

    public static void notifyFailure() {
        EventBus.getDefault().post(-1, "event_type_wx_login");
    }

    public static boolean fileExists(String url) {
        boolean exists = false;
        String file_url = null;
        try {
            file_url = url.replace("file:///", "");
            file_url = java.net.URLDecoder.decode(file_url, "UTF-8");

            File file = new File(file_url);
            exists = file.exists();
        } catch (Exception e) {}
        return exists;
    }

    /**
     * Builds the authority as the package name plus ".provider"; FileProvider.getUriForFile
     * accepts it only if a provider is registered under that name. A lookup failure is rethrown as
     * IllegalArgumentException.
     */
    public static String getFileProviderAuthority(Context context) {
        try {
            ApplicationInfo meta = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (meta != null) {
                return meta.packageName + ".provider";
            } else {
                throw new IllegalArgumentException(" get application info = null, has no meta data! ");
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalArgumentException(" get application info error! ", e);
        }
    }

    /**
     * DownloadManager was added in API 9, which is Gingerbread.
     */
    public static boolean isDownloadSupported() {
        // ensure can use for API level 9 or later
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD;
    }

    public static void installApk(Context context, String apkPath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri data = null;


        //判断版本大于等于7.0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // 通过FileProvider创建一个content类型的Uri
            data = FileProvider.getUriForFile(context, getFileProviderAuthority(context), new File(apkPath));
            // Lets the installer read the content URI without holding a storage permission of its
            // own.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // 给目标文件临时赋予读权限
        } else {
            data = Uri.fromFile(new File(apkPath));
        }

        // The APK MIME type makes the system send this view intent to the package installer.
        intent.setDataAndType(data, "application/vnd.android.package-archive");
        context.startActivity(intent);
    }
}
