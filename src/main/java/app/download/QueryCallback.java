package app.download;

import java.util.List;

/**
 * Receives the result of a task query.
 */
public interface QueryCallback {
	/**
	 * 查询结果
	 *
	 * @param tasks 查询结果任务列表
	 */
	void onResult(List<DownloadInfo> tasks);
}
