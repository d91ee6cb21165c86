/*
 * Logs the name and type as one line through LogUtils.logError. For example, ("a", "b") logs
 * "BrowserReporter:a,b".
 */
package core.app.common.report;

import app.util.LogUtils;

/**
 * 浏览器内核上报（WebView 为 QQ 浏览器内核时）。这里没有上报服务，只记日志。
 */
public class BrowserReporter {

    public static void report(String name, String type) {
        LogUtils.logError("BrowserReporter:" + name + "," + type);
    }
}
