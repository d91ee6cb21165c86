package app.download;

/**
 * 进度监听器。
 */
public interface ProgressListener {
	/**
	 * 下载进度更新时调用。
	 *
	 * @param finishedLength 已下载字节数
	 * @param contentLength 文件总字节数
	 */
	void onProgress(String key, long finishedLength, long contentLength);

	/**
	 * 任务状态变更(DownloadInfo.STATE_**)时调用
	 * 
	 * @param key
	 * @param state
	 */
	void onStateChanged(String key, int state);
}
