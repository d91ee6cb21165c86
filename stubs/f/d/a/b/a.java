// Stand-in for the one concrete show animation of a dialog library, under its obfuscated name:
// the view fades in while growing from 90% to full size.
package f.d.a.b;

import android.view.View;

public class a extends f.d.a.a {
    @Override
    public void c(View view) {
        view.setAlpha(0f);
        view.setScaleX(0.9f);
        view.setScaleY(0.9f);
        view.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(duration).start();
    }
}
