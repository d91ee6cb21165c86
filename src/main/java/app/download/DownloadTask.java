/*
 * Represents one download request: it derives a record key and a target path, registers itself
 * with the engine on construction, and forwards restart, pause, resume and remove to the engine.
 * Tasks are equal when their keys match and sort by creation time. The Builder checks url and name
 * before constructing, and a second constructor restores a task from a stored DownloadInfo.
 */
package app.download;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;

public class DownloadTask implements Comparable<DownloadTask>{
	public static final String DEFAULT_DIR = Environment.getExternalStorageDirectory().getPath() + File.separator + "Download";
	public DownloadEngine engine;
	public ProgressListener listener;
	public String path;
	public String url;
	public String name;
	public String extras;
	public String source;
	public long taskId;
	public String key;
	public long createTime;
	public long sequence;

	public DownloadTask(DownloadEngine engine, long taskId, String url, String name, String source, String extras, ProgressListener listener){
		this.engine = engine;
		this.taskId = taskId;
		this.url = url;
		this.name = name;
		// Files land directly in the shared Download folder under the given name, so two tasks
		// with the same name share one path.
		this.path = DEFAULT_DIR + File.separator + name;
		this.source = source;
		// buildKey reads taskId and name, so both must be assigned before this line.
		this.key = buildKey();
		this.extras = extras;
		this.listener = listener;
		engine.addTask(this);
	}

	public DownloadTask(DownloadEngine engine, DownloadInfo task, ProgressListener listener){
		this.engine = engine;
		this.taskId = task.downloadId;
		this.url = task.url;
		this.name = task.name;
		this.path = task.path;
		this.source = task.source;
		this.key = task.key;
		this.extras = task.extras;
		this.createTime = task.createTime;
		this.listener = listener;
		engine.addTask(this);
	}

	/**
	 * 根据任务参数构建
	 * @return
	 */
	public final String buildKey() {
		// @formatter:off
		StringBuilder sb = new StringBuilder()
				.append(taskId);
		// The key is the id plus the extension after the last dot: taskId 42 with name a.tar.gz
		// gives 42.gz, and a name with no dot gives just 42.
		int idx = name.lastIndexOf(".");
		if (idx >= 0) {
			sb.append(name.substring(idx));
		}
		// @formatter:on
		return sb.toString();
	}

	/**
	 * 删除已下载的部分，从头重新下载
	 */
	public void restart(){
		engine.restartTask(this);
	}

	/**
	 * 取消任务
	 */
	public void remove(){
		engine.removeTask(this);
		listener = null;
	}

	/**
	 * 恢复任务
	 */
	public void resume(){
		engine.resumeTask(this);
	}

	/**
	 * 暂停任务
	 */
	public void pause(){
		engine.pauseTask(this);
	}

	public DownloadInfo toInfo(){
		return new DownloadInfo(taskId, key, url, name, path, source, extras);
	}

	@Override
	public boolean equals(Object o) {
		if(this == o) return true;
		if(o == null || DownloadTask.class != o.getClass()) return false;
		DownloadTask that = (DownloadTask) o;
		if(key != null ? !key.equals(that.key) : that.key != null) return false;
		return true;
	}

	@Override
	public int hashCode() {
		return key != null ? key.hashCode() : 0;
	}

	public int compareTo(DownloadTask d) {
		long v = this.createTime - d.createTime;
		// Maps the difference to -1, 0 or 1: createTime 1000 against 400 gives 600, so this task
		// sorts after the other.
		return v == 0 ? 0 :(v > 0 ? 1 : -1);
	}

	public void setListener(ProgressListener listener){
		if(this.listener == listener){
			return;
		}
		// The old listener is detached first; a null argument leaves the task with no bound
		// listener, and passing the current listener again does nothing.
		engine.unbindListener(this);
		this.listener = listener;
		if(listener != null){
			engine.bindListener(this);
		}
	}

	public static class Builder {
		public DownloadEngine engine;
		public ProgressListener listener;

		public long taskId;
		public String url;
		public String name;
		public String extras;
		public String source;

		public Builder(DownloadEngine engine) {
			this.engine = engine;
		}

		public Builder setExtras(String extras) {
			this.extras = extras;
			return this;
		}

		public Builder setTaskId(long taskId) {
			this.taskId = taskId;
			return this;
		}

		public Builder setName(String name) {
			this.name = name;
			return this;
		}

		public Builder setSource(String source){
			this.source = source;
			return this;
		}

		public Builder setUrl(String url) {
			this.url = url;
			return this;
		}

		public DownloadTask build() {
			if(TextUtils.isEmpty(url) || TextUtils.isEmpty(name)){
				throw new IllegalArgumentException("url or name can't be empty!");
			}
			return new DownloadTask(engine, taskId, url, name, source ,extras, listener);
		}
	}

}
