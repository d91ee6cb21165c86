/*
 * Runs the splash screen. onCreate first finishes a duplicate launcher start, records start-up
 * timing, and keeps a persisted "openapp_pop" id. It then either shows the privacy dialog on first
 * use or goes straight to the ad request. requestOpenApp's callback either shows an ad with a
 * countdown or skips it. Each exit, whether a tap, the skip button, the end of the timer or a
 * failed request, goes through openDaBaoActivity. That method starts DaBaoActivity with the ad's
 * jump URL (empty when skipped) and the measured start-up time, then finishes this screen.
 */
package com.telvafen.dabaoapp;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.telvafen.dabaoapp.base.BaseActivity;
import com.telvafen.dabaoapp.bean.OpenAppBean;
import com.telvafen.dabaoapp.bean.OpenAppBeans;
import com.telvafen.dabaoapp.ui.dialog.PrivacyDialog2;

import app.util.AppUtils;
import app.util.ClickThrottle;
import app.util.HttpUtils;
import app.util.LogUtils;
import app.util.SpUtils;
import app.shared.core.util.StartupTimer;
import app.util.StringUtils;
import app.util.SystemUiUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * @desc 闪屏页
 */
public class AdvertisementActivity extends BaseActivity implements  View.OnClickListener {

    /**
     * Created only when the privacy flag is blank, and dismissed in onDestroy if it is still
     * showing.
     */
    public PrivacyDialog2 privacyDialog;
    /**
     * Set by showAdvertisement. The image only becomes clickable at that point, so a tap can only
     * open a URL that has already been assigned.
     */
    public String jumpUrl;
    public CountDownTimer countDownTimer;
    @BindView(R.id.advertisement_iv)
    public ImageView advertisement_iv;
    @BindView(R.id.scape_tv)
    public TextView scape_tv;

    public String openAppType,openAppNum;
    /**
     * Set to the wall-clock time when the ad request starts, either after agreeing to the privacy
     * dialog or directly.
     */
    public static long appStartTime;
    /**
     * Measured start-up time in milliseconds, handed to DaBaoActivity. It stays 0 when no
     * measurement passes the limits in onCreate.
     */
    public long startDuration = 0;


    /**
     * A negative elapsed time is clamped to 0. This makes the check in onCreate treat it as no
     * cold-start measurement. The "hot_start" mark saved here is read back near the end of
     * onCreate.
     */
    public final void recordStartTime() {
        long time = StartupTimer.readElapsedTime("cold_start");
        if (time <= 0) {
            time = 0;
        }
        StartupTimer.coldStartDuration = time;
        StartupTimer.saveStartTime("hot_start");
    }


    //请求开屏接口
    public final void requestOpenApp() {
        Map<String, String> params = new HashMap<>();
        params.put("openAppNumKey", openAppNum);
        // type总共有0,1,2,3,4,5
        if (TextUtils.equals("0", openAppType)) {
            params.put("apptype", "0");
        } else if (TextUtils.equals("1", openAppType)) {
            params.put("apptype", "1");
        } else if (TextUtils.equals("2", openAppType)) {
            params.put("apptype", "3");
        } else if (TextUtils.equals("3", openAppType)||TextUtils.equals("4", openAppType)) {
            params.put("apptype", "2");
        } else if (TextUtils.equals("5", openAppType)) {
            params.put("apptype", "4");
        }
        params.put("uid", SpUtils.getInstance().getString("SP_KEY_UID"));
        params.put("token", SpUtils.getInstance().getString("SP_KEY_token"));
        HttpUtils.post2("https://api.appserver.example/index/openapp/pop", params, new HttpUtils.HttpCallback() {
            @Override
            public void onSuccess(String response) {
                // The reply can arrive after the user has skipped or tapped. Without this guard, a
                // second DaBaoActivity would be started.
                if (isFinishing()) return;
                Gson gson = new Gson();
                try {
                    OpenAppBean bean = gson.fromJson(response, OpenAppBean.class);
                    // A null bean or an empty list skips the ad, so the splash never waits on a
                    // bad reply.
                    if (bean != null && bean.getResponse() != null && bean.getResponse().size() > 0) {
                        OpenAppBeans item = bean.getResponse().get(0);
                        if (item == null) {
                            skipAdvertisement();
                        } else {
                            showAdvertisement(item);
                        }
                    } else {
                        skipAdvertisement();
                    }
                } catch (Exception e) {
                    // Malformed JSON lands here. So does a null image URL thrown from
                    // showAdvertisement, which runs inside this try. Both skip the ad.
                    e.printStackTrace();
                    skipAdvertisement();
                }
            }

            @Override
            public void onError(String error) {
                if (isFinishing()) return;
                skipAdvertisement();
            }
        });
    }


