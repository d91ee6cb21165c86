/*
 * Drives the app inside Robolectric as a scripted session. main starts a local HTTP server,
 * publishes its address in system properties and runs the single test method through JUnit, whose
 * result sets the exit code. run advances the main looper in 100 ms steps and routes what the app
 * asks for: activity intents to start, permission requests to allow, and started services to
 * Robolectric's service controller. Each pass then calls show, which records the topmost screen
 * when its text changes and, after one quiet second, performs the next scripted step. The started
 * list, lastScreen, shownAt and taps are the state these steps share.
 */
package host;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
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
 * they show; "js:NAME|ARG|..." is the page calling its bridge, "install:PACKAGE@VERSIONCODE" and
 * "remove:PACKAGE" a person installing or removing an app. Not a test: run it with the README's start
 * command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    public static void main(String[] args) throws Exception {
        // The address is set before runClasses, so it is already in the system properties when
        // Robolectric creates the application.
        StubServer server = StubServer.start(StubServer.portSetting());
        System.setProperty("app.server", server.base());
        // A privacy.url given on the command line wins; it is pointed at the local server only
        // when it is absent.
        if (System.getProperty("privacy.url") == null) {
            System.setProperty("privacy.url", server.base() + "/privacy.html");
        }
        // JUnit catches test failures and returns them in the Result rather than throwing them, so
        // the server is still stopped afterwards.
        Result result = JUnitCore.runClasses(AppHost.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        server.stop();
        // Exit code is 0 only when every test passed and 1 otherwise.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Every activity controller started, in start order; the last one whose activity is not
     * finishing counts as the top of the screen.
     */
    private final List<ActivityController<? extends Activity>> started = new ArrayList<>();
    /**
     * Text signature of the last screen printed; a screenshot is taken only when this signature
     * changes.
     */
    private String lastScreen = "";
    /**
     * The last evaluateJavascript callback already answered, so each callback gets exactly one
     * reply.
     */
    private ValueCallback<String> answered;
    /**
     * Count of saved screenshots, used as the file name prefix so the files sort in showing order.
     */
    private int screens;
    /**
     * Time in milliseconds when the current screen was first shown or last acted on, used for the
     * one-second pause.
     */
    private long shownAt;
    /**
     * Scripted steps, in order; with host.tap unset, split yields one empty string, which show
     * treats as no step and never removes.
     */
    private final List<String> taps = new ArrayList<>(java.util.Arrays.asList(System.getProperty("host.tap", "").split(",")));

    @Test
    @SuppressWarnings("unchecked")
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new File(android.os.Environment.getExternalStorageDirectory(), "Download").mkdirs();   // as on a device
        // The same intent the launcher would send, resolved from the manifest's launcher activity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        start(launch);
        // Wall-clock deadline: host.seconds 8 allows at most about 80 passes of the loop below.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("host.seconds", 8);
        while (System.currentTimeMillis() < end) {
            // The real sleep lets background threads make progress, while idleFor advances the
            // paused main looper's clock by the same 100 ms and runs whatever is due.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Only one started activity is taken per pass; any others stay queued for later
            // passes.
            Intent next = shadowOf(app).getNextStartedActivity();
            // An intent with an explicit component is an activity to start; a permission request
            // is answered by allow; anything else, such as a view intent, is only printed.
            if (next != null && next.getComponent() != null) {
                start(next);
            } else if (next != null && String.valueOf(next.getAction()).endsWith("REQUEST_PERMISSIONS")) {
                allow();
            } else if (next != null) {
                System.out.println("start " + next);
            }
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null) {
                System.out.println("start service " + service.getComponent().getClassName());
                // Runs onCreate and then onStartCommand with flags 0 and start id 1.
                Robolectric.buildService((Class<? extends Service>) Class.forName(service.getComponent().getClassName()), service).create().startCommand(0, 1);
            }
            show();
        }
        // After the deadline, prints the title and text of every notification posted during the
        // run.
        for (android.app.Notification notification : shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getAllNotifications()) {
            System.out.println("notification " + notification.extras.getCharSequence(android.app.Notification.EXTRA_TITLE) + ": " + notification.extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
        }
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) throws Exception {
        for (ActivityController<? extends Activity> controller : started) {
            // As Android does, a new-task intent that matches a running task's root brings it to the front.
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0 && !controller.get().isFinishing() && intent.filterEquals(controller.getIntent())) {
                // Nothing new is started; filterEquals compares action, data, type, class and
                // categories but not extras.
                return;
            }
        }
        // The component class must be on this classpath, or Class.forName throws.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        System.out.println("start " + intent);
        // setup runs create, start, postCreate, resume and visible, so the activity is laid out
        // and in front before the next pass.
        started.add(Robolectric.buildActivity(type, intent).setup());
    }

    /**
     * Returns the latest-started activity that is not finishing, or null; with A, B and C started
     * and C finishing, B is the top.
     */
    private Activity top() {
        Activity top = null;
        for (ActivityController<? extends Activity> controller : started) {
            if (!controller.get().isFinishing()) {
                top = controller.get();
            }
        }
        return top;
    }

    /** A person allows what the system's permission dialog asks for. */
    private void allow() {
        Activity top = top();
        ShadowActivity.PermissionsRequest request = shadowOf(top).getLastRequestedPermission();
        System.out.println("allow " + java.util.Arrays.toString(request.requestedPermissions));
        shadowOf(top.getApplication()).grantPermissions(request.requestedPermissions);
        // An all-zero result array means every permission is PERMISSION_GRANTED, whose value is 0.
        top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
    }

    private void show() throws Exception {
        Activity top = top();
        if (top == null) {
            return;
        }
        // The latest dialog stands for the screen only while it is showing; otherwise the
        // activity's own window does.
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : top.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        WebView page = top.findViewById(com.telvafen.dabaoapp.R.id.webView);
        // Compares references: a different callback means the page ran another evaluateJavascript
        // since the last reply.
        if (page != null && shadowOf(page).getLastEvaluatedJavascriptCallback() != answered) {
            answered = shadowOf(page).getLastEvaluatedJavascriptCallback();
            answered.onReceiveValue("null");   // what a WebView answers when the page lacks the function
        }
        // Signature is the activity name, the dialog class when one covers it, and then the
        // visible texts, e.g. "X + dialog Y: [OK][Cancel]".
        String screen = top.getClass().getSimpleName() + (root == top.getWindow().getDecorView() ? "" : " + dialog " + dialog.getClass().getSimpleName()) + ": " + texts;
        if (!screen.equals(lastScreen)) {
            lastScreen = screen;
            // Saving only on change means a screen unchanged across many passes yields a single
            // screenshot.
            save(root, top, screen);
            shownAt = System.currentTimeMillis();
        }
        if (System.currentTimeMillis() - shownAt < 1000) {
            return;   // a person looks at a screen for a second before the next step
        }
        // {base} in a step becomes the server address, so a step can name a local URL.
        String next = taps.isEmpty() ? "" : taps.get(0).replace("{base}", System.getProperty("app.server"));
        // A text step that is not visible yet stays at the head of the list and is retried on
        // later passes.
        View tap = next.isEmpty() ? null : find(root, next);
        if (next.startsWith("install:") || next.startsWith("remove:")) {
            device(taps.remove(0));
        } else if (next.startsWith("js:") && page != null && root == top.getWindow().getDecorView()) {
            // Bridge calls run only while the page's activity is in front with no dialog over it.
            System.out.println("page calls " + taps.remove(0));
            // "js:open|x|y" splits into the name open and the arguments x and y, each passed as a
            // String.
            String[] call = next.substring(3).split("\\|");
            Object bridge = shadowOf(page).getJavascriptInterface("androidJS");
            for (Method method : bridge.getClass().getMethods()) {
                // Matches by name and argument count, invoking every overload that matches; its
                // parameters must accept Strings.
                if (method.getName().equals(call[0]) && method.getParameterCount() == call.length - 1) {
                    method.invoke(bridge, (Object[]) java.util.Arrays.copyOfRange(call, 1, call.length));
                }
            }
        } else if (tap != null) {
            System.out.println("tap " + taps.remove(0));
            // as a finger does, the tap lands on the clickable view around the text
            while (!tap.isClickable() && tap.getParent() instanceof View) {
                tap = (View) tap.getParent();
            }
            tap.performClick();
        }
        // Reset on every pass that got past the pause, whether or not a step ran, so steps are at
        // least a second apart.
        shownAt = System.currentTimeMillis();
    }

    private void save(View root, Activity top, String screen) throws Exception {
        System.out.println("screen " + screen);
        // A zero-size view, such as a window not yet laid out, is printed but not drawn.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // File names look like 3-X.png and are resolved against the working directory.
            File file = new File("target/screens", (++screens) + "-" + top.getClass().getSimpleName() + ".png");
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality argument 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("saved " + file);
        }
    }

    /** What a person does to the device: install:PACKAGE@VERSIONCODE or remove:PACKAGE. */
    private void device(String action) {
        // "install:p@7" splits on ':' and '@' into install, p and 7, and "remove:p" into remove
        // and p; any first word other than install removes.
        String[] parts = action.split("[:@]");
        Application app = RuntimeEnvironment.getApplication();
        if (parts[0].equals("install")) {
            PackageInfo info = new PackageInfo();
            info.packageName = parts[1];
            info.versionCode = Integer.parseInt(parts[2]);
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = parts[1];
            // The installed PackageInfo carries only the package name and the version code.
            shadowOf(app.getPackageManager()).installPackage(info);
        } else {
            shadowOf(app.getPackageManager()).removePackage(parts[1]);
        }
        System.out.println("device " + action);
        // Informs the app's registered receivers as the system would, with the package in a
        // package: URI.
        app.sendBroadcast(new Intent(parts[0].equals("install") ? Intent.ACTION_PACKAGE_ADDED : Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + parts[1])));
    }

    /**
     * Depth-first with children in order, it returns the first shown view whose text or content
     * description equals the step exactly.
     */
    private static View find(View view, String text) {
        // The parentheses make isShown apply to both the text match and the description match.
        if (view.isShown() && (view instanceof TextView && text.contentEquals(((TextView) view).getText()) || text.equals(String.valueOf(view.getContentDescription())))) {
            return view;
        }
        // The loop runs only for view groups; hidden children are still visited but fail isShown
        // themselves.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void collect(View view, StringBuilder texts) {
        // A hidden view prunes its whole subtree, because isShown is false for every descendant of
        // a hidden parent.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Brackets keep texts apart, so [A][B] and [AB] give different screen signatures.
            texts.append('[').append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
