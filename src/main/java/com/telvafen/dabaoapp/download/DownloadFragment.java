/*
 * Shows the downloads known to the shared DownloadManager in two lists: tasks still held as
 * download tasks, and finished records; entries whose name contains "_vu" are left out of both.
 * onCreate takes a snapshot of both lists and registers a task listener, which onDestroy removes
 * again. Each active row's holder becomes its task's progress listener: it updates the status
 * text, the progress button and a sampled speed, and its last reported state decides what a button
 * click does. Deletes, finishes and package changes all end in updateVisibility, which recomputes
 * the tab count and which lists or empty view are shown. The host activity must be a
 * DownloadActivity, because rows call it to open an APK or launch a package.
 */
package com.telvafen.dabaoapp.download;

import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.telvafen.dabaoapp.R;
import com.telvafen.dabaoapp.ui.view.DownloadProgressButton;

import app.dialog.DeleteMenuPopup;
import app.dialog.MessageDialog;
import app.download.DownloadInfo;
import app.download.DownloadManager;
import app.download.DownloadTask;
import app.download.ProgressListener;
import app.download.TaskListener;
import app.util.ClickDebouncer;
import app.util.StringUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.simple.eventbus.EventBus;

/**
 *
 *  下载管理
 */
public class DownloadFragment extends Fragment {

    private DownloadingAdapter downloadingAdapter;
    private FinishedAdapter finishedAdapter;
    private RecyclerView downloadRecycler;
    private RecyclerView finishedRecycler;
    private TextView emptyView;
    /**
     * Count of tasks in downloadTasks that have finished successfully; updateVisibility subtracts
     * it from the list size to get the tab count, and deleting a completed task decrements it
     * again.
     */
    private int removedCount = 0;

    private DownloadManager downloadManager;
    private List<DownloadTask> downloadTasks;
    private List<DownloadInfo> finishedInfos;

    /**
     * Registered in onCreate and removed in onDestroy, so it only reacts while the fragment
     * exists; events for tasks not in downloadTasks, such as the filtered "_vu" ones, are ignored.
     */
    private TaskListener taskListener = new TaskListener() {
        @Override
        public void onFinished(boolean success, DownloadInfo downloadInfo) {
            // The callback can arrive after the activity has started finishing; stopping here
            // keeps updateVisibility from touching a closing activity.
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            if (!containsTask(downloadInfo.downloadId)) {
                return;
            }
            // A failed download is not counted, so it still adds to the tab count.
            if (success) {
                removedCount++;
                updateVisibility();
            }
        }

        @Override
        public void onDeleted(DownloadInfo downloadInfo) {

        }

        @Override
        public void onStarted(DownloadInfo downloadInfo) {
            if (!containsTask(downloadInfo.downloadId)) {
                return;
            }
            updateVisibility();
        }
    };

