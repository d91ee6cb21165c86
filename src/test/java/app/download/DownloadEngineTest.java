/*
 * Robolectric tests of the download engine against a local HTTP server from ServerTestBase. Each
 * test builds tasks through DownloadManager and records each run's start offset via
 * engine.taskCallbacks, state changes via a ProgressListener, and started/finished events via a
 * TaskListener. It then checks those along with the written bytes and the task and record lists.
 * HeldDao parks a worker inside its first running save, giving a fixed point to pause, remove or
 * kill a task part-way. restart() re-inits the manager over the same table to act as an app
 * restart.
 */
package app.download;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.telvafen.dabaoapp.ServerTestBase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class DownloadEngineTest extends ServerTestBase {
    /**
     * 1 MiB = 1048576 bytes, the expected file length; byte i of a served file must equal i % 251.
     */
    static final int SIZE = 1048576;

    /** The table, holding the worker at its first save of a running task until go is counted down. */
    public static class HeldDao extends DownloadDao {
        /**
         * reached signals that a worker is parked and go releases it. Both count from 1, so only
         * the first running save ever blocks.
         */
        public final CountDownLatch reached = new CountDownLatch(1), go = new CountDownLatch(1);

        public HeldDao(Context context) {
            super(context);
        }

        @Override
        public boolean update(DownloadInfo task) {
            // The row is written before blocking, so a new engine reading the table sees this
            // save.
            boolean saved = super.update(task);
            // Once reached is at 0, later saves pass straight through.
            if (task.state == 1 && reached.getCount() > 0) {
                reached.countDown();
                try {
                    go.await();
                } catch (InterruptedException e) {
                    // Turns an interrupt of the parked worker thread into an unchecked failure.
                    throw new RuntimeException(e);
                }
            }
            return saved;
        }

        /** Installs itself in the engine and waits until a running task is held. */
        public static HeldDao hold(DownloadManager dm, Runnable start) throws InterruptedException {
            HeldDao dao = new HeldDao(RuntimeEnvironment.getApplication());
            // Swapped in before start runs, so saves made through engine.dao from then on go
            // through this instance.
            dm.engine.dao = dao;
            start.run();
            // Blocks the test thread until a worker is parked at a running save.
            dao.reached.await();
            // Runs the main-looper messages posted so far, such as the started event, so listeners
            // have seen them.
            shadowOf(Looper.getMainLooper()).idle();
            return dao;
        }
    }

    Application app;
    DownloadManager dm;
    /**
     * Copy-on-write lists, because worker and main-looper callbacks add to them while the test
     * reads them.
     */
    List<Long> offsets = new CopyOnWriteArrayList<>();   // where each run starts
    List<Integer> states = new CopyOnWriteArrayList<>();
    List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        dm = DownloadManager.getInstance();
        watch();
    }

    void watch() {
        // Replaces the engine's callbacks with one that logs finishedLength, the offset each run
        // starts from.
        dm.engine.taskCallbacks = Collections.singletonList(info -> offsets.add(info.finishedLength));
        dm.addListener(new TaskListener() {
            public void onDeleted(DownloadInfo task) {
            }

            public void onFinished(boolean ok, DownloadInfo task) {
                events.add("finished " + ok);
            }

            public void onStarted(DownloadInfo task) {
                events.add("started");
            }
        });
    }

    /** A restart of the app: a new engine over the same table. */
    void restart() {
        // The new engine does not carry the old engine's listener or callbacks, so watch runs
        // again.
        dm.init(app, 3);
        watch();
    }

    DownloadTask newTask(long id, String apk) {
        // Serves from /apk/<apk> and saves as game<id>.apk, with source pkg<id>.
        DownloadTask task = dm.newTaskBuilder(id, server.base() + "/apk/" + apk, "game" + id + ".apk").setSource("pkg" + id).build();
        task.setListener(new ProgressListener() {
            public void onProgress(String key, long finished, long total) {
            }

            public void onStateChanged(String key, int state) {
                states.add(state);
            }
        });
        return task;
    }

    static DownloadInfo info(DownloadManager dm, String key) {
        // Searches a copy of the records and returns null when the key is absent.
        for (DownloadInfo i : dm.getTaskInfos()) if (i.key.equals(key)) return i;
        return null;
    }

    static void assertServedBytes(DownloadInfo info) throws Exception {
        byte[] got = Files.readAllBytes(new File(info.path).toPath());
        assertEquals(SIZE, got.length);
        // Fails at the first wrong byte; for example, byte 251 must be 0.
        for (int i = 0; i < got.length; i++) if (got[i] != (byte) (i % 251)) fail("byte " + i);
    }

    @Test
    public void pausedTaskResumesFromItsOffsetWithARangeRequestAndTheSameBytes() throws Exception {
        DownloadTask task = newTask(1, "game-star.apk");
        DownloadInfo info = info(dm, task.key);
        // Building a task already creates its record, in state 0.
        assertEquals(0, info.state);
        HeldDao dao = HeldDao.hold(dm, task::resume);
        // Pauses while the worker is parked mid-download, then lets it go on to see the pause.
        task.pause();
        dao.go.countDown();
        waitFor(() -> info.state == 4 && states.contains(4));
        long offset = info.finishedLength;
        // The pause kept a partial file: some bytes, but not all.
        assertTrue(offset > 0 && offset < SIZE);
        // A paused task is still listed.
        assertEquals(1, dm.getTasks().size());

        task.resume();
        waitFor(() -> info.isFinished() && states.contains(2));
        // Runs started at 0 and then at the saved offset, so the resume continued instead of
        // starting over; assertServedBytes then shows the joined file is whole.
        assertEquals(List.of(0L, offset), offsets);
        assertServedBytes(info);
        // The pause is reported as finished false, after started.
        assertEquals(List.of("started", "finished false"), events.subList(0, 2));
        assertEquals("finished true", events.get(events.size() - 1));
        // Success removes the task but keeps its record, still first in getTaskInfos.
        assertTrue(dm.getTasks().isEmpty());
        assertSame(info, dm.getTaskInfos().get(0));
    }

    @Test
    public void taskSavedPartWaySurvivesARestartAndResumesFromItsOffset() throws Exception {
        DownloadTask task = newTask(1, "game-star.apk");
        HeldDao dao = HeldDao.hold(dm, task::resume);
        // Killed part-way: its worker stops, a new engine reads the table.
        dm.engine.workers.get(task.key).cancel();
        // Cancelling the parked worker stands for the process dying. The new engine reads the row
        // saved in state 1 before the old worker is released.
        restart();
        // Lets the cancelled old worker leave update.
        dao.go.countDown();
        DownloadTask restored = dm.getTasks().get(0);
        DownloadInfo info = info(dm, task.key);
        assertEquals(task.key, restored.key);
        // init turned the saved state 1 into paused (4).
        assertEquals(4, info.state);
        long offset = info.finishedLength;
        assertTrue(offset > 0 && offset < SIZE);

        restored.resume();
        waitFor(info::isFinished);
        // As in the pause test: first run at 0, restored run at the saved offset.
        assertEquals(List.of(0L, offset), offsets);
        assertServedBytes(info);

        // A finished record stays in the table but is no task; deleteRecord drops the record.
        restart();
        assertTrue(dm.getTasks().isEmpty());
        assertTrue(info(dm, task.key).isFinished());
        dm.deleteRecord(info(dm, task.key));
        assertTrue(dm.getTaskInfos().isEmpty());
        // The deletion reached the table, so a fresh engine finds no records.
        restart();
        assertTrue(dm.getTaskInfos().isEmpty());
    }

    @Test
    public void failedTaskStaysRestartStartsOverRemoveDropsTheTask() throws Exception {
        // A file the server cannot serve, expected to end in error state 3.
        DownloadTask missing = newTask(1, "none.apk");
        missing.resume();
        waitFor(() -> states.contains(3));
        assertEquals("finished false", events.get(events.size() - 1));
        // A failed task stays listed.
        assertEquals(1, dm.getTasks().size());

        // restart() on a paused part-way task downloads it again from the start.
        DownloadTask task = newTask(2, "game-sea.apk");
        DownloadInfo info = info(dm, task.key);
        HeldDao dao = HeldDao.hold(dm, task::resume);
        task.pause();
        dao.go.countDown();
        waitFor(() -> info.state == 4);
        // Restarts the paused task from byte 0.
        task.restart();
        waitFor(info::isFinished);
        // Three runs, all from 0: the failed task, task 2's first run, and its restart.
        assertEquals(List.of(0L, 0L, 0L), offsets);
        assertServedBytes(info);

        // remove() on a running task: it leaves the lists and the table and reports nothing more.
        DownloadTask running = newTask(3, "game-fruit.apk");
        // Parks a third task while it is running.
        dao = HeldDao.hold(dm, running::resume);
        running.remove();
        // Cleared after remove, so only what happens after the worker is released is counted.
        states.clear();
        events.clear();
        dao.go.countDown();
        // Gives the released worker time to finish on its thread, then runs any posts; removeTask
        // already dropped its queued state notifier.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), states);
        assertEquals(List.of(), events);
        assertNull(info(dm, running.key));
        // Only the failed task is left; task 2 finished and task 3 was removed.
        assertEquals(1, dm.getTasks().size());
        restart();
        // Two records stay across the restart, the failed one and task 2; the removed task's row
        // is gone.
        assertEquals(2, dm.getTaskInfos().size());
        assertNull(info(dm, running.key));
        // Error state 3 survives a restart, because init changes only states 1 and 5.
        assertEquals(3, info(dm, missing.key).state);
    }

    @Test
    public void resumeFromAServerIgnoringRangeWritesTheWholeFileFromTheStart() throws Exception {
        // A server that ignores Range and answers every request with 200 and the full body.
        HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] body = new byte[SIZE];
        for (int i = 0; i < SIZE; i++) body[i] = (byte) (i % 251);
        plain.createContext("/", ex -> {
            ex.sendResponseHeaders(200, SIZE);
            ex.getResponseBody().write(body);
            ex.close();
        });
        plain.start();
        try {
            DownloadTask task = dm.newTaskBuilder(1, "http://127.0.0.1:" + plain.getAddress().getPort() + "/a.apk", "a.apk").build();
            DownloadInfo info = info(dm, task.key);
            // Pretends 4096 bytes were already saved. The file must still end up exactly SIZE
            // bytes long, not 4096 + SIZE, so the whole body has to be written from the start.
            info.finishedLength = 4096;
            info.contentLength = SIZE;
            task.resume();
            waitFor(info::isFinished);
            assertServedBytes(info);
        } finally {
            plain.stop(0);
        }
    }

    @Test
    public void waitingTaskPausedStaysPausedAndIsSaved() throws Exception {
        // One thread, so the second task waits in the queue while the first is parked.
        dm.init(app, 1);   // one download at a time: the second task waits
        watch();
        DownloadTask first = newTask(1, "game-star.apk");
        HeldDao dao = HeldDao.hold(dm, first::resume);
        DownloadTask second = newTask(2, "game-sea.apk");
        DownloadInfo info = info(dm, second.key);
        second.resume();
        // Paused while still queued, before its run starts.
        second.pause();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, info.state);
        dao.go.countDown();
        // Waits until the paused record is saved and the first task has finished, which frees the
        // pool thread.
        waitFor(() -> dm.engine.dao.exists(info) && info(dm, first.key).isFinished());
        assertEquals(4, info.state);
        // Only the first task ever started a run; the paused one stayed paused after the thread
        // freed.
        assertEquals(List.of(0L), offsets);
        restart();
        // After a restart the paused task is the only task, still in state 4.
        assertEquals(second.key, dm.getTasks().get(0).key);
        assertEquals(4, info(dm, second.key).state);
    }
}