    //统计app打开数
    public final void reportAppOpen() {
        Map<String, String> params = new HashMap<>();
        // The behavior name joins the app name, package, version name and version code with a
        // fixed suffix. This is called only from the privacy agreement, so it reports the first
        // open after the user agrees.
        params.put("behaviorname", getString(R.string.app_name) + "-" + getPackageName() + "-vstr" + AppUtils.getVersionName(this) + "-v" + AppUtils.getVersionCode(this) + "-t2-id241-s28691-mt0" + "-12758666");//行为名称
        params.put("behavior", "APP打开");
        params.put("purpose", "统计APP打开数");//统计目的
        params.put("inpage", "APP-开屏页");//统计页面 APP
        params.put("device", "APP");//统计设备 APP
        HttpUtils.post2("http://count.b.appserver.example/index/behaviorclick/count", params, new HttpUtils.HttpCallback() {
            @Override
            public void onSuccess(String response) {
                LogUtils.logError("统计成功" + response);
            }

            @Override
            public void onError(String error) {
                LogUtils.logError("统计失败" + error);
            }
        });
    }

    //展示广告
    public final void showAdvertisement(OpenAppBeans bean) {
        String imageUrl = bean.getAdvimg();
        if (imageUrl.startsWith("//")) {
            imageUrl = imageUrl.replaceFirst("//", "http://");
        }
        // GIFs are cached from the source file. Other images show the logo as a placeholder while
        // they load.
        if (imageUrl.endsWith(".gif")) {
            Glide.with(this).load(imageUrl).asGif().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(advertisement_iv);
        } else {
            Glide.with(this).load(imageUrl).placeholder(R.mipmap.icon_open_logo).into(advertisement_iv);
        }
        jumpUrl = bean.getJumpurl();
        scape_tv.setVisibility(View.VISIBLE);
        // showtime is in seconds, and the extra 50 ms shifts each tick off the second boundary.
        // With showtime 3 the timer runs for 3050 ms, ticks near 3050, 2050 and 1050 display 3, 2
        // and 1, and then onFinish skips.
        startCountDown(bean.getShowtime() * 1000L + 50L);//开启倒计时
        advertisement_iv.setClickable(true);

    }


    //开启倒计时
    public final void startCountDown(long countDown) {
        countDownTimer = new CountDownTimer(countDown, 1000) {
            //millUntilFinished单位为milisecond
            @Override
            public void onTick(long millUntilFinished) {
                // Rounds the remaining milliseconds to whole seconds, so 2050 ms displays as 2.
                scape_tv.setText("跳过  " + Math.round(millUntilFinished / 1000.0));
            }

            @Override
            public void onFinish() {
                //倒计时结束后的动作
                skipAdvertisement();
            }
        };
        countDownTimer.start();
    }






