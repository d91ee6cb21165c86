/*
 * Shows a download state as a label and, while downloading or paused, as a bar behind the text
 * sized to progress. show sets state and label together. setProgress changes the percent and, from
 * state 0 or 5, moves to downloading first.
 */
package com.telvafen.dabaoapp.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 下载按钮：显示任务状态对应的文字，下载中时显示进度。
 * 状态与任务一致：0 未开始，1 下载中，2 已下载，3 出错，4 已暂停，5 等待中，8 已安装
 */
public class DownloadProgressButton extends TextView {
    /**
     * Uses the state numbers listed in the class comment; it starts at 0.
     */
    private int state;
    private float progress;
    /**
     * One Paint is made once and reused, so onDraw allocates nothing.
     */
    private Paint progressPaint = new Paint();

    public DownloadProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        progressPaint.setColor(Color.parseColor("#33FFAE00"));
    }

    /**
     * @param percent 0~100
     */
    public void setProgress(float percent) {
        // Values above 100 are clamped to 100; negative values pass through. For example, 42.7 is
        // shown as "42%" by truncation.
        progress = Math.min(percent, 100f);
        if (state == 0 || state == 5) {
            state = 1;
        }
        // In the paused state (4) the bar grows but the pause label stays.
        if (state == 1) {
            setText((int) progress + "%");
        }
        invalidate();
    }

    public int getState() {
        return state;
    }

    public void showWaiting() {
        show(5, "等待中");
    }

    public void showDownloading() {
        show(1, "下载中");
    }

    public void showPaused() {
        show(4, "继续");
    }

    public void showError() {
        show(3, "重试");
    }

    public void showDownloaded() {
        show(2, "安装");
    }

    public void showInstalled() {
        show(8, "打开");
    }

    private void show(int state, String text) {
        this.state = state;
        setText(text);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Bar width is width × progress / 100; for example, 300 px at 40 gives 120 px. Other
        // states draw no bar, even if progress was set earlier.
        if (state == 1 || state == 4) {
            canvas.drawRect(0, 0, getWidth() * progress / 100f, getHeight(), progressPaint);
        }
        // The bar is drawn before the text, so the label stays on top.
        super.onDraw(canvas);
    }
}
