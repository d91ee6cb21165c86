/*
 * Keeps the message, button texts and listener from the constructor and applies them in onCreate,
 * once the layout exists. Each button dismisses the dialog, then calls its matching Listener
 * method.
 */
package com.telvafen.dabaoapp.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.telvafen.dabaoapp.R;

import app.util.StringUtils;

/**
 * 权限说明框：说明为何申请权限，只能通过确认或关闭按钮关闭。
 */
public class PermissionsDialog extends AlertDialog {

    public String message;
    public String confirmText;
    public String closeText;
    /**
     * Must be non-null, because both click handlers call it without a check.
     */
    public Listener listener;

    /**
     * @param type        权限类型
     * @param message     说明文字
     * @param confirmText 确认按钮文字
     * @param closeText   关闭按钮文字
     */
    public PermissionsDialog(Context context, int type, String message, String confirmText, String closeText, Listener listener) {
        super(context, R.style.base_dialog_style);
        this.message = message;
        this.confirmText = confirmText;
        this.closeText = closeText;
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_permissions);
        // Both are needed: this one blocks taps outside the dialog, and setCancelable(false)
        // blocks the Back key.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        ((TextView) findViewById(R.id.tv_content)).setText(message);
        // The button ids must exist in dialog_permissions; otherwise the setText calls below fail.
        TextView confirmView = findViewById(R.id.tv_confirm);
        TextView closeView = findViewById(R.id.tv_close);
        // Empty confirm or close text keeps the text from the layout.
        if (!StringUtils.isEmpty(confirmText)) {
            confirmView.setText(confirmText);
        }
        if (!StringUtils.isEmpty(closeText)) {
            closeView.setText(closeText);
        }
        confirmView.setOnClickListener(v -> {
            // Dismissing first means the dialog is already gone when listener code runs, for
            // example if it finishes the activity.
            dismiss();
            listener.onConfirm();
        });
        // Same order as confirm: dismiss, then onClose.
        closeView.setOnClickListener(v -> {
            dismiss();
            listener.onClose();
        });
    }

    public interface Listener {
        void onConfirm();

        void onClose();
    }
}
