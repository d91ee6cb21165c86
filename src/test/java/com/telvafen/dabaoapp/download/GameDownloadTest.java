/*
 * Tests game downloads from end to end: the JavaScript bridge on DaBaoActivity adding downloads
 * and asking for states, the app's DownloadManager running tasks against the local server, and
 * DownloadActivity's download, update and recommendation views. A WebView shadow records each
 * loaded URL, so the callbacks sent to the page can be checked. Installing and removing packages
 * is imitated through ShadowPackageManager plus the matching broadcasts. Tests share the
 * DownloadManager instance and the storage reset from ServerTestBase. Some hold the download
 * worker with a lock or with HeldDao so that a task can be seen while it is still running.
 */
package com.telvafen.dabaoapp.download;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.telvafen.dabaoapp.DaBaoActivity;
import com.telvafen.dabaoapp.R;
import com.telvafen.dabaoapp.ServerTestBase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.dialog.MessageDialog;
import app.download.DownloadDao;
import app.download.DownloadEngineTest.HeldDao;
import app.download.DownloadInfo;
import app.download.DownloadManager;
import app.download.DownloadTask;
import app.util.ClickDebouncer;
import stub.server.StubServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Registering the recording shadow for this class replaces the default WebView shadow in every
 * test here.
 */
@Config(shadows = GameDownloadTest.RecordingWebView.class)
public class GameDownloadTest extends ServerTestBase {
    /**
     * Package names used as task sources; install registers them with a launcher activity, so the
     * app can both find and open them.
     */
    static final String STAR = "com.example.game.star", SEA = "com.example.game.sea", FRUIT = "com.example.game.fruit";

    /** Keeps every URL a WebView loads: the page's answers arrive as loadUrl("javascript:..."). */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static, so it is cleared in setUp; the copy-on-write list lets waitFor read it while
         * loads are still being added.
         */
        static final List<String> urls = new CopyOnWriteArrayList<>();

