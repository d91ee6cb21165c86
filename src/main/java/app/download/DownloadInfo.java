/*
 * Mutable record of one download. The same object is held both in the engine's infos list and by
 * its DownloadWorker, so a change made through one is seen by the other.
 */
package app.download;

/**
 * 下载任务信息，即 DownloadDao 保存的一条记录。
 */
public class DownloadInfo {
	public String key;
	public String url;
	public String name;
	public String path;
	public String source;
	public String extras;
	public long downloadId;
	public long createTime;
	public long finishTime;
	public long contentLength;
	public long finishedLength;
	// 任务状态：0 未开始，1 下载中，2 已完成，3 出错，4 已暂停，5 连接中
	public int state;

	public DownloadInfo() {
	}

	/**
	 * Times, lengths and state are left at 0, so a new record starts as not started with nothing
	 * downloaded.
	 */
	public DownloadInfo(long taskId, String key, String url, String name, String path, String source, String extras) {
		this.downloadId = taskId;
		this.key = key;
		this.url = url;
		this.name = name;
		this.path = path;
		this.source = source;
		this.extras = extras;
	}

	/**
	 * True only for state 2; errors and pauses count as unfinished.
	 */
	public boolean isFinished() {
		return state == 2;
	}
}
