/*
 * Shows a title and a web page in a dialog pinned to the bottom of the screen, full width and 90%
 * of the screen high. The three-argument constructor delegates to the themed one and stores the
 * title and URL. onCreate sizes the window, sets the title and wires the close icon to dismiss. It
 * then loads the URL into the WebView. Title and URL are read only in onCreate, so set them before
 * the dialog is first shown.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvafen.dabaoapp.R;

import app.util.SystemUiUtils;

public class PrivacyDialog extends AlertDialog {

    public Context context;
    public String url;
    public ImageView closeButton;
    public WebView webView;
    public TextView titleView;
    public String title;

    public PrivacyDialog(Context context, String title, String url) {
        this(context, R.style.Theme_AppCompat_Light_Dialog_Alert);
        this.context = context;
        this.url = url;
        this.title = title;
    }

    public PrivacyDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_privacy);
        SystemUiUtils.applyImmersive(this);
        // 获取dialog窗体
        Window window = getWindow();
        //可以设置dialog背景
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // 获取dialog布局参数
        WindowManager.LayoutParams params = window.getAttributes();
        // 设置dialog宽度
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        // 设置dialog高度
        int windowH = context.getResources().getDisplayMetrics().heightPixels;
        // Example: a 2000-pixel-high screen gives an 1800-pixel dialog, with the cast dropping any
        // fraction.
        params.height = (int) (windowH * 0.9);
        // 将属性设置给窗体
        window.getDecorView().setPadding(0, 0, 0, 0);
        // These attributes are applied after the decor view's padding is cleared, so the content
        // spans the MATCH_PARENT width with no inset.
        window.setAttributes(params);
        // 设置dialog显示位置
        window.setGravity(Gravity.BOTTOM);
        webView = findViewById(R.id.webView);
        titleView = findViewById(R.id.title_tv);
        String defaultTitle = "隐私协议" ;
        // A null or empty title falls back to the fixed default text.
        titleView.setText(TextUtils.isEmpty(title) ? defaultTitle : title);
        closeButton = findViewById(R.id.close_iv);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        webView.loadUrl(url);
    }
}