    /**
     * Linear scan matching a listener's downloadId against each task's taskId; returns false on an
     * empty list.
     */
    private boolean containsTask(long taskId) {
        for (DownloadTask task : downloadTasks) {
            if (task.taskId == taskId) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getContext();
        downloadManager = DownloadManager.getInstance();
        downloadManager.addListener(taskListener);

        // get all download tasks
        List<DownloadTask> tasks = downloadManager.getTasks();
        // Snapshot taken once; later tasks created in the manager do not appear here until the
        // fragment is recreated.
        downloadTasks = new ArrayList<>();
        for (DownloadTask task : tasks) {
            if (!task.name.contains("_vu")) {
                downloadTasks.add(task);
            }
        }

        List<DownloadInfo> infos = downloadManager.getTaskInfos();
        finishedInfos = new ArrayList<>();
        for (DownloadInfo info : infos) {
            // Only finished records go to the second list, whatever their name.
            if (!info.isFinished()) {
                continue;
            }
            if (!info.name.contains("_vu")) {
                finishedInfos.add(info);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_download, container, false);
        emptyView = root.findViewById(R.id.tipsEmpty);
        downloadRecycler = root.findViewById(R.id.download_recycler_view);
        LinearLayoutManager manager = new LinearLayoutManager(getActivity(),
                LinearLayoutManager.VERTICAL, false);
        downloadRecycler.setLayoutManager(manager);
        downloadingAdapter = new DownloadingAdapter();
        downloadRecycler.setAdapter(downloadingAdapter);

        finishedRecycler = root.findViewById(R.id.download_recycler_view_finished);
        LinearLayoutManager finishedLayoutManager = new LinearLayoutManager(getActivity(),
                LinearLayoutManager.VERTICAL, false);
        finishedRecycler.setLayoutManager(finishedLayoutManager);
        finishedAdapter = new FinishedAdapter();
        finishedRecycler.setAdapter(finishedAdapter);

        // Shows the finished list early when it has entries; updateVisibility right after sets
        // both lists and the empty view from the current sizes anyway.
        if (finishedInfos != null && finishedInfos.size() > 0) {
            finishedRecycler.setVisibility(View.VISIBLE);
        }
        updateVisibility();
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with addListener in onCreate so the manager holds no listener for a destroyed
        // fragment.
        downloadManager.removeListener(taskListener);
    }

    /**
     * Entry point for the host: switches the matching visible row back to its
     * downloaded-but-not-installed look.
     */
    public void onPackageRemoved(String packageName) {
        updatePackageRows(packageName, false);
    }


    private boolean isPackageInstalled(String packageName) {
        // Fetches the whole installed-package list and compares names ignoring case;
        // FinishedAdapter calls this on every bind of a finished row.
        List<PackageInfo> packageInfos = getActivity().getPackageManager().getInstalledPackages(0);
        for (int i = 0; i < packageInfos.size(); i++) {
            if (packageInfos.get(i).packageName.equalsIgnoreCase(packageName)) {
                return true;
            }
        }
        return false;
    }

    //下载完成
    public void markDone(String packageName) {
        // Entry point for the host: switches the matching visible row to its installed look, with
        // a launch action.
        updatePackageRows(packageName, true);
    }

    /**
     * Searches active tasks first, then finished records, by exact source match, and updates only
     * the first hit; a package that appears in both lists only changes the active row. Empty
     * sources never match.
     */
    private void updatePackageRows(String packageName, boolean installed) {
        for (int i = 0; i < downloadTasks.size(); i++) {
            DownloadTask task = downloadTasks.get(i);
            if (!StringUtils.isEmpty(task.source) && task.source.equals(
                    packageName)) {
                updateItemButton(installed, i, false);
                return;
            }
        }

        for (int i = 0; i < finishedInfos.size(); i++) {
            DownloadInfo info = finishedInfos.get(i);
            if (!StringUtils.isEmpty(info.source) && info.source.equals(
                    packageName)) {
                updateItemButton(installed, i, true);
                return;
            }
        }

    }

    //更新view状态
    private void updateItemButton(boolean installed, int position, boolean isFinished) {
        View itemView = null;
        if (!isFinished) {
            // Bounds check against the chosen list before the position is used to index it below.
            if (position < 0 || position >= downloadTasks.size()) {
                return;
            }
            itemView = downloadRecycler.getLayoutManager().findViewByPosition(position);
        } else {
            if (position < 0 || position >= finishedInfos.size()) {
                return;
            }
            itemView = finishedRecycler.getLayoutManager().findViewByPosition(position);
        }
        // the item may not be laid out
        if (itemView == null) {
            return;
        }
        TextView statusView = itemView.findViewById(R.id.download_status);
        DownloadProgressButton button = itemView.findViewById(R.id.download_btn);
        if (installed) {
            statusView.setText("已完成");
            button.showInstalled();
            // Captured here so the click listener launches the package of the row as it was at
            // update time.
            final String packageName =
                    !isFinished ? downloadTasks.get(position).source : finishedInfos.get(
                            position).source;
            // Replaces the holder's own click listener on the button, so for an active row the
            // state-based handling in onClick no longer runs for that button.
            button.setOnClickListener(v -> onLaunchClick(packageName, v));
        } else {
            statusView.setText("已下载");
            button.showDownloaded();
            final String path = !isFinished ? downloadTasks.get(position).path
                    : finishedInfos.get(position).path;
            button.setOnClickListener(v -> onOpenClick(path, v));
        }
    }

    /**
     * Casts the host to DownloadActivity; any other host activity throws ClassCastException.
     */
    private void onOpenClick(String path, View v) {
        ((DownloadActivity) getActivity()).openApk(path);
    }

    private void onLaunchClick(String packageName, View v) {
        ((DownloadActivity) getActivity()).launchPackage(packageName);
    }

    public class DownloadViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, ProgressListener {

        private ImageView icon;
        private TextView name;
        private TextView status;
        private DownloadProgressButton button;
        // 0 init, 1 downloading, 2 completed, 3 error, 4 paused, 5 waiting, 8 installed
        int state;
        private String key;
        /**
         * Byte count and time of the last speed sample; onProgress measures speed against these
         * and moves them forward only every 500 ms or more.
         */
        private long lastBytes = 0;
        private long lastTime = System.currentTimeMillis();
        private DecimalFormat speedFormat = new DecimalFormat("0.0");

        /**
         * One listener, the holder itself, serves the close icon, the whole row and the button;
         * onClick tells them apart by view id.
         */
        public DownloadViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.download_icon);
            name = itemView.findViewById(R.id.download_name);
            status = itemView.findViewById(R.id.download_status);
            button = itemView.findViewById(R.id.download_btn);
            View close = itemView.findViewById(R.id.download_close);
            close.setOnClickListener(this);
            itemView.setOnClickListener(this);
            button.setOnClickListener(this);
        }

        @Override
        public void onStateChanged(String key, int state) {
            // Task listeners can be handed between recycled holders, so events for any key other
            // than the one bound here are dropped.
            if (!key.equals(this.key)) {
                return;
            }
            this.state = state;
            // States 8 and any other value leave the text unchanged; only waiting and error also
            // restyle the button.
            switch (state) {
                case 0:
                    status.setText("下载");
                    break;
                case 1:
                    status.setText("下载中");
                    break;
                case 4:
                    status.setText("已暂停");
                    break;
                case 2:
                    status.setText("下载完成");
                    break;
                case 5:
                    status.setText("未开始");
                    button.showWaiting();
                    break;
                case 3:
                    status.setText("下载失败");
                    button.showError();
                    break;
            }

            if (state == 2) {
                status.setTextColor(Color.parseColor("#2DC076"));
            } else if (state == 1) {
                status.setTextColor(Color.parseColor("#FFAE00"));
            } else {
                status.setTextColor(Color.parseColor("#999999"));
            }

        }

        @Override
        public void onProgress(String key, long current, long total) {
            if (!key.equals(this.key)) {
                return;
            }
            // Percent from 0 to 100; Math.max keeps a zero or unknown total from dividing by zero,
            // e.g. 50 of 200 gives 25.0.
            float progress = current * 100f / Math.max(total, 1);
            // keep the error state shown
            if (button.getState() == 3) {
                return;
            }
            button.setProgress(progress);
            // A zero count is the start of the download and has no speed to show yet.
            if (current == 0) {
                return;
            }
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastTime >= 500) {
                // Computed in long arithmetic, so the result is whole kilobytes per second before
                // widening to float; e.g. 512000 bytes over 500 ms gives 512000000 / 1024 =
                // 500000, then / 500 = 1000, shown as 1000.0KB/S.
                float speedKb = (current - lastBytes) * 1000 / 1024 / (currentTime - lastTime);
                // At 1024 KB/s or more the value switches to megabytes with one decimal, e.g.
                // 1048576 bytes in 1000 ms gives 1024, shown as 1.0M/S.
                if (speedKb < 1024) {
                    status.setText(speedKb + "KB/S");
                } else {
                    float speedMb = speedKb / 1024;
                    status.setText(speedFormat.format(speedMb) + "M/S");
                }
                lastBytes = current;
                lastTime = currentTime;
            }

        }

