/*
 * Runs a two-page tab screen with a download-list fragment and an update-list fragment, plus a
 * grid of recommended games filled from a POST request. initViews builds the pager from tabList
 * and restyles the tab labels as pages change. It also registers a package add/remove receiver,
 * whose callbacks cast tabList entries 0 and 1 back to their fragment types. initData fetches the
 * recommendations into games, and refreshRecommend copies a rotating window of visibleCount items
 * from it into recGames, which the grid adapter displays. Public methods let other code set tab
 * counts, launch or install packages and get new download ids.
 */
package com.telvafen.dabaoapp.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.bumptech.glide.Glide;
import com.telvafen.dabaoapp.R;
import com.telvafen.dabaoapp.base.MyBaseActivity;

import app.common.GameItem;
import app.update.ApkUpdater;
import app.util.ClickDebouncer;
import app.util.HttpUtils;
import app.util.LogUtils;
import app.util.ScreenUtils;
import app.util.SpUtils;
import app.util.StringUtils;
import app.util.SystemUiUtils;
import app.widget.BaseListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;

public class DownloadActivity extends MyBaseActivity {
    @BindView(R.id.btn_back)
    public ImageView btn_back;
    @BindView(R.id.download_tabs)
    public TabLayout tabs;
    @BindView(R.id.download_viewpager)
    public ViewPager viewPager;

    @BindView(R.id.layout_rec)
    public LinearLayout layoutRec;
    @BindView(R.id.gridView_rec)
    public GridView gridViewRec;
    @BindView(R.id.ly_dl_refresh)
    public LinearLayout lyDlRefresh;
    @BindView(R.id.iv_rec_refresh)
    public ImageView ivRecRefresh;

    /**
     * Callers pass the user id as the "uid" extra; loadRecommendations reads it back and sends it
     * only when it is non-empty.
     */
    public static void start(Context context, String uid) {
        Intent intent = new Intent(context, DownloadActivity.class);
        intent.putExtra("uid", uid);
        context.startActivity(intent);
    }

    /**
     * Index 0 must hold the DownloadFragment and index 1 the UpdateFragment, because the page
     * listener, the count setters and the package callbacks address them by these positions.
     */
    private List<TabInfo> tabList = new ArrayList<>();
    private InstallBroadcastReceiver installReceiver;

    BaseListAdapter adapter = null;
    /**
     * games holds every parsed recommendation; recGames is the list the grid adapter is bound to,
     * so refreshes clear and refill it in place. Both stay null until a non-empty response has
     * been parsed.
     */
    ArrayList<GameItem> games = null;
    ArrayList<GameItem> recGames = null;
    /**
     * recIndex is where in games the next refresh window starts; visibleCount is how many items
     * one window holds.
     */
    int recIndex = 0;
    int visibleCount = 4;

    /**
     * position indexes recGames because that is the adapter's list. The game id is posted under
     * the "event_game_click" tag on the default EventBus and this screen closes, leaving
     * subscribers to react to the choice.
     */
    private void onRecommendItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (ClickDebouncer.isDoubleClick()) {
            return;
        }

        GameItem game = recGames.get(position);
        int gameId = game.getGameId();

