// Stand-in for the animation base class of a dialog library, under its obfuscated name:
// b(long) sets the duration; c(view) plays it on a view.
package f.d.a;

import android.view.View;

public abstract class a {
    protected long duration = 500L;

    public a b(long duration) {
        this.duration = duration;
        return this;
    }

    public abstract void c(View view);
}