    @OnClick({R.id.advertisement_iv, R.id.scape_tv})
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.advertisement_iv:
                // Repeated taps are ignored. Cancelling the timer before leaving stops onFinish
                // from later calling skipAdvertisement and opening DaBaoActivity a second time.
                if (ClickThrottle.isRapidClick()) {
                    return;
                }
                //广告
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                    countDownTimer = null;
                }
                openDaBaoActivity(jumpUrl);
                break;
            case R.id.scape_tv:
                if (ClickThrottle.isRapidClick()) {
                    return;
                }
                //点击了跳过
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                    countDownTimer = null;
                }
                skipAdvertisement();
                break;
        }
    }


    public final void skipAdvertisement() {
        // An empty URL tells DaBaoActivity that no ad target was chosen.
        openDaBaoActivity("");
    }


    //打开大宝界面
    public final void openDaBaoActivity(String url) {
        DaBaoActivity.start(this, url, startDuration);
        // Finishing removes the splash from the back stack, so pressing back does not return to
        // it.
        finish();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advertisement);
        // When the app already has a task and this start came from the launcher icon, the existing
        // task is brought forward. Finishing here avoids stacking a second splash on top of it.
        if (!isTaskRoot()) {
            Intent intent = getIntent();
            if (intent != null) {
                final String action = intent.getAction();
                if (intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                        && Intent.ACTION_MAIN.equals(action)) {
                    finish();
                    return;
                }
            }
        }
        recordStartTime();
        ButterKnife.bind(this);
        // Binding installs click listeners, and that makes the view clickable. Clickability is
        // switched off again here so taps do nothing until showAdvertisement enables them.
        advertisement_iv.setClickable(false);
        openAppType = "2";
        // On the first run, the current time in milliseconds is stored as the id. Later runs reuse
        // it in both requestOpenApp and saveOpenAppNum.
        openAppNum =SpUtils.getInstance().getString("openapp_pop");
        if(TextUtils.isEmpty(openAppNum)){
            openAppNum = System.currentTimeMillis() + "";
            SpUtils.getInstance().putString("openapp_pop", openAppNum);
        }

        //设置沉浸
        SystemUiUtils.applyImmersive(this);
        // 设置刘海屏机型下的显示模式
        SystemUiUtils.enableCutoutMode(this);
        Glide.with(this).load(R.mipmap.icon_open_logo).into(advertisement_iv);
        // A blank flag means the user has not agreed yet. Agreeing stores "1", so later launches
        // take the else branch. Cancelling clears the flag and finishes, so the dialog appears
        // again on the next launch.
        if (StringUtils.isBlank(SpUtils.getInstance().getString("SP_KEY_SHOW_PRIVACY"))) {
            privacyDialog = new PrivacyDialog2(this, 4, new PrivacyDialog2.PrivacyCallback() {
                @Override
                public void onAgree() {
                    appStartTime = System.currentTimeMillis();
                    SpUtils.getInstance().putString("SP_KEY_SHOW_PRIVACY", "1");
                    reportAppOpen();
                    requestOpenApp();
                    saveOpenAppNum();
                }

                @Override
                public void onCancel() {
                    SpUtils.getInstance().putString("SP_KEY_SHOW_PRIVACY", "");
                    finish();
                }
            });
            privacyDialog.show();
        } else {
            appStartTime = System.currentTimeMillis();
            requestOpenApp();
            saveOpenAppNum();
        }
        startDuration = 0;
        long hotStartDuration = StartupTimer.readElapsedTime("hot_start");
        if (StartupTimer.coldStartDuration > 0 && hotStartDuration > 0) {
            long countTotal = StartupTimer.coldStartDuration + hotStartDuration;
            // Cold and hot times are combined only when both are positive and the total is under
            // 50 s. For example, 1200 + 300 gives startDuration 1500. Otherwise startDuration
            // stays 0 and the marks are kept.
            if (countTotal < 50 * 1000) {
                startDuration = countTotal;
                LogUtils.logError("App冷启动耗时:" + countTotal);
                StartupTimer.clearStartTime();
            }
        } else if (hotStartDuration > 0 && hotStartDuration < 30 * 1000) {
            LogUtils.logError("App热启动耗时:" + hotStartDuration);
            startDuration = hotStartDuration;
            StartupTimer.clearStartTime();
        }

    }

    /**
     * Sends the same openAppNum id as requestOpenApp. Both results are ignored.
     */
    public final void saveOpenAppNum(){
        Map<String, String> params = new HashMap<>();
        params.put("openAppNumKey", openAppNum);
        params.put("uid", SpUtils.getInstance().getString("SP_KEY_UID"));
        params.put("token", SpUtils.getInstance().getString("SP_KEY_token"));
        HttpUtils.post2("https://api.appserver.example/index/save/openappnum", params, new HttpUtils.HttpCallback() {
            @Override
            public void onSuccess(String response) {

            }

            @Override
            public void onError(String error) {

            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops a pending onFinish from starting DaBaoActivity after this activity is
        // gone. Dismissing the dialog avoids leaking its window.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if(privacyDialog != null && privacyDialog.isShowing()){
            privacyDialog.dismiss();
        }
    }

    /**
     * 当前Activity获得或失去焦点时被调用。
     * 在onResume() 之后和onPause()之后
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Immersive mode is applied again each time the window regains focus, for example after
        // the privacy dialog closes.
        if (hasFocus) {
            SystemUiUtils.applyImmersive(this);
        }
    }

}
