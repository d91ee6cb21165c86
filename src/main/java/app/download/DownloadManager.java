/*
 * Exposes the download engine through a process-wide singleton: callers run init once with a
 * context and thread count, then add listeners, build tasks and query records, each call passing
 * straight to the engine. Most methods assert that the engine is set, so calling them before init
 * fails with an assertion error.
 */
package app.download;

import android.content.Context;

import java.util.List;

import junit.framework.Assert;

/**
 * 下载管理器。
 */
public class DownloadManager {

    public DownloadEngine engine;

    public static DownloadManager getInstance() {
        return Holder.getInstance();
    }

    public DownloadManager() {
    }

    /**
     * 添加下载任务状态监听器。
     *
     * @param l 事件监听器
     */
    public void addListener(TaskListener l) {
        Assert.assertNotNull(engine);
        engine.addListener(l);
    }

    public void removeListener(TaskListener l) {
        Assert.assertNotNull(engine);
        engine.listeners.remove(l);
    }

    /**
     * 删除一条任务记录
     *
     * @param task
     */
    public void deleteRecord(DownloadInfo task) {
        Assert.assertNotNull(engine);
        engine.deleteRecord(task);
    }

    /**
     * 获取所有下载任务信息
     *
     * @return 所有下载任务信息
     */
    public List<DownloadInfo> getTaskInfos() {
        return engine.getTaskInfos();
    }

    /**
     * 获取所有下载任务
     *
     * @return 所有下载任务
     */
    public List<DownloadTask> getTasks() {
        Assert.assertNotNull(engine);
        return engine.getTasks();
    }

    public void init(Context context, int threadNum) {
        // Each call replaces the engine, so tasks and listeners registered on an earlier engine
        // are no longer reached through this manager.
        engine = new DownloadEngine(threadNum);
        engine.init(context);
    }

    /**
     * 创建下载任务
     *
     * @param taskId   任务ID
     * @param url      下载地址
     * @param fileName 下载文件名称
     * @return 下载任务
     */
    public DownloadTask.Builder newTaskBuilder(long taskId, String url, String fileName) {
        Assert.assertNotNull(engine);
        // The builder is prefilled with id, url and file name; build() on it registers the new
        // task with this engine.
        DownloadTask.Builder builder = new DownloadTask.Builder(engine);
        builder.setTaskId(taskId);
        builder.setUrl(url);
        builder.setName(fileName);
        return builder;
    }

    /**
     * 查询所有下载任务
     *
     * @param c 查询结果回调
     */
    public void queryTasks(QueryCallback c) {
        Assert.assertNotNull(engine);
        engine.queryTasks(c);
    }

    public static class Holder {
        /**
         * Created eagerly when Holder is first loaded, so getInstance returns the same object
         * every time.
         */
        public static DownloadManager INSTANCE = new DownloadManager();

        public static DownloadManager getInstance() {
            return INSTANCE;
        }
    }

    /**
     * 下载任务回调
     */
    public interface TaskCallback {
        void onPrepare(DownloadInfo task);
    }
}
