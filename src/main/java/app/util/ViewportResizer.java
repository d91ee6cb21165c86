/*
 * Resizes an activity's first content child to follow the visible window height. If that height
 * falls more than a quarter below the root height, the child is shrunk to fit; otherwise it gets
 * the full root height. attach() creates an instance that the layout listener keeps alive, and
 * resize() acts only when the visible height changed.
 */
package app.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

// 键盘弹出时调整内容高度，挤开底部输入框
public class ViewportResizer {

    public View content;
    public int lastVisibleHeight;
    public FrameLayout.LayoutParams contentParams;

    public static void attach(Activity act) {
        new ViewportResizer(act);
    }

    public ViewportResizer(Activity act) {
        FrameLayout frame = act.findViewById(android.R.id.content);
        content = frame.getChildAt(0);
        content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                resize();
            }
        });
        contentParams = (FrameLayout.LayoutParams) content.getLayoutParams();
    }

    public final int getVisibleHeight() {
        Rect r = new Rect();
        content.getWindowVisibleDisplayFrame(r);
        return r.bottom - r.top;
    }

    public final void resize() {
        int visibleHeight = getVisibleHeight();
        if (visibleHeight != lastVisibleHeight) {
            int rootViewHeight = content.getRootView().getHeight();
            int heightDifference = rootViewHeight - visibleHeight;
            // Example: root 2000 and visible 1200 give a difference of 800, over 500, so the
            // height becomes 1200. Visible 1900 gives 100, so the height goes back to 2000.
            if (heightDifference > (rootViewHeight / 4)) {
                // 说明键盘是弹出状态
                contentParams.height = rootViewHeight - heightDifference;
            } else {
                contentParams.height = rootViewHeight;
            }
            content.requestLayout();

            // The height is stored only after a change, so later passes with the same height skip
            // requestLayout.
            lastVisibleHeight = visibleHeight;
        }
    }
}
