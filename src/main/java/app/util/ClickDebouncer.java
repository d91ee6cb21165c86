/*
 * Reports whether a tap came within 500 ms of the previous one. One static timestamp is shared by
 * every caller.
 */
package app.util;

/**
 * 控制按钮双击的类
 */
public class ClickDebouncer {
    private static final long DOUBLE_CLICK_TIME = 500; // ms 双击间隔时间

    public static long lastTime;

    /**
     * 是否是双击
     */
    public static boolean isDoubleClick() {
        long time = System.currentTimeMillis();
        boolean isDouble = false;
        // 当前毫秒数减去上次点击视图的毫秒数，如果小于间隔时间
        long elapsed = time - lastTime;
        // The comparison runs before lastTime is updated, and lastTime is updated on doubles too.
        // So taps 400 ms apart keep reporting double.
        if (elapsed < DOUBLE_CLICK_TIME) {
            isDouble = true;
        }
        // 更新上次点击时的毫秒数
        lastTime = time;
        return isDouble;
    }
}
