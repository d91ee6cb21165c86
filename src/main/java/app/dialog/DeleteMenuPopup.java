/*
 * A popup with a single delete row, inflated from pop_delete_download. Clicking the row calls the
 * registered DeleteListener, if any, and then dismisses the popup. showAtAnchor places the popup
 * just left of a given view and centres it vertically on that view. It uses the content size
 * measured once at construction. The click handler reads deleteListener when the click happens, so
 * setDeleteOnClickListener can be called any time before then.
 */
package app.dialog;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.telvafen.dabaoapp.R;

/**
 * 删除弹窗
 */
public class DeleteMenuPopup extends PopupWindow {
    public View contentView;
    public Context context;
    public int[] location = new int[2];
    public int contentHeight, contentWidth;
    public LinearLayout deleteLayout;

    public DeleteMenuPopup(Context context) {
        super(context, null);
        this.context = context;
        initView();
    }

    public final void initView() {
        contentView = LayoutInflater.from(context).inflate(R.layout.pop_delete_download, null);

        setContentView(contentView);

        // measure(0, 0) passes UNSPECIFIED specs, which gives the layout's natural size. The sizes
        // are taken once here and reused by every showAtAnchor call.
        contentView.measure(0, 0);
        contentHeight = contentView.getMeasuredHeight();
        contentWidth = contentView.getMeasuredWidth();

        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable());
        setFocusable(true);
        setOutsideTouchable(true);

        deleteLayout = contentView.findViewById(R.id.delete_ll);
        deleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (deleteListener != null) {
                    deleteListener.onDelete();
                }
                dismiss();
            }
        });
    }

    public void showAtAnchor(View view) {
        // The popup is shown while not focusable and the immersive flags are set on its content.
        // Focusability is then restored, and update() applies it to the window that is already
        // showing.
        setFocusable(false);
        view.getLocationOnScreen(location);
        // Example: an anchor at x=900, y=400 with height 100 and a 200x60 popup gives x=700 and
        // y=400+50-30=420. The popup's right edge then meets the anchor's left edge, and their
        // centres line up.
        showAtLocation(view, Gravity.NO_GRAVITY, location[0] - contentWidth, location[1] + view.getHeight()/2 - contentHeight/2);
        getContentView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |  // hide nav bar
                View.SYSTEM_UI_FLAG_FULLSCREEN | // hide status bar
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        setFocusable(true);
        update();
    }

    public DeleteListener deleteListener;

    public void setDeleteOnClickListener(DeleteListener deleteListener){
        this.deleteListener  = deleteListener;
    }

    public interface DeleteListener{
        void onDelete();
    }
}
