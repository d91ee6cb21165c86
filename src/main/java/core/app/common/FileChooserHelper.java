/*
 * Connects WebView file-input requests to the system picker. Each entry point stores the page's
 * callback and starts an activity for result with one request code. The host activity must pass
 * its results to handleActivityResult, which delivers the chosen URIs and clears the stored
 * callback. The newer path stores a Uri[] callback, and the older paths share one single-Uri
 * callback.
 */
package core.app.common;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * 网页文件选择：打开系统文件选择器，把选中的文件交回网页
 */
public class FileChooserHelper {

    /**
     * Any result with this code is treated as a file-chooser result, so the host must not use it
     * for other requests.
     */
    private static final int REQUEST_CODE_FILE_CHOOSER = 10000;

    /**
     * Used to start the picker and receive its result.
     */
    private Activity activity;
    private ValueCallback<Uri> uploadMessage;
    private ValueCallback<Uri[]> uploadMessages;

    public FileChooserHelper(Activity activity, WebView webView) {
        this.activity = activity;
    }

    // Android 5.0 及以上
    public boolean showFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                   WebChromeClient.FileChooserParams fileChooserParams) {
        uploadMessages = filePathCallback;
        // The intent comes from the page's own accept types. Returning true tells WebView that the
        // callback will be answered.
        activity.startActivityForResult(fileChooserParams.createIntent(), REQUEST_CODE_FILE_CHOOSER);
        return true;
    }

    // Android 3.0 以下
    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
        openChooser(uploadMsg, "");
    }

    // Android 3.0 - 4.0
    @SuppressWarnings("unchecked")
    public void openFileChooserAccept(ValueCallback uploadMsg, String acceptType) {
        openChooser(uploadMsg, acceptType);
    }

    // Android 4.1 - 4.4
    public void openFileChooserCapture(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        openChooser(uploadMsg, acceptType);
    }

    /**
     * All three older entry points end here, so they share uploadMessage.
     */
    private void openChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
        uploadMessage = uploadMsg;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(TextUtils.isEmpty(acceptType) ? "*/*" : acceptType);
        activity.startActivityForResult(Intent.createChooser(intent, "选择文件"), REQUEST_CODE_FILE_CHOOSER);
    }

    /**
     * @return 是文件选择的结果时返回 true
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != REQUEST_CODE_FILE_CHOOSER) {
            return false;
        }
        // Stays null on cancel or empty data. Null is still passed to the callback, so the page's
        // request is answered.
        Uri[] results = null;
        if (resultCode == Activity.RESULT_OK && intent != null) {
            ClipData clipData = intent.getClipData();
            // A multi-select comes back as ClipData and a single pick as getData. For example,
            // three picked files give a three-item array.
            if (clipData != null) {
                results = new Uri[clipData.getItemCount()];
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    results[i] = clipData.getItemAt(i).getUri();
                }
            } else if (intent.getData() != null) {
                results = new Uri[]{intent.getData()};
            }
        }
        // The Uri[] callback is served first. Each callback is nulled after use, so a repeated
        // result is not delivered twice.
        if (uploadMessages != null) {
            uploadMessages.onReceiveValue(results);
            uploadMessages = null;
        } else if (uploadMessage != null) {
            // Gets only the first chosen URI.
            uploadMessage.onReceiveValue(results == null ? null : results[0]);
            uploadMessage = null;
        }
        // True for this request code even when no callback was waiting.
        return true;
    }
}
