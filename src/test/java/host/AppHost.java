package host;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stub.server.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric as the app's host: starts the stand-in server, lets Android create the application from
 * the manifest and start the launcher activity, runs the main looper for a few seconds (system property
 * host.seconds, default 8), starts each activity the app asks for, and prints and saves (target/screens)
 * every screen that shows. A person's taps: host.tap names texts, comma-separated, tapped in turn once
 * they show; "js:NAME" is the page calling its bridge's method NAME. Not a test: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    public static void main(String[] args) throws Exception {
        StubServer server = StubServer.start(StubServer.portSetting());
        System.setProperty("app.server", server.base());
        if (System.getProperty("privacy.url") == null) {
            System.setProperty("privacy.url", server.base() + "/privacy.html");
        }
        Result result = JUnitCore.runClasses(AppHost.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private final List<ActivityController<? extends Activity>> started = new ArrayList<>();
    private String lastScreen = "";
    private int screens;
    private final List<String> taps = new ArrayList<>(java.util.Arrays.asList(System.getProperty("host.tap", "").split(",")));

    @Test
    @SuppressWarnings("unchecked")
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        start(launch);
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("host.seconds", 8);
        while (System.currentTimeMillis() < end) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                start(next);
            }
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null) {
                System.out.println("start service " + service.getComponent().getClassName());
                Robolectric.buildService((Class<? extends Service>) Class.forName(service.getComponent().getClassName()), service).create().startCommand(0, 1);
            }
            show();
        }
        for (android.app.Notification notification : shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getAllNotifications()) {
            System.out.println("notification " + notification.extras.getCharSequence(android.app.Notification.EXTRA_TITLE) + ": " + notification.extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
        }
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) throws Exception {
        for (ActivityController<? extends Activity> controller : started) {
            // As Android does, a new-task intent that matches a running task's root brings it to the front.
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0 && !controller.get().isFinishing() && intent.filterEquals(controller.getIntent())) {
                return;
            }
        }
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        System.out.println("start " + intent);
        started.add(Robolectric.buildActivity(type, intent).setup());
    }

    private void show() throws Exception {
        Activity top = null;
        for (ActivityController<? extends Activity> controller : started) {
            if (!controller.get().isFinishing()) {
                top = controller.get();
            }
        }
        if (top == null) {
            return;
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : top.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        View tap = taps.isEmpty() || taps.get(0).isEmpty() ? null : find(root, taps.get(0));
        WebView page = root == top.getWindow().getDecorView() ? top.findViewById(com.telvafen.dabaoapp.R.id.webView) : null;
        Object bridge = page != null && !taps.isEmpty() && taps.get(0).startsWith("js:") ? shadowOf(page).getJavascriptInterface("androidJS") : null;
        String screen = top.getClass().getSimpleName() + (root == top.getWindow().getDecorView() ? "" : " + dialog " + dialog.getClass().getSimpleName()) + ": " + texts;
        if (screen.equals(lastScreen)) {
            return;
        }
        lastScreen = screen;
        System.out.println("screen " + screen);
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File("target/screens", (++screens) + "-" + top.getClass().getSimpleName() + ".png");
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("saved " + file);
        }
        if (tap != null) {
            System.out.println("tap " + taps.remove(0));
            tap.performClick();
        } else if (bridge != null) {
            System.out.println("page calls " + taps.get(0));
            bridge.getClass().getMethod(taps.remove(0).substring(3)).invoke(bridge);
        }
    }

    private static View find(View view, String text) {
        if (view.isShown() && (view instanceof TextView && text.contentEquals(((TextView) view).getText()) || text.equals(String.valueOf(view.getContentDescription())))) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void collect(View view, StringBuilder texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append('[').append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
