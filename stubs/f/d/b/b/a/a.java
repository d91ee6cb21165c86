// Stand-in for the dialog base class of a dialog library, under its obfuscated name: a Dialog
// whose subclass builds the content view in e() and binds its listeners in h(), both before it
// shows; k(float) sets its width as a share of the screen width, i(anim) the animation played
// on the content view when it shows.
package f.d.b.b.a;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

public abstract class a extends Dialog {
    private float widthScale = 1f;
    private f.d.a.a showAnim;
    private View content;

    public a(Context context) {
        super(context);
    }

    public abstract View e();

    public abstract void h();

    public void k(float widthScale) {
        this.widthScale = widthScale;
    }

    public void i(f.d.a.a showAnim) {
        this.showAnim = showAnim;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        content = e();
        setContentView(content);
        h();
        int width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * widthScale);
        getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (showAnim != null) {
            showAnim.c(content);
        }
    }
}