        public void setKey(String key) {
            this.key = key;
        }

        @Override
        public void onClick(View v) {
            // Drops rapid repeated taps so one press does not, for example, pause and then resume
            // a task.
            if (ClickDebouncer.isDoubleClick()) {
                return;
            }
            final int position = getAdapterPosition();
            // getAdapterPosition is NO_POSITION (-1) while the item is being removed or rebound.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            // Position indexes downloadTasks directly, so the list and the adapter must stay in
            // step; every removal also calls notifyItemRemoved.
            final DownloadTask task = downloadTasks.get(position);
            if (R.id.download_btn == v.getId()) {
                // Uses the state last pushed by onStateChanged: not started or failed restarts,
                // paused resumes, downloading or waiting pauses, completed opens the APK,
                // installed launches the package.
                switch (state) {
                    case 0:
                    case 3:
                        task.restart();
                        break;
                    case 4:
                        task.resume();
                        button.showDownloading();
                        break;
                    case 1:
                    case 5:
                        task.pause();
                        button.showPaused();
                        break;
                    case 2:
                        ((DownloadActivity) getActivity()).openApk(task.path);
                        break;
                    case 8:
                        ((DownloadActivity) getActivity()).launchPackage(task.source);
                        break;
                    default:
                        break;
                }
            } else if (R.id.download_close == v.getId()) {
                DeleteMenuPopup deleteMenuPopup = new DeleteMenuPopup(getActivity());
                deleteMenuPopup.setDeleteOnClickListener(new DeleteMenuPopup.DeleteListener() {
                    @Override
                    public void onDelete() {
                        // The popup may be confirmed after another path has already removed this
                        // task, so the delete only runs once.
                        if (!downloadTasks.contains(task)) {
                            return;
                        }
                        // Only an unfinished task posts the delete event, carrying its source; a
                        // completed one was counted in removedCount on finish, so that count is
                        // taken back instead.
                        if (state != 2) {
                            EventBus.getDefault().post(task.source, "event_tag_delete_dl_task");
                        } else {
                            removedCount--;
                        }
                        task.remove();
                        downloadTasks.remove(task);
                        // Uses the position captured when the close icon was clicked.
                        downloadingAdapter.notifyItemRemoved(position);
                        updateVisibility();
                    }
                });
                deleteMenuPopup.showAtAnchor(v);
            }
        }
    }

    //正在下载列表
    public class DownloadingAdapter extends RecyclerView.Adapter<DownloadViewHolder> {
        private LayoutInflater inflater;

        public DownloadingAdapter() {
            inflater = LayoutInflater.from(getContext());
        }

        @Override
        public void onBindViewHolder(DownloadViewHolder holder, int position) {
            DownloadTask task = downloadTasks.get(position);
            holder.setKey(task.key);
            task.setListener(holder);
            String url = task.extras;
            // Icon addresses without a scheme, such as ones starting with //, get "http:"
            // prepended before Glide loads them.
            if (!url.startsWith("http")) {
                url = "http:" + url;
            }
            Glide.with(getContext()).load(url).into(holder.icon);
            // Shown name drops ".apk" wherever it appears in the name.
            holder.name.setText(task.name.replace(".apk", ""));
        }

        @Override
        public DownloadViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.list_item_download, parent, false);
            return new DownloadViewHolder(view);
        }

        @Override
        public int getItemCount() {
            // Guards against a call before onCreate has built the list.
            return downloadTasks == null ? 0 : downloadTasks.size();
        }

    }

    //下载完成列表
    public class FinishedViewHolder extends RecyclerView.ViewHolder {

        private ImageView icon, close;
        private TextView name;
        private TextView status;
        private DownloadProgressButton button;

        public FinishedViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.download_icon);
            name = itemView.findViewById(R.id.download_name);
            status = itemView.findViewById(R.id.download_status);
            button = itemView.findViewById(R.id.download_btn);
            close = itemView.findViewById(R.id.download_close);
        }

        public void setKey(String key) {

        }
    }

    public class FinishedAdapter extends RecyclerView.Adapter<FinishedViewHolder> {

        private LayoutInflater inflater;

        public FinishedAdapter() {
            inflater = LayoutInflater.from(getContext());
        }

        @Override
        public void onBindViewHolder(final FinishedViewHolder holder, final int position) {
            final DownloadInfo info = finishedInfos.get(position);
            holder.setKey(info.key);
            holder.name.setText(info.name.replace(".apk", ""));
            String url = info.extras;
            if (!url.startsWith("http")) {
                url = "http:" + url;
            }
            Glide.with(getContext()).load(url).into(holder.icon);
            // Captured at bind time; the click listener below keeps this value until the row is
            // bound again.
            final boolean installed = isPackageInstalled(info.source);
            if (installed) {
                holder.status.setText("已完成");
                holder.button.showInstalled();
            } else {
                holder.status.setText("下载完成");
                holder.button.showDownloaded();
            }
            holder.status.setTextColor(Color.parseColor("#2DC076"));
            holder.button.setOnClickListener(v -> onItemAction(installed, info, v));
            // The adapter position is read at click time, not bind time, so it stays correct after
            // earlier rows are removed.
            holder.close.setOnClickListener(v -> onDeleteClick(holder.getAdapterPosition(), v));
        }

        /**
         * Removal happens only after the user confirms in the dialog; cancel does nothing.
         */
        private void onDeleteClick(final int position, View v) {
            new MessageDialog(getActivity(), "确认是否删除该下载任务", "确定",
                    true,
                    "取消", () -> removeItem(position)
                    , null).show();
        }

        private void onItemAction(boolean installed, DownloadInfo info, View v) {
            if (installed) {
                ((DownloadActivity) getActivity()).launchPackage(info.source);
            } else {
                ((DownloadActivity) getActivity()).openApk(info.path);
            }
        }

        @Override
        public int getItemCount() {
            return finishedInfos == null ? 0 : finishedInfos.size();
        }

        @Override
        public FinishedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.list_item_download, parent, false);
            return new FinishedViewHolder(view);
        }

        private void removeItem(int position) {
            // The position can be NO_POSITION (-1) or out of range if the list changed while the
            // dialog was open; such calls are ignored.
            if (position < 0 || position >= finishedInfos.size()) {
                return;
            }
            DownloadInfo info = finishedInfos.get(position);
            // The record is deleted before the info leaves the list.
            downloadManager.deleteRecord(info);
            finishedInfos.remove(info);
            finishedAdapter.notifyItemRemoved(position);
            updateVisibility();
        }
    }

    /**
     * Tab count is active tasks minus finished ones, clamped at zero; e.g. 5 tasks with 2 finished
     * shows 3. The empty view appears only when both lists are empty. It returns early without an
     * activity, and it expects onCreateView to have created the views.
     */
    private void updateVisibility() {
        DownloadActivity activity = (DownloadActivity) getActivity();
        if (activity == null) {
            return;
        }
        activity.setGameTabCount((downloadTasks.size() - removedCount) >= 0 ? (downloadTasks.size()
                - removedCount) : 0);
        downloadRecycler.setVisibility(downloadTasks.size() == 0 ? View.GONE : View.VISIBLE);
        finishedRecycler.setVisibility(finishedInfos.size() == 0 ? View.GONE : View.VISIBLE);
        emptyView.setVisibility(finishedInfos.size() == 0 && downloadTasks.size() == 0 ? View.VISIBLE
                : View.GONE);
    }

}
