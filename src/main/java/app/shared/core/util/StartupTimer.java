/*
 * Keeps one static map from key to a millisecond timestamp. Saving a key again overwrites its
 * time, and clearStartTime removes every key.
 */
package app.shared.core.util;

import java.util.HashMap;
import java.util.Map;

/**
 * 启动耗时：saveStartTime 记下时间点，readElapsedTime 返回距该时间点的毫秒数，未记录时为 0。
 */
public class StartupTimer {

    public static long coldStartDuration;

    private static final Map<String, Long> startTimes = new HashMap<>();

    public static void saveStartTime(String key) {
        startTimes.put(key, System.currentTimeMillis());
    }

    public static long readElapsedTime(String key) {
        Long time = startTimes.get(key);
        // For example, a key saved at 1000 and read at 1350 gives 350.
        return time == null ? 0 : System.currentTimeMillis() - time;
    }

    public static void clearStartTime() {
        startTimes.clear();
    }
}
