/*
 * Receives task deletion, start and finish events, finish carrying a success flag.
 */
package app.download;

public interface TaskListener {
	void onDeleted(DownloadInfo task);

	void onFinished(boolean succeeded, DownloadInfo task);

	void onStarted(DownloadInfo task);
}
