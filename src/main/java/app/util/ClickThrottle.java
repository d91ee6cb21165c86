/*
 * Reports a tap as rapid if it comes within interval ms of the last accepted tap. Rapid taps don't
 * reset the clock.
 */
package app.util;

public class ClickThrottle {
    public static long lastClickTime = 0;
    public static long interval = 1000;

    /**
     * 是否是快速点击
     */
    public static boolean isRapidClick() {
        long currentTime = System.currentTimeMillis();
        if ((currentTime - lastClickTime) < interval) {
            return true;
        }
        lastClickTime = currentTime;
        return false;
    }
}
