/*
 * Shows toasts: short for show and showMessage, long for showWarning, plus one held on screen for
 * a chosen time.
 */
package app.util;

import android.content.Context;
import android.os.CountDownTimer;
import android.widget.Toast;

public class ToastUtils {

    public static void show(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showMessage(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showWarning(Context context, String text) {
        // LENGTH_LONG keeps a warning visible longer than the short messages.
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    // 显示 millis 毫秒：每秒重新显示一次，到时取消
    public static void showMessageFor(long millis, Context context, String text) {
        // One toast object is reused for every tick, so it is shown again rather than stacked.
        final Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
        // A CountDownTimer ticks at the start and then once a second, and each show keeps the same
        // toast visible. For example, 3500 ms gives ticks near 0, 1, 2 and 3 s, then a cancel at
        // 3.5 s. It must be started on a thread with a Looper.
        new CountDownTimer(millis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                toast.show();
            }

            @Override
            public void onFinish() {
                toast.cancel();
            }
        }.start();
    }
}