        @Implementation
        protected void loadUrl(String url) {
            urls.add(url);
            // Calling through keeps the default shadow's own records, such as the last loaded or
            // evaluated URL, working for other checks.
            super.loadUrl(url);
        }
    }

    Application app;
    DownloadManager dm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Storage permissions are granted up front, so downloads can write into
        // DownloadTask.DEFAULT_DIR without prompting.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        RecordingWebView.urls.clear();
        // The same DownloadManager instance the app gets, so tasks made here are the app's tasks.
        dm = DownloadManager.getInstance();
    }

    static String apk(String name) {
        return server.base() + "/apk/" + name + ".apk";
    }

    static String icon() {
        return server.base() + "/img/icon.png";
    }

    static String syState(String pkg, int state) {
        // The callback the app loads when a package's state changes; the tests show 1 for nothing,
        // 2 for a task in the list, 3 for a downloaded file and 4 for an installed package.
        return "javascript:updateAndroidSYState(\"" + pkg + "\",\"" + state + "\")";
    }

    DaBaoActivity startMain() {
        // A plain activity is the caller, so the intent DaBaoActivity.start builds can be captured
        // and used to launch the real screen.
        Activity splash = Robolectric.buildActivity(Activity.class).create().get();
        DaBaoActivity.start(splash, "", 0);
        Intent intent = shadowOf(splash).getNextStartedActivity();
        DaBaoActivity main = Robolectric.buildActivity(DaBaoActivity.class, intent).setup().get();
        idle();
        return main;
    }

    static DaBaoActivity.JsBridge bridge(Activity main) {
        WebView web = main.findViewById(R.id.webView);
        // The bridge is looked up under the interface name androidJS, which the page calls.
        return (DaBaoActivity.JsBridge) shadowOf(web).getJavascriptInterface("androidJS");
    }

    /** Confirms the open message dialog (the app's update dialog may show meanwhile) and returns the activity it started. */
    static Intent confirm(Activity activity) {
        Dialog dialog = null;
        // The last MessageDialog among all shown dialogs is chosen, because the update dialog may
        // be the latest; if there is none, the next line throws.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof MessageDialog) dialog = d;
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.tv_confirm).performClick();
        idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each click also runs queued main-thread work, so its effects can be checked right after.
     */
    static void click(View v) {
        ClickDebouncer.lastTime = 0;   // a person's pace
        v.performClick();
        idle();
    }

    /**
     * Registers a package with a version code and a launcher activity but sends no broadcast, so
     * the app only learns of it by asking the package manager.
     */
    void install(String pkg, int versionCode) {
        PackageInfo p = new PackageInfo();
        p.packageName = pkg;
        p.versionCode = versionCode;
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = pkg;
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.installPackage(p);
        ComponentName launcher = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(launcher);
        // The MAIN and LAUNCHER filter lets the app resolve a launch intent for the package, which
        // the open buttons rely on.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(launcher, filter);
    }

    void installed(String pkg, int versionCode) {
        install(pkg, versionCode);
        // The package: URI in the broadcast names which game changed, so the screen can update
        // that game's row.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
        idle();
    }

    void removed(String pkg) {
        shadowOf(app.getPackageManager()).removePackage(pkg);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + pkg)));
        idle();
    }

    DownloadTask task(long id, String apk, String name, String pkg) {
        // The icon URL goes in as extras and the package name as source; build puts the task in
        // the manager's list, and only resume starts the download.
        return dm.newTaskBuilder(id, apk(apk), name).setExtras(icon()).setSource(pkg).build();
    }

    ActivityController<DownloadActivity> shown;

    DownloadActivity openScreen() {
        Activity main = Robolectric.buildActivity(Activity.class).create().get();
        DownloadActivity.start(main, "7");
        // The controller is kept, so a test can destroy the screen later and check what it
        // releases.
        shown = Robolectric.buildActivity(DownloadActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        idle();
        return shown.get();
    }

    static String tab(DownloadActivity screen, int i) {
        // The second child of each tab view is its title, which carries the count in brackets when
        // there is one.
        return ((TextView) ((ViewGroup) screen.tabs.getTabAt(i).view).getChildAt(1)).getText().toString();
    }

    static Fragment page(DownloadActivity screen, int i) {
        // Fragments in the order added: 0 is the download tab and 1 the update tab.
        return screen.getSupportFragmentManager().getFragments().get(i);
    }

    /** The rows of a list (running or finished) of a tab, laid out. */
    static RecyclerView list(Fragment page, boolean finished) {
        idle();
        RecyclerView list = page.getView().findViewById(finished ? R.id.download_recycler_view_finished : R.id.download_recycler_view);
        // A RecyclerView only creates rows once it is laid out, so it is measured and laid out at
        // 480 by 800 pixels before rows are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    static int rows(Fragment page, boolean finished) {
        return list(page, finished).getAdapter().getItemCount();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static void assertInstallPrompt(Intent intent, String name) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // Matches the file name at the end of the URI path; the full URI becomes the failure
        // message.
        assertTrue(intent.getData().toString(), intent.getData().getPath().endsWith("/" + name));
    }

    @Test
    public void gameAddedFromThePageDownloadsAndOffersInstall() throws Exception {
        DaBaoActivity main = startMain();
        DaBaoActivity.JsBridge js = bridge(main);
        String icon = icon();
        // The lock keeps the worker before its first table access, so the task is still running.
        synchronized (DownloadDao.class) {
            // The same game is added twice while the first task is held, yet only one task exists,
            // and the toast shows the file name.
            js.addAndroidDownloadTask(apk("game-star"), "星空探险.apk", icon, STAR);
            js.addAndroidDownloadTask(apk("game-star"), "星空探险.apk", icon, STAR);
            assertEquals("星空探险.apk", ShadowToast.getTextOfLatestToast());
            assertEquals(1, dm.getTasks().size());
            // Half a second of looper time delivers the state-2 and task-count callbacks while the
            // worker is still held.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertTrue(RecordingWebView.urls.contains(syState(STAR, 2)));
            assertTrue(RecordingWebView.urls.contains("javascript:updateAndroidDownloadTaskNum(\"1\")"));
        }
        // Once the lock is released, the worker finishes and the page gets state 3.
        waitFor(() -> RecordingWebView.urls.contains(syState(STAR, 3)));
        DownloadInfo info = dm.getTaskInfos().get(0);
        assertEquals(new File(DownloadTask.DEFAULT_DIR, "星空探险.apk").getPath(), info.path);
        // The whole file from the server landed at the path recorded in the task's info.
        assertEquals(1048576, new File(info.path).length());
        // A finished task leaves the running list but keeps its info, which is why a second add
        // can find the file.
        assertTrue(dm.getTasks().isEmpty());
        assertTrue(RecordingWebView.urls.contains("javascript:updateAndroidDownloadTaskNum(\"0\")"));
        assertInstallPrompt(confirm(main), "星空探险.apk");

        // Added again once finished: the file is offered for install, no new download.
        js.addAndroidDownloadTask(apk("game-star"), "星空探险.apk", icon, STAR);
        assertInstallPrompt(confirm(main), "星空探险.apk");
        assertTrue(dm.getTasks().isEmpty());
        // The manager still has exactly one info, so the second add made no new task.
        assertEquals(1, dm.getTaskInfos().size());
    }

    @Test
    public void pageStateQueryTellsInstalledDownloadingDownloadedOrNone() throws Exception {
        // STAR at version 5 is installed before the screen starts, so its state is 4 without any
        // task.
        install(STAR, 5);
        DaBaoActivity main = startMain();
        DaBaoActivity.JsBridge js = bridge(main);
        // SEA's task is built but never resumed, and it still counts as state 2.
        task(1, "game-sea", "深海捕鱼.apk", SEA);
        DownloadTask fruit = task(2, "game-fruit", "水果消消乐.apk", FRUIT);
        fruit.resume();
        // Only SEA's task is left in the running list once FRUIT's download finishes.
        waitFor(() -> dm.getTasks().size() == 1);
        assertEquals(4, js.getAndroidSYState(STAR));
        assertEquals(2, js.getAndroidSYState(SEA));
        assertEquals(3, js.getAndroidSYState(FRUIT));
        // FRUIT's finished download also brought up the install confirmation.
        assertInstallPrompt(confirm(main), "水果消消乐.apk");
        new File(fruit.path).delete();
        // Deleting the file drops FRUIT back to 1, even though its task info still exists.
        assertEquals(1, js.getAndroidSYState(FRUIT));
        assertEquals(1, js.getAndroidSYState("com.example.none"));
    }

    @Test
    public void downloadScreenShowsTabsAndRecommendationsAndATappedGameOpensOnTheMainScreen() throws Exception {
        install(SEA, 1);
        DaBaoActivity main = startMain();
        task(1, "game-star", "星空探险.apk", STAR);
        // Opening the download page first evaluates script on the page; answering with the JSON
        // string "7" lets it start DownloadActivity.
        bridge(main).openAndroidDLPage();
        idle();
        WebView web = main.findViewById(R.id.webView);
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"7\"");
        DownloadActivity screen = Robolectric.buildActivity(DownloadActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The recommendations and the update count arrive from the server asynchronously; SEA
        // installed at version 1 counts as the one update.
        waitFor(() -> screen.gridViewRec.getAdapter() != null && tab(screen, 1).equals("游戏更新(1)"));
        assertEquals("游戏下载(1)", tab(screen, 0));
        assertEquals(List.of("星空探险", "深海捕鱼", "水果消消乐", "三国争霸"), games(screen));
        // The refresh shows the next four recommendations and starts an animation on the refresh
        // icon.
        click(screen.lyDlRefresh);
        assertEquals(List.of("极速赛车", "仙侠传说", "星空探险", "深海捕鱼"), games(screen));
        assertNotNull(screen.ivRecRefresh.getAnimation());

        ClickDebouncer.lastTime = 0;
        // Tapping the second recommendation finishes the screen, and the value 106 is then loaded
        // into a WebView.
        screen.gridViewRec.performItemClick(null, 1, 1);
        idle();
        assertTrue(screen.isFinishing());
        assertTrue(RecordingWebView.urls.contains("106"));
    }

    static List<String> games(DownloadActivity screen) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < screen.gridViewRec.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row each time, so texts are read
            // from newly bound views.
            names.add(text(screen.gridViewRec.getAdapter().getView(i, null, screen.gridViewRec), R.id.tv_mbGame));
        }
        return names;
    }

    @Test
    public void downloadTabButtonsPauseResumeInstallLaunchAndDelete() throws Exception {
        DownloadTask star = task(1, "game-star", "星空探险.apk", STAR);
        task(2, "game-sea", "深海捕鱼.apk", SEA);
        // STAR is started through HeldDao, so its worker waits on dao.go and the task stays in the
        // downloading state until released.
        HeldDao dao = HeldDao.hold(dm, star::resume);
        DownloadActivity screen = openScreen();
        Fragment page = page(screen, 0);
        assertEquals("游戏下载(2)", tab(screen, 0));
        View row = list(page, false).getChildAt(0);
        View button = row.findViewById(R.id.download_btn);
        assertEquals("星空探险", text(row, R.id.download_name));
        assertEquals("下载中", text(row, R.id.download_status));
        // Pausing while the worker is held changes the button to continue at once; the paused
        // status appears only after the worker is released.
        click(button);
        assertEquals("继续", text(row, R.id.download_btn));
        dao.go.countDown();
        waitFor(() -> text(row, R.id.download_status).equals("已暂停"));
        click(button);
        // The second click resumes the task and it completes, so the download tab's count falls to
        // 1.
        waitFor(() -> text(row, R.id.download_status).equals("下载完成"));
        assertEquals("游戏下载(1)", tab(screen, 0));
        // A finished row's button brings up the install prompt for its file.
        click(button);
        assertInstallPrompt(shadowOf(screen).getNextStartedActivity(), "星空探险.apk");

        // Once the package is installed, the row shows done and its button opens the game through
        // its launcher activity.
        installed(STAR, 5);
        assertEquals("已完成", text(row, R.id.download_status));
        assertEquals("打开", text(row, R.id.download_btn));
        click(button);
        assertEquals(STAR, shadowOf(screen).getNextStartedActivity().getComponent().getPackageName());

        // The close button on a running row opens a popup, and its delete item removes the task
        // without a confirmation dialog.
        click(list(page, false).getChildAt(1).findViewById(R.id.download_close));
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        click(popup.getContentView().findViewById(R.id.delete_ll));
        assertEquals(1, rows(page, false));
        assertTrue(dm.getTasks().isEmpty());
        // The deleted task's info is gone, and only STAR's finished info remains; the tab title
        // loses its count once no task is running.
        assertEquals(1, dm.getTaskInfos().size());
        assertEquals("游戏下载", tab(screen, 0));
    }

    @Test
    public void downloadTabRetriesAFailedTaskAndListsFinishedOnesUntilDeleted() throws Exception {
        // A server whose apk.properties is empty serves no APK, so the late download fails until a
        // size for late.apk is written.
        File data = Files.createTempDirectory("late").toFile();
        File apks = new File(data, "apk.properties");
        Files.write(apks.toPath(), new byte[0]);
        StubServer late = StubServer.start(0, data);
        try {
            DownloadTask fruit = task(1, "game-fruit", "水果消消乐.apk", FRUIT);
            fruit.resume();
            // FRUIT finishes first, so it is listed among the finished rows later.
            waitFor(() -> dm.getTasks().isEmpty());
            DownloadTask failing = dm.newTaskBuilder(2, late.base() + "/apk/late.apk", "晚到.apk").setExtras(icon()).setSource(STAR).build();
            failing.resume();
            // The first task info reaching state 3 marks the failure here; the row then shows the
            // failure label and a retry button.
            waitFor(() -> dm.getTaskInfos().get(0).state == 3);
            DownloadActivity screen = openScreen();
            Fragment page = page(screen, 0);
            View row = list(page, false).getChildAt(0);
            assertEquals("下载失败", text(row, R.id.download_status));
            assertEquals("重试", text(row, R.id.download_btn));
            // Once the properties list late.apk with a size, the retry succeeds and the file has
            // exactly that many bytes.
            Files.write(apks.toPath(), "late.apk=200000\n".getBytes());
            click(row.findViewById(R.id.download_btn));
            waitFor(() -> text(row, R.id.download_status).equals("下载完成"));
            assertEquals(200000, new File(failing.path).length());

            View done = list(page, true).getChildAt(0);
            assertEquals("水果消消乐", text(done, R.id.download_name));
            assertEquals("下载完成", text(done, R.id.download_status));
            click(done.findViewById(R.id.download_btn));
            assertInstallPrompt(shadowOf(screen).getNextStartedActivity(), "水果消消乐.apk");
            installed(FRUIT, 8);
            assertEquals("打开", text(done, R.id.download_btn));
            click(done.findViewById(R.id.download_btn));
            assertEquals(FRUIT, shadowOf(screen).getNextStartedActivity().getComponent().getPackageName());
            click(done.findViewById(R.id.download_close));
            // Closing a finished row asks for confirmation with a dialog, unlike the popup of a
            // running row.
            assertEquals("确认是否删除该下载任务", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_content)).getText().toString());
            confirm(screen);
            assertEquals(0, rows(page, true));
            assertEquals(1, dm.getTaskInfos().size());
            // Only the retried task's info is left after the finished FRUIT row is deleted.
            assertEquals(failing.key, dm.getTaskInfos().get(0).key);
        } finally {
            late.stop();
        }
    }

    @Test
    public void updateTabListsAnOlderInstalledGameAndDownloadsItsUpdateUntilInstalled() throws Exception {
        // SEA at version 1 and STAR at version 5 are installed, and only SEA gets a row on the
        // update tab.
        install(SEA, 1);
        install(STAR, 5);
        DownloadActivity screen = openScreen();
        Fragment page = page(screen, 1);
        waitFor(() -> rows(page, false) == 1);
        assertEquals("游戏更新(1)", tab(screen, 1));
        // Opening the tab creates a task for the update, named after the game with a _vu suffix.
        assertEquals("深海捕鱼_vu", dm.getTasks().get(0).name);
        View row = list(page, false).getChildAt(0);
        View button = row.findViewById(R.id.download_btn);
        assertEquals("深海捕鱼", text(row, R.id.download_name));
        assertEquals("待更新", text(row, R.id.download_status));
        // The click that starts the update runs inside HeldDao, so the row can be seen downloading
        // before the worker is let go.
        HeldDao dao = HeldDao.hold(dm, () -> click(button));
        assertEquals("下载中", text(row, R.id.download_status));
        click(button);
        assertEquals("继续", text(row, R.id.download_btn));
        dao.go.countDown();
        waitFor(() -> text(row, R.id.download_status).equals("已暂停"));
        click(button);
        waitFor(() -> text(row, R.id.download_status).equals("下载完成"));
        assertEquals("游戏更新", tab(screen, 1));
        click(button);
        // The update file is named with the _vu suffix and no .apk ending.
        assertInstallPrompt(shadowOf(screen).getNextStartedActivity(), "深海捕鱼_vu");

        // Installing a higher version removes the update row and its task info, and the empty tips
        // show.
        installed(SEA, 3);
        assertEquals(0, rows(page, false));
        assertTrue(dm.getTaskInfos().isEmpty());
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.tipsEmpty).getVisibility());
    }

    @Test
    public void removedGamesTurnBackToInstallOnTheDownloadTabAndLeaveTheUpdateTab() throws Exception {
        install(SEA, 1);
        task(1, "game-star", "星空探险.apk", STAR).resume();
        // STAR's download finishes before the screen opens, so it is a finished row on the
        // download tab.
        waitFor(() -> dm.getTasks().isEmpty());
        DownloadActivity screen = openScreen();
        waitFor(() -> tab(screen, 1).equals("游戏更新(1)"));
        View done = list(page(screen, 0), true).getChildAt(0);
        installed(STAR, 5);
        assertEquals("打开", text(done, R.id.download_btn));
        // Removing the package turns the finished row back from open to downloaded, and its button
        // offers the install again.
        removed(STAR);
        assertEquals("已下载", text(done, R.id.download_status));
        click(done.findViewById(R.id.download_btn));
        assertInstallPrompt(shadowOf(screen).getNextStartedActivity(), "星空探险.apk");

        // Removing SEA takes it off the update tab, and the tab title loses its count.
        removed(SEA);
        assertEquals(0, rows(page(screen, 1), false));
        assertEquals("游戏更新", tab(screen, 1));
    }

    @Test
    public void updateTabKeepsItsEntriesWhenReopenedAndDeletesAFinishedOne() throws Exception {
        install(SEA, 1);
        openScreen();
        // The first opening creates SEA's update task, which stays in the manager after that
        // screen.
        waitFor(() -> dm.getTasks().size() == 1);
        install(FRUIT, 1);
        DownloadActivity screen = openScreen();
        waitFor(() -> tab(screen, 1).equals("游戏更新(2)"));
        assertEquals(2, dm.getTasks().size());
        // Clicking the first update row starts its download, and the running count falls to 1 when
        // it finishes.
        click(list(page(screen, 1), false).getChildAt(0).findViewById(R.id.download_btn));
        waitFor(() -> dm.getTasks().size() == 1);

        install(STAR, 4);
        DownloadActivity again = openScreen();
        // After STAR at version 4 is installed, reopening shows two updates plus the finished SEA
        // one, with three task infos in all.
        waitFor(() -> tab(again, 1).equals("游戏更新(2)"));
        assertEquals(3, dm.getTaskInfos().size());
        View done = list(page(again, 1), true).getChildAt(0);
        assertEquals("深海捕鱼", text(done, R.id.download_name));
        assertEquals("待更新", text(done, R.id.download_status));
        click(done.findViewById(R.id.download_btn));
        // A finished update row offers its _vu file for install.
        assertInstallPrompt(shadowOf(again).getNextStartedActivity(), "深海捕鱼_vu");
        click(done.findViewById(R.id.download_close));
        confirm(again);
        assertEquals(2, dm.getTaskInfos().size());
        // Deleting the finished row removed SEA's info and no other.
        for (DownloadInfo info : dm.getTaskInfos()) assertNotEquals(SEA, info.source);
    }

    @Test
    public void scrolledDownloadTabMarksTheRowOfTheInstalledGame() throws Exception {
        // Fourteen tasks make the list scroll, so the row for position 13 is only laid out after
        // scrolling.
        for (int i = 0; i < 14; i++) task(i, "game-star", "游戏" + i + ".apk", "pkg" + i);
        RecyclerView list = page(openScreen(), 0).getView().findViewById(R.id.download_recycler_view);
        list.scrollToPosition(13);
        idle();
        installed("pkg13", 1);
        // The installed package's row is found by its position after scrolling, and it is marked
        // done.
        assertEquals("已完成", text(list.getLayoutManager().findViewByPosition(13), R.id.download_status));
    }

    @Test
    public void updateTabDeletesFinishedRowsInTurnAndAClosedScreenLetsGo() throws Exception {
        task(1, "game-sea", "深海捕鱼_vu", SEA).resume();
        task(2, "game-fruit", "水果消消乐_vu", FRUIT).resume();
        waitFor(() -> dm.getTasks().isEmpty());
        // The listener count before the screen opens is compared after the screen is destroyed, so
        // the screen must remove every listener it added.
        int listening = dm.engine.listeners.size();
        DownloadActivity screen = openScreen();
        UpdateFragment page = (UpdateFragment) page(screen, 1);
        // Two finished rows are deleted from the top in turn, leaving 1 and then 0 rows and infos.
        for (int left = 1; left >= 0; left--) {
            click(list(page, true).getLayoutManager().findViewByPosition(0).findViewById(R.id.download_close));
            confirm(screen);
            assertEquals(left, rows(page, true));
            assertEquals(left, dm.getTaskInfos().size());
        }
        shown.pause().stop().destroy();
        assertEquals(listening, dm.engine.listeners.size());
        page.fetchUpdateList();   // answered after the screen is gone
        // Real time lets the background request answer, and idle then delivers it to the destroyed
        // screen; the test passes only if nothing throws.
        Thread.sleep(500);
        idle();
    }
}
