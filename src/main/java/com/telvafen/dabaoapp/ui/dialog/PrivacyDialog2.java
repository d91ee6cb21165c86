/*
 * Shows the privacy prompt with three actions. One opens an app.dialog.PrivacyDialog with the
 * policy; agree and cancel each dismiss this dialog, then call the callback.
 */
package com.telvafen.dabaoapp.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;

import com.telvafen.dabaoapp.R;

import app.dialog.PrivacyDialog;

/**
 * 首次启动的隐私政策确认框，只能通过同意或不同意关闭。
 */
public class PrivacyDialog2 extends AlertDialog {

    /**
     * Kept to build the nested PrivacyDialog.
     */
    public Context context;
    public int type;
    /**
     * Must be non-null, because the agree and cancel handlers call it without a check.
     */
    public PrivacyCallback callback;

    public PrivacyDialog2(Context context, int type, PrivacyCallback callback) {
        super(context, R.style.base_dialog_style);
        this.context = context;
        this.type = type;
        this.callback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_privacy2);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        // 隐私政策地址由设置 privacy.url 提供
        findViewById(R.id.tv_privacy).setOnClickListener(v ->
                new PrivacyDialog(context, "隐私政策", System.getProperty("privacy.url", "")).show());
        // Every tap on the privacy link builds a new dialog, so repeated taps stack dialogs.
        findViewById(R.id.tv_agree).setOnClickListener(v -> {
            dismiss();
            // Dismiss comes first, so the callback runs with this dialog already closed.
            callback.onAgree();
        });
        findViewById(R.id.tv_cancel).setOnClickListener(v -> {
            dismiss();
            callback.onCancel();
        });
    }

    public interface PrivacyCallback {
        void onAgree();

        void onCancel();
    }
}
