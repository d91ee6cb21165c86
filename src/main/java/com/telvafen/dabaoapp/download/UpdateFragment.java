/*
 * Lists app-update downloads in two RecyclerViews, active tasks and finished records, and tells
 * them apart from other downloads by a "_vu" suffix on the task name. onCreate registers a
 * listener on the shared DownloadManager and copies the "_vu" tasks and finished records into
 * taskList and finishedList. It then posts to the update endpoint, and each response entry whose
 * package is installed at a lower versionCode and has no task yet becomes a new task. Row holders
 * take per-task state and progress callbacks, and clicks drive pause, resume, restart, install or
 * delete. updateVisibility touches the views, so it must run after onCreateView; it recomputes the
 * tab badge and which lists or empty tip show.
 */
package com.telvafen.dabaoapp.download;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.telvafen.dabaoapp.R;
import com.telvafen.dabaoapp.ui.view.DownloadProgressButton;

import app.dialog.MessageDialog;
import app.download.DownloadInfo;
import app.download.DownloadManager;
import app.download.DownloadTask;
import app.download.ProgressListener;
import app.download.TaskListener;
import app.util.ClickDebouncer;
import app.util.HttpUtils;
import app.util.LogUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateFragment extends Fragment {

    public DownloadManager downloadManager;
    public TaskAdapter taskAdapter;
    public FinishedAdapter finishedAdapter;
    public List<DownloadTask> taskList;
    public List<DownloadInfo> finishedList;
    public RecyclerView taskRecyclerView;
    public RecyclerView finishedRecyclerView;
    public TextView emptyTips;

    /**
     * Number of tasks in taskList that finished downloading; updateVisibility subtracts it so the
     * tab badge counts only pending ones. onFinished raises it, and removeTask lowers it when the
     * removed row was in state 2.
     */
    public int hiddenCount = 0;
    /**
     * Registered with DownloadManager from onCreate to onDestroy; events for download ids not in
     * taskList are ignored, so non-update downloads do not change the badge.
     */
    public TaskListener downloadListener = new TaskListener(){

        @Override
        public void onDeleted(DownloadInfo task) {

        }
        @Override
        public void onFinished(boolean success, DownloadInfo info) {
            // Skips work once the host activity is gone or finishing.
            if(getActivity()==null||getActivity().isFinishing()){
                return;
            }
            if(!hasTaskWithId(info.downloadId)){
                return;
            }
            // Counted whether or not the download succeeded; e.g. three tasks with one finished
            // gives a badge of 2.
            hiddenCount++;
            updateVisibility();
        }

        @Override
        public void onStarted(DownloadInfo info) {
            if(!hasTaskWithId(info.downloadId)){
                return;
            }
            updateVisibility();
        }

    };

    /**
     * 是否存在对应包名的更新任务
     */
    public final boolean hasTaskForPackage(String packageName){
        // Both active tasks and finished records count, so a package that already has a downloaded
        // update is not queued again by fetchUpdateList.
        for(DownloadTask task : taskList){
            if(task.source.equals(packageName)&&task.name.contains("_vu")){
                return true;
            }
        }
        for(DownloadInfo info : finishedList){
            if(info.source.equals(packageName)&&info.name.contains("_vu")){
                return true;
            }
        }
        return false;
    }

    /**
     * Scans every installed package rather than asking for one by name. System apps are skipped,
     * so an update offered for a system app gives false.
     */
    public final boolean isOlderVersionInstalled(String packageName,int newVersion){
        PackageManager packageManager = getActivity().getPackageManager();
        try {
            // A failure while listing packages is logged and the method returns false.
            List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);//app列表
            for (int i = 0; i < packageInfos.size(); i++) { //遍历
                PackageInfo packageInfo = packageInfos.get(i);
                if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) { // 非系统应用
                    String installedPackageName = packageInfo.packageName;
                    // An equal or higher installed version gives false, e.g. installed 5 against
                    // offered 5.
                    if(installedPackageName.equals(packageName)&&packageInfo.versionCode<newVersion){
                        return true;
                    }

                }
            }
        }catch(Exception e){
            Log.e("TAG", "===============获取应用包信息失败");
        }
        return false;
    }

    public void onPackageChanged(String name){

    }
    public final void fetchUpdateList(){
        // An empty parameter map is posted; onError does nothing, so a failed request leaves both
        // lists as they are.
        Map<String,String> params = new HashMap<>();
        HttpUtils.HttpCallback callback = new HttpUtils.HttpCallback(){

            @Override
            public void onError(String message) {

            }

            @Override
            public void onSuccess(String content) {
                // The response can arrive after the fragment is detached, and the version check
                // below needs the activity's PackageManager.
                if(getActivity()==null) return;
                try {
                    JSONObject jsonObject = new JSONObject(content);
                    // A missing or non-array "response" throws JSONException, which is caught
                    // below; an empty array simply returns.
                    JSONArray jArray = jsonObject.getJSONArray("response");
                    if(jArray==null||jArray.length()==0){
                        return;
                    }
                    for ( int i = 0; i < jArray.length(); i++) {
                        JSONObject object = jArray.getJSONObject(i);
                                    String packageName = object.getString("vsubject");
                                    // getDouble accepts a number or a numeric string, and the cast
                                    // drops any fraction, so 12.9 compares as 12.
                                    int version = (int)object.getDouble("version_num");
                                    // Checked per entry against lists that grow as tasks are
                                    // added, so duplicate entries for one package in one response
                                    // add only one task.
                                    if (isOlderVersionInstalled(packageName, version)&&!hasTaskForPackage(packageName)){
                                        String url = object.getString("link");
                                        String title = object.getString("subject");
                                        String icon = object.getString("icon");

                                        addDownloadTask(url,title,icon,packageName);
                                    }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        };
        HttpUtils.post2("https://api.gamecenter.example/index/mobilegame/vsersion",params,callback);

    }

    /**
     * The "_vu" suffix on the name is what onCreate, hasTaskForPackage and removeTasksForPackage
     * use to recognise update tasks, and the icon URL travels in extras, where the adapters read
     * it back. The id comes from DownloadActivity.nextDownloadId, so the host must be a
     * DownloadActivity.
     */
    public final void addDownloadTask(String url,String title,String icon,String source){
        LogUtils.debug("url:"+url+",name:"+title+",icon:"+icon+",packageName:"+source);
        int newTaskId = ((DownloadActivity)getActivity()).nextDownloadId();
        DownloadTask.Builder builder = DownloadManager.getInstance()
                .newTaskBuilder(newTaskId,url,title + "_vu");
        builder.setExtras(icon);
        builder.setSource(source);
        DownloadTask task = builder.build();

        // Needs taskAdapter and the views built in onCreateView.
        taskList.add(task);
        taskAdapter.notifyDataSetChanged();
        updateVisibility();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getContext();
        downloadManager = DownloadManager.getInstance();
        downloadManager.addListener(downloadListener);

        // DownloadManager holds all downloads; only tasks whose name contains "_vu" belong in this
        // fragment.
        List<DownloadTask> tasks = downloadManager.getTasks();
        taskList = new ArrayList<>();
        for (DownloadTask task : tasks){
            if(task.name.contains("_vu")){
                taskList.add(task);
            }
        }

        List<DownloadInfo> infos = downloadManager.getTaskInfos();
        finishedList = new ArrayList<>();
        // Only finished "_vu" records go to the second list.
        for (DownloadInfo task : infos){
            if(!task.isFinished()||!task.name.contains("_vu")){
                continue;
            }
            finishedList.add(task);
        }
        // The request is sent on every fragment creation; packages already present in either list
        // are skipped by hasTaskForPackage.
        fetchUpdateList();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_download, container, false);

        emptyTips = view.findViewById(R.id.tipsEmpty);
        taskRecyclerView = view.findViewById(R.id.download_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        taskRecyclerView.setLayoutManager(layoutManager);

        taskAdapter = new TaskAdapter();
        taskRecyclerView.setAdapter(taskAdapter);

        finishedRecyclerView = view.findViewById(R.id.download_recycler_view_finished);
        LinearLayoutManager finishedLayoutManager = new LinearLayoutManager(getActivity());
        finishedLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        finishedRecyclerView.setLayoutManager(finishedLayoutManager);

        finishedAdapter = new FinishedAdapter();
        finishedRecyclerView.setAdapter(finishedAdapter);

        if(finishedList!=null&&finishedList.size()>0){
            finishedRecyclerView.setVisibility(View.VISIBLE);
        }
        emptyTips.setText("没有可更新的游戏~");
        // updateVisibility decides the final visibility of both lists and the tip, so the VISIBLE
        // set just above can be overridden.
        updateVisibility();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops manager callbacks from reaching a destroyed fragment.
        downloadManager.removeListener(downloadListener);
    }

    public class TaskAdapter extends RecyclerView.Adapter<TaskViewHolder> {
        public LayoutInflater inflater;

        public TaskAdapter() {
            inflater = LayoutInflater.from(getContext());
        }

        @Override
        public void onBindViewHolder(final TaskViewHolder viewHolder, final int position) {
            // The holder becomes the task's progress listener and remembers its key. Holders are
            // reused, so onStateChanged and onProgress drop events whose key differs from the one
            // last bound.
            DownloadTask task = taskList.get(position);
            viewHolder.setKey(task.key);
            task.setListener(viewHolder);

            // The "_vu" marker is hidden from the user.
            viewHolder.name.setText(task.name.replace("_vu",""));

            String url = task.extras;
            if(!url.startsWith("http")) url = "http:"+url;

            Glide.with(getContext()).load(url).into(viewHolder.icon);
        }

        @Override
        public TaskViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = inflater.inflate(R.layout.list_item_download_vu, parent, false);
            return new TaskViewHolder(itemView);
        }

        @Override
        public int getItemCount() {
            return taskList == null ? 0 : taskList.size();
        }

    }


    public class TaskViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
            , ProgressListener {

        public ImageView icon;
        public TextView name;
        public TextView status;
        public DownloadProgressButton progressButton;

        /**
         * Baseline for the speed estimate, moved forward each time the status text is refreshed.
         */
        public long lastBytes = 0;
        public long lastTime = System.currentTimeMillis();
        public DecimalFormat speedFormat = new DecimalFormat("0.0");
        public String key;
        /**
         * Last task state seen by onStateChanged; onClick and removeTask branch on it. It starts
         * at 0, so a button click before any callback restarts the task.
         */
        public int state;

        public TaskViewHolder(View itemView) {
            super(itemView);

            icon = itemView.findViewById(R.id.download_icon);
            name = itemView.findViewById(R.id.download_name);
            status = itemView.findViewById(R.id.download_status);
            progressButton = itemView.findViewById(R.id.download_btn);

            View close = itemView.findViewById(R.id.download_close);

            close.setOnClickListener(this);
            itemView.setOnClickListener(this);
            progressButton.setOnClickListener(this);
        }

        /**
         * position is the adapter position captured when the close button was clicked. The
         * contains check stops a second confirmation from removing the task twice. A finished row
         * (state 2) was counted in hiddenCount, so the count is lowered with it to keep the badge
         * right.
         */
        private void removeTask(DownloadTask task,int position) {
            if(!taskList.contains(task)) return;
            task.remove();
            taskList.remove(task);
            if(state == 2) hiddenCount--;
            taskAdapter.notifyItemRemoved(position);
            updateVisibility();
        }

        @Override
        public void onStateChanged(String key, int state){
            if(!key.equals(this.key)) return;
            this.state = state;
            switch (state){
                case 0:
                    status.setText("待更新");
                    break;
                case 1:
                    status.setText("下载中");
                    break;
                case 2:
                    status.setText("下载完成");
                    break;
                case 3:
                    status.setText("下载失败");
                    progressButton.showError();
                    break;
                case 4:
                    status.setText("已暂停");
                    break;
                case 5:
                    status.setText("未开始");
                    progressButton.showWaiting();
                    break;
            }

            // Green when finished, amber while downloading, grey otherwise.
            if(state == 2)
                status.setTextColor(Color.parseColor("#2DC076"));
            else if(state == 1)
                status.setTextColor(Color.parseColor("#FFAE00"));
            else
                status.setTextColor(Color.parseColor("#999999"));
        }

        @Override
        public void onProgress(String key, long currentBytes, long totalBytes){
            if(!key.equals(this.key)) return;

            // The max guards against a zero total; e.g. 250 of 1000 bytes gives 25.0.
            float progress = currentBytes*100f/Math.max(totalBytes,1);
            // While the button reports state 3, progress is not applied to it.
            if(progressButton.getState()==3) return;
            progressButton.setProgress(progress);
            // Zero bytes gives nothing to time yet, so the speed baseline is left alone.
            if(currentBytes == 0) return;

            long currentTime = System.currentTimeMillis();
            long updateDelta = currentTime-lastTime;
            // The label refreshes at most every 500 ms, so the speed is averaged over at least
            // that long.
            if(updateDelta >= 500f){
                // The arithmetic is done in long and truncated before it becomes a float:
                // 1,048,576 bytes over 500 ms gives 1048576*1000/1024/500 = 2048, shown as
                // "2.0M/S". Below 1024 it prints as KB, e.g. "512.0KB/S".
                float speed = (currentBytes-lastBytes)*1000/1024/updateDelta;
                if(speed<1024){
                    status.setText(speed+"KB/S");
                }else{
                    status.setText(speedFormat.format(speed/1024f)+"M/S");
                }
                lastBytes = currentBytes;
                lastTime = currentTime;
            }
        }

        public void setKey(String key) {
            this.key = key;
        }

        @Override
        public void onClick(View v) {
            // Repeated taps caught by ClickDebouncer are dropped, so a double tap cannot, for
            // example, pause and resume at once.
            if(ClickDebouncer.isDoubleClick()) return;
            final int position = getAdapterPosition();
            // A row that is no longer in the adapter reports NO_POSITION.
            if(position == RecyclerView.NO_POSITION) return;
            final DownloadTask task = taskList.get(position);
            if(R.id.download_btn == v.getId()){
                // State 0 or 3 restarts, 1 or 5 pauses, 2 opens the downloaded APK and 4 resumes.
                // The button look is switched here at once rather than waiting for the next state
                // callback.
                switch (state){
                    case 0:
                    case 3:
                        task.restart();
                        progressButton.showDownloading();
                        break;
                    case 1:
                    case 5:
                        task.pause();
                        progressButton.showPaused();
                        break;
                    case 2:
                        ((DownloadActivity) getActivity()).openApk(task.path);
                        break;
                    case 4:
                        task.resume();
                        progressButton.showDownloading();
                        break;
                }
                return;
            }else if(R.id.download_close == v.getId()){
                // The callback given to MessageDialog removes the row, using the task and position
                // captured at click time.
                new MessageDialog(getActivity(),
                        "确认是否删除该下载任务",
                        "确定", true,
                        "取消", ()-> removeTask(task,position),
                        null).show();
                return;
            }

        }
    }

    public class FinishedAdapter extends RecyclerView.Adapter<FinishedViewHolder> {
        public LayoutInflater inflater;

        public FinishedAdapter() {
            inflater = LayoutInflater.from(getContext());
        }

        /**
         * position is read when the close button is tapped, so it can be NO_POSITION (-1); the
         * bounds check turns that into a no-op. Besides removing the row, deleteRecord drops the
         * manager's record of the finished download.
         */
        private void removeFinishedItem(int position){
            if(position < 0 || position >= finishedList.size()) return;
            DownloadInfo info = finishedList.get(position);
            downloadManager.deleteRecord(info);
            finishedList.remove(info);
            finishedAdapter.notifyItemRemoved(position);
            updateVisibility();
        }

        private void openTaskFile(DownloadInfo info, View v){
            ((DownloadActivity) getActivity()).openApk(info.path);
        }

        private void confirmDeleteFinished(int position, View parent){
            new MessageDialog(getActivity(),
                    "确认是否删除该下载任务",
                    "确定", true,
                    "取消", ()-> removeFinishedItem(position),
                    null).show();
        }

        @Override
        public void onBindViewHolder(final FinishedViewHolder viewHolder, final int position) {
            DownloadInfo info = finishedList.get(position);
            viewHolder.bindStatus(String.valueOf(info.state));

            viewHolder.name.setText(info.name.replace(".apk","")
                    .replace("_vu",""));

            String url = info.extras;
            if(!url.startsWith("http")) url = "http:"+url;
            Glide.with(getContext()).load(url).into(viewHolder.icon);

            // Finished rows always read to-update in green with the downloaded button look,
            // whatever info.state holds; tapping the button installs from info.path.
            viewHolder.status.setText("待更新");
            viewHolder.status.setTextColor(Color.parseColor("#2DC076"));
            viewHolder.button.showDownloaded();

            viewHolder.button.setOnClickListener((view)->openTaskFile(info,view));
            // The position is looked up when the close button is tapped, not at bind time, because
            // earlier removals shift the rows.
            viewHolder.close.setOnClickListener((view)->confirmDeleteFinished(viewHolder.getAdapterPosition(),view));
        }

        @Override
        public int getItemCount() {
            return finishedList == null ? 0 : finishedList.size();
        }

        @Override
        public FinishedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = inflater.inflate(R.layout.list_item_download, parent, false);
            return new FinishedViewHolder(itemView);
        }
    }

    public class FinishedViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView name;
        public TextView status;
        public DownloadProgressButton button;
        public ImageView close;

        public FinishedViewHolder(View itemView) {
            super(itemView);

            icon = itemView.findViewById(R.id.download_icon);
            name = itemView.findViewById(R.id.download_name);
            status = itemView.findViewById(R.id.download_status);
            button = itemView.findViewById(R.id.download_btn);
            close = itemView.findViewById(R.id.download_close);
        }

        public void bindStatus(String status){}

    }

    /**
     * Matches the download id against active tasks only; the listener uses this to ignore
     * downloads that are not updates.
     */
    public final boolean hasTaskWithId(long taskId) {
        for(DownloadTask task : taskList){
            if(task.taskId == taskId){
                return true;
            }
        }
        return false;
    }

    /**
     * Drops every row for the package from both lists, then deletes the manager's finished "_vu"
     * records for it. Active tasks are only taken out of the list here; nothing here removes them
     * from the manager.
     */
    public void removeTasksForPackage(String pkg) {
        boolean taskChanged = false,finishedChanged = false;
        Iterator<DownloadTask> taskIterator = taskList.iterator();
        while(taskIterator.hasNext()){
            DownloadTask task = taskIterator.next();
            if(task.source.equals(pkg)){
                taskIterator.remove();
                taskChanged = true;
            }
        }
        Iterator<DownloadInfo> infoIterator = finishedList.iterator();
        while(infoIterator.hasNext()){
            DownloadInfo info = infoIterator.next();
            if(!info.isFinished()||!info.source.equals(pkg)){
                continue;
            }
            infoIterator.remove();
            finishedChanged = true;
        }
        // Whole-list refreshes are used because several rows at scattered positions can go at
        // once.
        if(taskChanged){
            taskAdapter.notifyDataSetChanged();
        }
        if(finishedChanged){
            finishedAdapter.notifyDataSetChanged();
        }

        List<DownloadInfo> downloadInfos = downloadManager.getTaskInfos();
        for (DownloadInfo  task : downloadInfos) {
            if(!task.isFinished()||!task.source.equals(pkg)||!task.name.contains("_vu")){
                continue;
            }
            downloadManager.deleteRecord(task);
        }
        updateVisibility();
    }

    public final void updateVisibility() {
        DownloadActivity activity = (DownloadActivity) getActivity();
        if(activity == null) return;

        // E.g. 4 tasks with 1 finished shows 3; a negative result is clamped to 0.
        int count = taskList.size() - hiddenCount;
        activity.setUpdateTabCount(count >= 0 ? count : 0);

        // Each list hides when empty, and the tip shows only when both lists are empty.
        taskRecyclerView.setVisibility(taskList.size() == 0 ? View.GONE : View.VISIBLE);
        finishedRecyclerView.setVisibility(finishedList.size() == 0 ? View.GONE : View.VISIBLE);
        emptyTips.setVisibility(finishedList.size() == 0&&taskList.size()==0 ? View.VISIBLE : View.GONE);
    }

}
