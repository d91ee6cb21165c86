/*
 * Tracks downloads in three structures kept in step by key: tasks for unfinished work, infos for
 * every saved record, and workers with one DownloadWorker per live task. A fixed thread pool and a
 * main-looper Handler are held for the workers. init must run first, because it creates the
 * DownloadDao that removeTask and deleteRecord write to; it then loads saved records and rebuilds
 * tasks for unfinished ones. Calls enter by task.key through add, pause, resume, restart and
 * remove, and outcomes go out to the registered TaskListeners through dispatchStarted and
 * dispatchFinished.
 */
package app.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 下载引擎：在线程池中运行 DownloadWorker，在主线程分发状态。
 */
public class DownloadEngine {
	public DownloadDao dao;
	public Handler handler;
	public ExecutorService executor;
	public List<DownloadManager.TaskCallback> taskCallbacks;

	/**
	 * Copy-on-write, so the dispatch loops can run while listeners are being added.
	 */
	public List<TaskListener> listeners = new CopyOnWriteArrayList<>();
	// 未完成的任务
	public List<DownloadTask> tasks = new CopyOnWriteArrayList<>();
	// 所有保存的任务记录，包括已完成的
	public List<DownloadInfo> infos = new CopyOnWriteArrayList<>();
	/**
	 * A task that finishes successfully or is removed loses its entry here, so later key lookups
	 * for it return null.
	 */
	public Map<String, DownloadWorker> workers = new ConcurrentHashMap<>();

	/**
	 * threadNum sizes the pool, so at most that many submitted jobs run at once. With 1, a second
	 * download waits for the first to finish.
	 */
	public DownloadEngine(int threadNum) {
		handler = new Handler(Looper.getMainLooper());
		executor = Executors.newFixedThreadPool(threadNum);
	}

	/**
	 * 恢复保存的任务：未完成的重新成为任务，中断时正在下载的恢复为已暂停。
	 */
	public void init(Context context) {
		dao = new DownloadDao(context);
		// addAll appends to what the list already holds, in the order dao.queryAll returns.
		infos.addAll(dao.queryAll());
		for(DownloadInfo info : infos) {
			if(info.isFinished()) {
				continue;
			}
			// A record saved as downloading (1) or connecting (5) cannot still be running after a
			// reload, so it comes back as paused (4). For example, a row saved at state 1 with
			// 300000 bytes done becomes paused at 300000, and the next resume continues from
			// there.
			if(info.state == 1 || info.state == 5) {
				info.state = 4;
			}
			// The engine is handed to the new task, and the result is not kept here. tasks is
			// ordered right after.
			new DownloadTask(this, info, null);
		}
		// Sorts by DownloadTask's own ordering, so the restored list does not depend on the order
		// the table returned.
		Collections.sort(tasks);
	}

	/**
	 * Reuses an existing record for the key, so a restored task keeps its saved offset and state.
	 * Only an unseen key gets a new record, with createTime stamped on both task and record.
	 */
	public void addTask(DownloadTask task) {
		DownloadInfo info = findInfo(task.key);
		if(info == null) {
			info = task.toInfo();
			info.createTime = task.createTime = System.currentTimeMillis();
			// Inserting at index 0 puts the newest record first in getTaskInfos.
			infos.add(0, info);
		}
		tasks.add(task);
		// tasks.add does not check for duplicates, while put keeps only the latest worker for a
		// key.
		workers.put(task.key, new DownloadWorker(this, info));
	}

	/**
	 * Linear search that returns the first record with an equal key, or null when none matches.
	 * Every record's key must be non-null, because equals is called on it.
	 */
	public final DownloadInfo findInfo(String key) {
		for(DownloadInfo info : infos) {
			if(info.key.equals(key)) {
				return info;
			}
		}
		return null;
	}

	public void addListener(TaskListener l) {
		// Null and already-registered listeners are ignored, so registering the same object twice
		// still gives one call per event.
		if(l != null && !listeners.contains(l)) {
			listeners.add(l);
		}
	}

	public List<DownloadTask> getTasks() {
		// Returns a copy, so callers can neither change the engine's list nor see later changes.
		return new ArrayList<>(tasks);
	}

	public List<DownloadInfo> getTaskInfos() {
		return new ArrayList<>(infos);
	}

	/**
	 * Runs the callback synchronously on the caller's thread, with a snapshot of all records.
	 */
	public void queryTasks(QueryCallback c) {
		c.onResult(getTaskInfos());
	}

	public void pauseTask(DownloadTask task) {
		// Needs a worker under task.key; a task that has finished or been removed no longer has
		// one.
		workers.get(task.key).pause();
	}

	public void resumeTask(DownloadTask task) {
		workers.get(task.key).start();
	}

	/**
	 * 取消任务：停止下载，任务和记录一起删除。
	 */
	public void removeTask(DownloadTask task) {
		// The worker is taken out of the map first, so later lookups for this key (bind, pause,
		// dispatch) find nothing.
		DownloadWorker worker = workers.remove(task.key);
		if(worker != null) {
			// Stops the worker before the lists and the table are cleaned.
			worker.cancel();
			// 取消的任务会被释放，不再分发它排队中的状态
			handler.removeCallbacks(worker.stateNotifier);
		}
		tasks.remove(task);
		DownloadInfo info = findInfo(task.key);
		if(info != null) {
			infos.remove(info);
		}
		// Deletes using a record built from the task, so the stored row is targeted even when no
		// in-memory record was found.
		dao.delete(task.toInfo());
	}

	/**
	 * 删除已下载的部分，从头重新下载。
	 */
	public void restartTask(DownloadTask task) {
		DownloadWorker worker = workers.get(task.key);
		// Setting both lengths to 0 on the worker's record makes the next start request from byte
		// 0, which is why a restarted run reports offset 0.
		worker.task.finishedLength = 0;
		worker.task.contentLength = 0;
		worker.start();
	}

	/**
	 * 删除一条任务记录。
	 */
	public void deleteRecord(DownloadInfo info) {
		// Drops the record from storage and from infos only; tasks and workers are untouched.
		dao.delete(info);
		infos.remove(info);
	}

	/**
	 * Attaches the task's own listener to its worker. This does nothing when the key has no
	 * worker.
	 */
	public void bindListener(DownloadTask task) {
		DownloadWorker worker = workers.get(task.key);
		if(worker != null) {
			worker.addListener(task.listener);
		}
	}

	public void unbindListener(DownloadTask task) {
		DownloadWorker worker = workers.get(task.key);
		if(worker != null) {
			worker.removeListener(task.listener);
		}
	}

	public void dispatchStarted(DownloadInfo info) {
		for(TaskListener l : listeners) {
			l.onStarted(info);
		}
	}

	/**
	 * 下载成功的任务离开任务列表，记录留在 getTaskInfos 中。
	 */
	public void dispatchFinished(boolean succeeded, DownloadInfo info) {
		// Only success drops the worker and the task, so a failed task stays listed with its
		// worker and can be resumed or restarted. Its record stays in infos either way.
		if(succeeded) {
			workers.remove(info.key);
			for(DownloadTask task : tasks) {
				if(task.key.equals(info.key)) {
					// Removing inside the for-each is allowed because a CopyOnWriteArrayList
					// iterates over a snapshot.
					tasks.remove(task);
				}
			}
		}
		for(TaskListener l : listeners) {
			l.onFinished(succeeded, info);
		}
	}
}
