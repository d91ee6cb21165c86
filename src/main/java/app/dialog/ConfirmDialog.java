/*
 * Shows a modal dialog with confirm and cancel buttons, using the dialog_my layout. The
 * constructor stores the context and the confirm callback, and onCreate binds the two buttons.
 * Each click dismisses the dialog and then calls its listener if one is set. Back and outside
 * touches are switched off, so the user closes it only through the buttons. show() then applies
 * the immersive flags.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.telvafen.dabaoapp.R;

import app.util.SystemUiUtils;

public class ConfirmDialog extends AlertDialog {

    public Context context;
    public TextView cancelButton;
    public TextView confirmButton;
    /**
     * The constructor never sets cancelListener. Assign it directly; if it stays unset, a cancel
     * click only dismisses.
     */
    public ConfirmListener confirmListener;
    public CancelListener cancelListener;

    public ConfirmDialog(@NonNull Context context, ConfirmListener listener) {
        super(context, R.style.base_dialog_style);
        this.context = context;
        confirmListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_my);

        WindowManager.LayoutParams p = getWindow().getAttributes();  //获取对话框当前的参数值
        // Example: a 1080-pixel-wide screen gives a width of 756 pixels, with the fraction cut by
        // the cast.
        p.width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.7f);    //宽度设置为屏幕的0.7
        p.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        confirmButton = findViewById(R.id.tv_confirm);
        cancelButton = findViewById(R.id.tv_cancel);
        confirmButton.setOnClickListener(v -> onConfirmClick(v));
        cancelButton.setOnClickListener(v -> onCancelClick(v));
    }

    private void onConfirmClick(View v) {
        // The dialog is dismissed before the callback, so it is already closing even if the
        // listener throws.
        dismiss();
        if(confirmListener != null){
            confirmListener.onConfirm();
        }
    }

    private void onCancelClick(View v) {
        dismiss();
        if(cancelListener != null){
            cancelListener.onCancel();
        }
    }

    @Override
    public void show() {
        // The flags are applied after super.show(), so they land on the window that show() has
        // just displayed.
        super.show();
        SystemUiUtils.applyImmersive(this);
    }

    public interface ConfirmListener {
        void onConfirm();
    }

    public interface CancelListener {
        void onCancel();
    }

}
