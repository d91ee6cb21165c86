/*
 * Runs one HTTP download on the engine's executor, writing the body into the task's file and
 * resuming from the saved byte count with a Range request. State and progress live on the
 * DownloadInfo and are announced by posting runnables to the engine's handler, where listeners run
 * under a lock on the DownloadWorker class. Pause and cancel flags are checked between reads;
 * pause and finish are saved through the DAO, while cancel and success end in release().
 */
package app.download;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class DownloadWorker implements Runnable {
	public DownloadEngine engine;
	public volatile boolean cancelled;
	public volatile boolean paused;

	public DownloadInfo task;
	public List<ProgressListener> listeners;

	// 任务状态：1 下载中，2 已完成，3 出错，4 已暂停，5 连接中
	public Runnable stateNotifier = new Runnable() {
		@Override
		public void run() {
			// A notice posted again while the last one ran finds the worker already released.
			if(task == null) {
				return;
			}
			synchronized(DownloadWorker.class) {
				for(ProgressListener l : listeners) {
					l.onStateChanged(task.key, task.state);
				}
			}
			// Only states 1 to 4 reach the engine's task listeners; state 5, connecting, is seen
			// by progress listeners alone. Success releases the worker, so later notices stop at
			// the null check.
			switch(task.state) {
				case 1:
					engine.dispatchStarted(task);
					break;
				case 2:
					engine.dispatchFinished(true, task);
					release();
					break;
				case 3:
				case 4:
					engine.dispatchFinished(false, task);
					break;
			}
		}
	};

	public Runnable progressNotifier = new Runnable() {
		@Override
		public void run() {
			synchronized(DownloadWorker.class) {
				for(ProgressListener l : listeners) {
					l.onProgress(task.key, task.finishedLength, task.contentLength);
				}
			}
		}
	};


	public void addListener(ProgressListener listener) {
		synchronized(DownloadWorker.class) {
			if(listener != null && !listeners.contains(listener)){
				// A newly added listener hears the current state at once; a null or already
				// present listener is ignored.
				listener.onStateChanged(task.key, task.state);
				listeners.add(listener);
			}
		}
	}

	public void cancel() {
		cancelled = true;
	}

	public void pause(){
		paused = true;
		// While still connecting no read loop is running to see the flag, so the paused state is
		// announced here; a running download announces and stores it itself.
		if(5 != task.state){
			return;
		}
		updateState(4, false);
	}

	public final void release() {
		synchronized(DownloadWorker.class) {
			listeners.clear();
			engine = null;
			task = null;
		}
	}

	public void removeListener(ProgressListener listener) {
		synchronized(DownloadWorker.class) {
			if(listener != null && listeners.contains(listener)){
				listeners.remove(listener);
			}
		}
	}

	public void run() {
		if(!prepare()) {
			return;
		}
		HttpURLConnection conn = null;
		InputStream in = null;
		RandomAccessFile raf = null;
		long finished = task.finishedLength;
		long contentLength = task.contentLength;
		try {
			conn = (HttpURLConnection) new URL(task.url).openConnection();
			// 允许与用户交互
			conn.setAllowUserInteraction(true);
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			conn.setRequestMethod("GET");
			// Resuming asks for the remainder: 1000 of 5000 bytes done sends bytes=1000-5000.
			// Otherwise the length comes from the response header, and an unknown length of -1
			// leads to state 3.
			if(finished != 0 && contentLength > 0) {
				conn.setRequestProperty("Range", "bytes=" + finished + "-" + contentLength);
			} else {
				contentLength = conn.getContentLength();
			}
			int code = conn.getResponseCode();
			if(contentLength > 0 && (code == HttpURLConnection.HTTP_OK ||
					code == HttpURLConnection.HTTP_PARTIAL)){
				in = conn.getInputStream();
				raf = new RandomAccessFile(new File(task.path), "rw");
				// A server that ignores Range answers 200 with the whole file, written from offset zero.
				if(code == HttpURLConnection.HTTP_OK) {
					finished = 0;
				}
				raf.seek(finished);

				byte[] b = new byte[8 * 1024];
				int len;
				int bytesSinceSync = 0;
				while(!cancelled && !paused && (len = in.read(b)) != -1) {
					raf.write(b, 0, len);
					finished += len;
					updateProgress(finished, contentLength);
					bytesSinceSync += len;
					// The file is synced to disk before the row is updated, so the saved byte
					// count never runs ahead of the data on disk.
					if(bytesSinceSync >= 128 * 1024) {
						raf.getFD().sync();
						engine.dao.update(task);
						bytesSinceSync = 0;
					}
				}
				conn.disconnect();

				// Cancel ends without touching the stored row; pause and completion both save
				// their final state.
				if(cancelled) {
					release();
				} else if(paused) {
					updateState(4, true);
				} else {
					task.finishTime = System.currentTimeMillis();
					updateState(2, true);
				}
			} else {
				updateState(3, true);
			}
		} catch(Exception e) {
			updateState(3, true);
		} finally {
			try {
				if(raf != null) {
					raf.close();
				}
				if(in != null) {
					in.close();
				}
			} catch(IOException e) {
				e.printStackTrace();
			}
			if(conn != null) {
				conn.disconnect();
			}
		}
	}

	public void start(){
		submit();
	}

	public boolean isDownloading() {
		return 1 == task.state;
	}

	public DownloadWorker(DownloadEngine engine, DownloadInfo task) {
		super();
		this.engine = engine;
		this.task = task;
		this.listeners = new ArrayList<>();
	}

	public final boolean prepare() {
		// Returns true only when the download should proceed; a pause requested while queued saves
		// state 4, inserting the row if it is new.
		if(cancelled) {
			release();
			return false;
		} else if(paused) {
			updateState(4, false);
			if(!engine.dao.exists(task)) {
				engine.dao.insert(task);
			} else {
				engine.dao.update(task);
			}
			return false;
		}
		updateState(1, false);
		updateProgress(task.finishedLength, task.contentLength);
		if(engine.taskCallbacks != null) {
			for(DownloadManager.TaskCallback c : engine.taskCallbacks) {
				c.onPrepare(task);
			}
		}
		if(!engine.dao.exists(task)) {
			engine.dao.insert(task);
		}
		return true;
	}

	public final void updateProgress(long finishedLength, long contentLength) {
		task.finishedLength = finishedLength;
		task.contentLength = contentLength;
		// Removing the pending notice first coalesces bursts, so the handler reports only the
		// latest values.
		engine.handler.removeCallbacks(progressNotifier);
		engine.handler.post(progressNotifier);
	}

	public final void updateState(int state, boolean dbUpdate) {
		task.state = state;
		if(dbUpdate){
			engine.dao.update(task);
		}
		engine.handler.removeCallbacks(stateNotifier);
		engine.handler.post(stateNotifier);
	}

	public void submit() {
		if(isDownloading()){
			return;
		}
		// A task already downloading is not queued twice; otherwise it shows state 5 and clears
		// any earlier pause before going to the executor.
		updateState(5, false);
		paused = false;
		engine.executor.submit(this);
	}
}