        EventBus.getDefault().post(gameId, "event_game_click");
        this.finish();
    }

    private void hideRecommend() {
        layoutRec.setVisibility(View.GONE);
        gridViewRec.setVisibility(View.GONE);
    }

    public void launchPackage(String packageName) {
        PackageManager packageManager = getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage(packageName);
        // the package may be missing or have no launcher activity
        if (intent == null) {
            return;
        }
        startActivity(intent);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_download;
    }

    @Override
    public void initViews() {
        // Immersive mode is applied again in onResume and whenever the window regains focus.
        SystemUiUtils.applyImmersive(this);

        setTitle("下载管理");
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        DownloadFragment dlFragment = new DownloadFragment();
        UpdateFragment upFragment = new UpdateFragment();

        tabList.add(new TabInfo("游戏下载", dlFragment));
        tabList.add(new TabInfo("游戏更新", upFragment));

        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {

            @Override
            public int getCount() {
                return tabList.size();
            }

            @Override
            public Fragment getItem(int position) {
                return tabList.get(position).fragment;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return tabList.get(position).title;
            }
        });

        // Only positions 0 and 1 exist, so any non-zero position bolds the second tab and unbolds
        // the first.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                if (position == 0) {
                    updateTabStyle(0, true);
                    updateTabStyle(1, false);
                } else {
                    updateTabStyle(0, false);
                    updateTabStyle(1, true);
                }
            }
        });

        // setupWithViewPager builds the tabs from the adapter's page titles, so it has to run
        // after setAdapter.
        tabs.setupWithViewPager(viewPager);
        viewPager.setCurrentItem(0);

        // The receiver registered here is unregistered in onDestroy.
        registerInstallReceiver();
    }

    /**
     * Expects the tab view to be a LinearLayout whose second child is the label TextView; with
     * fewer than two children nothing changes. The size is 14sp in both states and only the weight
     * toggles.
     */
    private void updateTabStyle(int index, boolean checked) {
        TabLayout.Tab itemTab = tabs.getTabAt(index);
        LinearLayout layout = (LinearLayout) itemTab.view;

        if (layout.getChildCount() < 2) {
            return;
        }
        View item = layout.getChildAt(1);
        if (item instanceof TextView) {
            TextView tv = (TextView)item;
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tv.setTypeface(Typeface.defaultFromStyle(checked? Typeface.BOLD: Typeface.NORMAL));
        }
    }

    @Override
    public void initData() {
        loadData();
    }

    private void loadData() {
        loadRecommendations();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (installReceiver != null) {
            unregisterReceiver(installReceiver);
        }
    }


    private class TabInfo {
        String title;
        Fragment fragment;

        TabInfo(String title, Fragment fragment) {
            this.title = title;
            this.fragment = fragment;
        }
    }

    /**
     * A count of 3 gives the download title followed by "(3)", and 0 restores the plain title.
     * Returns early when views are not bound yet or the tab has no label child.
     */
    public void setGameTabCount(int count) {
        if (tabs == null) {
            return;
        }
        TabLayout.Tab itemTab = tabs.getTabAt(0);
        LinearLayout layout = (LinearLayout) itemTab.view;

        if (layout == null) {
            return;
        }

        if (layout.getChildCount() < 2) {
            return;
        }
        View item = layout.getChildAt(1);
        if (item instanceof TextView) {
            TextView tv = (TextView)item;
            String title = (count == 0? "游戏下载": ("游戏下载(" + count + ")"));
            tv.setText(title);
        }
    }

    /**
     * Works like setGameTabCount, but on the update tab at index 1.
     */
    public void setUpdateTabCount(int count) {
        if (tabs == null) {
            return;
        }
        TabLayout.Tab itemTab = tabs.getTabAt(1);
        LinearLayout layout = (LinearLayout) itemTab.view;

        if (layout == null) {
            return;
        }

        if (layout.getChildCount() < 2) {
            return;
        }
        View item = layout.getChildAt(1);
        if (item instanceof TextView) {
            TextView tv = (TextView)item;
            String title = (count == 0? "游戏更新": ("游戏更新(" + count + ")"));
            tv.setText(title);
        }
    }

    /**
     * The data URI uses the "package" scheme set in the filter, so getSchemeSpecificPart yields
     * the bare package name.
     */
    public class InstallBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            //接收安装广播
            if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
                String packageName = intent.getData().getSchemeSpecificPart();
                LogUtils.logError("PACKAGE_ADDED:" + packageName);

                onPackageAdded(packageName);

                //接收卸载广播
            } else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
                String packageName = intent.getData().getSchemeSpecificPart();
                LogUtils.logError("ACTION_PACKAGE_REMOVED:" + packageName);

                onPackageRemoved(packageName);
            }
        }
    }

    /**
     * Once a package is installed, its download entry is marked done and any update tasks for it
     * are dropped.
     */
    private void onPackageAdded(String packageName) {
        DownloadFragment dlFragment = (DownloadFragment)tabList.get(0).fragment;
        UpdateFragment upFragment = (UpdateFragment)tabList.get(1).fragment;

        dlFragment.markDone(packageName);
        upFragment.removeTasksForPackage(packageName);
    }

    /**
     * On uninstall, the download fragment is told and update tasks for that package are dropped as
     * well.
     */
    private void onPackageRemoved(String packageName) {
        DownloadFragment dlFragment = (DownloadFragment)tabList.get(0).fragment;
        UpdateFragment upFragment = (UpdateFragment)tabList.get(1).fragment;

        dlFragment.onPackageRemoved(packageName);
        upFragment.removeTasksForPackage(packageName);
    }

    private void registerInstallReceiver() {
        installReceiver = new InstallBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);

        // Package broadcasts carry a package: data URI, and a filter with no data scheme would not
        // match them.
        filter.addDataScheme("package");
        registerReceiver(installReceiver, filter);
    }

    @Override
    public void onResume() {
        super.onResume();
        SystemUiUtils.applyImmersive(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The window background is reset to white on every focus change, gained or lost.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));

        if (hasFocus) {
            SystemUiUtils.applyImmersive(this);
        }
    }

    /**
     * Takes the next visibleCount entries of games, wrapping recIndex to 0 at the end. Example:
     * with 6 games and recIndex 0, it takes items 0 to 3 and leaves recIndex at 4; the next call
     * takes 4, 5, 0, 1 and leaves 2. It only runs when games holds more than visibleCount items,
     * since the refresh button is hidden otherwise. On the first call adapter is still null, so
     * there is no notify and no animation.
     */
    private void refreshRecommend() {
        recGames.clear();

        int count = visibleCount;
        while (count > 0) {
            if (recIndex == games.size()) {
                recIndex = 0;
            }
            recGames.add(games.get(recIndex));

            --count;
            ++recIndex;
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();

            // Spins the refresh icon one full turn around its own centre in 200 ms.
            RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotate.setFillAfter(true);
            rotate.setDuration(200);
            rotate.setInterpolator(new AccelerateInterpolator());
            ivRecRefresh.startAnimation(rotate);
        }
    }

    /**
     * Reads the last id from preferences, stores id + 1 and returns it, so ids start at 1 and keep
     * rising across launches.
     */
    public int nextDownloadId() {
        int lastId = SpUtils.getInstance().getInt("SP_KEY_DOWNLOAD_ID", 0);
        int nextId = (lastId + 1);

        SpUtils.getInstance().putInt("SP_KEY_DOWNLOAD_ID", nextId);
        return nextId;
    }

    private void loadRecommendations() {
        String uid = null;
        Intent intent = getIntent();
        if(intent != null) {
            uid = intent.getStringExtra("uid");
        }

        Map<String, String> params = new HashMap<>();
        if(!StringUtils.isEmpty(uid)) {
            params.put("uid", uid);
        }
        params.put("wap", "1");
        params.put("platform", "app");
        params.put("module", "guess_list");

        String url = "http://api.gamebox.example/index/index/list";
        HttpUtils.post2(url, params, new HttpUtils.HttpCallback() {
            @Override
            public void onSuccess(String respText) {
                try {
                    JSONObject respObject = new JSONObject(respText);
                    JSONObject responseObject = respObject.getJSONObject("response");
                    JSONArray jsonArray = responseObject.getJSONArray("type");
                    // getJSONArray throws when the key is missing, which sends that case to the
                    // catch block. An empty array hides the section here.
                    if(jsonArray == null || jsonArray.length() == 0) {
                        hideRecommend();
                        return;
                    }

                    games = new ArrayList<>();
                    recGames = new ArrayList<>();

                    for (int i = 0; i < jsonArray.length(); ++i) {
                        JSONObject jsonItem = jsonArray.getJSONObject(i);
                        // Any missing or mistyped field throws JSONException and hides the whole
                        // section.
                        GameItem game = new GameItem(jsonItem.getString("subject"), jsonItem.getInt("gameid"), jsonItem.getString("images"), jsonItem.getString("gametypename"), jsonItem.getInt("playnum"));
                        games.add(game);
                    }

                    // With at most visibleCount games, all of them show and the refresh button is
                    // hidden; otherwise the first rotating window is taken.
                    if(games.size() <= visibleCount) {
                        lyDlRefresh.setVisibility(View.GONE);
                        recGames.addAll(games);

                    } else {
                        refreshRecommend();
                    }

                    // The adapter is built only after recGames is filled, because it wraps that
                    // list.
                    setupRecommendGrid();

                } catch (JSONException e) {
                    hideRecommend();

                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String errorMsg) {
                hideRecommend();
            }
        });
    }

    /**
     * Hands the saved file path to ApkUpdater.installApk, using this activity as context.
     */
    public void openApk(String saveFilePath) {
        LogUtils.debug("[openApk]" + "path=" + saveFilePath);

        ApkUpdater.installApk(DownloadActivity.this, saveFilePath);
    }

    private void setupRecommendGrid() {
        // Two columns: screen width minus 14dp on each side and a 12dp gap, halved. The image
        // height is 0.525 of that, so a 500 px item gets 262 px.
        double itemWidth = (ScreenUtils.getScreenWidth() - ScreenUtils.dp2px(14) * 2 - ScreenUtils.dp2px(12))/2;
        final int itemImageHeight = (int)(itemWidth * 0.525);

        adapter = new BaseListAdapter<GameItem>(recGames, R.layout.item_grid_mbgame) {
            @Override
            public void convert(BaseListAdapter.ViewHolder holder, GameItem item) {
                ImageView iv = holder.findView(R.id.iv_mbGame);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)iv.getLayoutParams();
                params.height = itemImageHeight;

                String url = item.getImageUrl();

                // Image URLs that do not start with "http" get "http:" put in front before
                // loading.
                if (!url.startsWith("http")) {
                    url = "http:" + url;
                }

                Glide.with(DownloadActivity.this)
                        .load(url)
                        .into(iv);

                holder.setText(R.id.tv_mbGame, item.getSubject());
                holder.setText(R.id.tv_mbGame_dl, item.getTypeName() + " | " + item.getPlayNum() + "人玩过");
            }
        };

        gridViewRec.setAdapter(adapter);
        gridViewRec.setOnItemClickListener((parent, view, position, id) -> onRecommendItemClick(parent, view, position, id));

        lyDlRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Repeated taps within the debounce window are ignored.
                if (ClickDebouncer.isDoubleClick()) {
                    return;
                }
                refreshRecommend();
            }
        });
    }
}
