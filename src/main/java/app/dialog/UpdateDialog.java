/*
 * An update prompt built on f.d.b.b.a.a. It shows an optional version label and scrollable release
 * notes, and can hide its close button for a forced update. Pressing update calls onUpdate,
 * switches the button to a downloading state and unhooks it. showRetry makes the button clickable
 * again by running h() once more. The listener is called with no null check, so one must be
 * passed.
 */
package app.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvafen.dabaoapp.R;

import app.util.SystemUiUtils;

public class UpdateDialog extends f.d.b.b.a.a {

    public Context context;
    public String version;
    public String content;
    public boolean forceUpdate;
    public TextView versionView;
    public TextView contentView;
    public ProgressBar progressBar;
    public RelativeLayout updateLayout;
    public TextView updateButton;
    public ImageView cancelButton;
    public UpdateListener listener;

    public UpdateDialog(Context context, String version, String content, boolean forceUpdate, UpdateListener listener) {
        super(context);
        this.context = context;
        this.version = version;
        this.content = content;
        this.forceUpdate = forceUpdate;
        this.listener = listener;
        // Back and outside touches cannot close the dialog. The close button, when shown, is the
        // user's only way out.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    @Override
    public View e() {
        k(0.7f);
        f.d.a.a showAnim = new f.d.a.b.a();
        showAnim.b(250L);
        i(showAnim);

        View inflate = View.inflate(context, R.layout.dialog_update, null);
        versionView = inflate.findViewById(R.id.tv_version);
        contentView = inflate.findViewById(R.id.tv_content);
        updateLayout = inflate.findViewById(R.id.btn_update);
        updateButton = inflate.findViewById(R.id.tv_update);
        progressBar = inflate.findViewById(R.id.progress);
        cancelButton = inflate.findViewById(R.id.btn_cancel);
        if(!TextUtils.isEmpty(version)){
            versionView.setVisibility(View.VISIBLE);
            // Example: version "2.3" is shown as V2.3. A null or empty version hides the label
            // instead.
            versionView.setText("V"+version);
        }else{
            versionView.setVisibility(View.GONE);
        }
        contentView.setText(content);
        // Lets notes that are longer than the TextView's height scroll inside it.
        contentView.setMovementMethod(ScrollingMovementMethod.getInstance());
        if(forceUpdate){
            // Only the close button depends on forceUpdate here.
            cancelButton.setVisibility(View.GONE);
        }
        SystemUiUtils.applyImmersive(this);
        return inflate;
    }

    @Override
    public void h() {
        updateLayout.setOnClickListener(v -> onUpdateClick(v));
        cancelButton.setOnClickListener(v -> onCancelClick(v));
    }

    private void onUpdateClick(View v) {
        listener.onUpdate();
        updateButton.setText("正在下载中");
        progressBar.setVisibility(View.VISIBLE);
        // Removing the listener stops repeated taps from calling onUpdate again during a download.
        // showRetry reattaches it.
        updateLayout.setOnClickListener(null);
    }

    private void onCancelClick(View v) {
        // Here the callback runs before dismissal, the reverse of the order used in the other
        // dialogs.
        listener.onCancel();
        dismiss();
    }

    /**
     * Running h() again reattaches the update handler that onUpdateClick removed. The close button
     * just gets a fresh handler.
     */
    public void showRetry(){
        updateButton.setText("重新下载");
        progressBar.setVisibility(View.INVISIBLE);
        h();
    }

    public interface UpdateListener{
        void onUpdate();
        void onCancel();
    }
}
