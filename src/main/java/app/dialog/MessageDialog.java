/*
 * A message dialog built on f.d.b.b.a.a. The constructors fix the message, optional button texts,
 * whether a cancel button shows, and the two callbacks. e() inflates dialog_my and fills it from
 * those fields. h() then wires the buttons, using views that e() found, so e() must have run
 * first. Each button dismisses the dialog and then calls its listener if one is set.
 */
package app.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.telvafen.dabaoapp.R;

import app.util.StringUtils;
import app.util.SystemUiUtils;

public class MessageDialog extends f.d.b.b.a.a {

    public Context context;
    public String message;
    public TextView messageView;
    public TextView cancelButton;
    public TextView confirmButton;
    public View divider;
    public ConfirmListener confirmListener;
    public CancelListener cancelListener;
    public boolean showCancel = true;
    public String confirmText;
    public String cancelText;

    public MessageDialog(Context context,String message,ConfirmListener listener){
        super(context);
        this.context = context;
        confirmListener  = listener;
        this.message = message;
        // The form with only a confirm callback hides the cancel button and its divider.
        this.showCancel = false;
    }


    public MessageDialog(Context context,String message,ConfirmListener confirmListener,CancelListener cancelListener){
        super(context);
        this.context = context;
        this.confirmListener  = confirmListener;
        this.cancelListener = cancelListener;
        this.message = message;
        this.showCancel = true;
    }

    /**
     * The full form sets every option explicitly; either listener may be null, and a click then
     * only dismisses.
     */
    public MessageDialog(Context context, String message, String confirmText, boolean showCancel, String cancelText, ConfirmListener confirmListener, CancelListener cancelListener) {
        super(context);
        this.context = context;
        this.message = message;
        this.confirmText = confirmText;
        this.cancelText = cancelText;
        this.showCancel = showCancel;
        this.confirmListener = confirmListener;
        this.cancelListener = cancelListener;
    }

    @Override
    public View e() {
        k(0.7f);
        f.d.a.a showAnim = new f.d.a.b.a();
        showAnim.b(250L);
        i(showAnim);

        View inflate = View.inflate(context, R.layout.dialog_my, null);
        messageView = inflate.findViewById(R.id.tv_content);
        confirmButton = inflate.findViewById(R.id.tv_confirm);
        cancelButton = inflate.findViewById(R.id.tv_cancel);
        divider = inflate.findViewById(R.id.v_divider);
        // If StringUtils.isEmpty holds for the message, the layout's own text stays in place.
        if(!StringUtils.isEmpty(message)){
            messageView.setText(message);
        }
        // The button texts follow the same rule: a text that StringUtils.isEmpty judges empty
        // keeps the layout's default.
        if(!StringUtils.isEmpty(confirmText)){
            confirmButton.setText(confirmText);
        }
        if(!StringUtils.isEmpty(cancelText)){
            cancelButton.setText(cancelText);
        }
        // The divider is hidden together with the cancel button, so the confirm button stands
        // alone.
        cancelButton.setVisibility(showCancel?View.VISIBLE:View.GONE);
        divider.setVisibility(showCancel?View.VISIBLE:View.GONE);
        // Here the immersive flags go onto the window while the view is built, not in show() as in
        // ConfirmDialog.
        SystemUiUtils.applyImmersive(this);
        return inflate;
    }

    @Override
    public void h() {
        cancelButton.setOnClickListener(v -> onCancelClick(v));
        confirmButton.setOnClickListener(v -> onConfirmClick(v));
    }

    private void onCancelClick(View v) {
        // The dialog is dismissed before the callback, in the same order as in ConfirmDialog.
        dismiss();
        if(cancelListener != null){
            cancelListener.onCancel();
        }
    }

    private void onConfirmClick(View v) {
        dismiss();
        if(confirmListener != null){
            confirmListener.onConfirm();
        }
    }

    public interface ConfirmListener{
        void onConfirm();
    }

    public interface CancelListener{
        void onCancel();
    }
}
