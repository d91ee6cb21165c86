package com.telvafen.dabaoapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;

import cn.jiguang.api.utils.JCollectionAuth;
import cn.jpush.android.api.JPushInterface;

import com.alipay.sdk.app.PayTask;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.gson.Gson;
import com.telvafen.dabaoapp.app.MyApplication;
import com.telvafen.dabaoapp.base.MyBaseActivity;
import com.telvafen.dabaoapp.bean.AliPayResult;
import com.telvafen.dabaoapp.bean.AliaPayBean;
import com.telvafen.dabaoapp.bean.UpAPK;
import com.telvafen.dabaoapp.bean.WxPayBean;
import com.telvafen.dabaoapp.download.DownloadActivity;
import com.telvafen.dabaoapp.receiver.NetworkConnectChangedReceiver;
import com.telvafen.dabaoapp.ui.dialog.PermissionsDialog;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tendcloud.appcpa.TalkingDataAppCpa;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.yzq.zxinglibrary.android.CaptureActivity;

import core.app.common.FileChooserHelper;
import app.widget.VersionChecker;
import app.rotation.RotationObserver;
import core.app.common.report.BrowserReporter;
import app.dialog.ConfirmDialog;
import app.dialog.MessageDialog;
import app.dialog.UpdateDialog;
import app.update.ApkUpdater;
import app.util.AppUtils;
import app.util.DeviceIdHelper;
import app.util.FileUtils;
import app.util.HttpUtils;
import app.util.LogUtils;
import core.app.common.util.NetworkUtils;
import core.app.common.util.PermissionUtils;
import app.util.ScreenUtils;
import app.util.SpUtils;
import app.util.StringUtils;
import app.util.SystemUiUtils;
import app.util.ToastUtils;
import app.util.ViewportResizer;
import core.app.common.util.WxShareUtils;
import app.wxapi.WxApiHolder;
import core.channel.reader.helper.ChannelReader;
import app.download.DownloadInfo;
import app.download.DownloadManager;
import app.download.DownloadTask;
import app.download.TaskListener;
import core.qq.connect.QqApi;
import core.qq.connect.QqError;
import core.qq.connect.QqListener;
import core.scan.zxing.config.ScanConfig;

import java.io.File;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;

public class DaBaoActivity extends MyBaseActivity {

    @BindView(R.id.ll_net)
    LinearLayout llNet;
    @BindView(R.id.ly_loading)
    FrameLayout lyLoading;
    @BindView(R.id.ly_turn_to_official)
    LinearLayout lyTurnToOfficial;
    @BindView(R.id.btn_turn_to_official)
    TextView btnTurnToOfficial;
    @BindView(R.id.iv_loading)
    ImageView ivLoading;
    @BindView(R.id.webView)
    WebView mWebView;
    @BindView(R.id.my_state_bar)
    View myStateBar;
    @BindView(R.id.tv_refresh)
    TextView tvRefresh;
    @BindView(R.id.tv_turn_to_official)
    TextView tvTurnToOfficial;
    /**
     * Holds the fullscreen video view that WebChromeClient.onShowCustomView hands over; it is
     * emptied again by onHideCustomView and in onDestroy.
     */
    @BindView(R.id.video_fullView)
    FrameLayout video_fullView;
    /**
     * Written by readDeviceIds, setDeviceInfo and checkPhonePermissionAndInit. getDeviceAttribute
     * only maps 1 to the IMEI field and 2 to the OAID field, and sends both empty for any other
     * value.
     */
    private int deviceType = 0; // 设备信息Type (-2 未授予权限 -1,空 1 IMEI 2 OAID)
    private String deviceId = "null"; // 设备信息 IMEI OR OAID
    /**
     * Set in initData by comparing the running package name with the companion package. It only
     * matters through isNonOfficialGameApp, which decides whether the count request, the token
     * request and the update check run.
     */
    private boolean isOfficialApp = true;//官方APP？
    private String gameId;
    private String channelId;
    /**
     * initData fixes this at 2 before initChannelParams runs, so isGameMode is true and the type-2
     * branches of buildMainUrl, checkAppUpdate, getAndroidDeviceId, reportDeduction and
     * initChannelParams are the ones taken.
     */
    private int appType;//应用类型，决定加载的页面和上报参数
    private String channelUid;//投放渠道id
    private String umAppKey;
    private String analyticsChannel;//统计渠道
    private String tdAppId;
    /**
     * Becomes true on the first onPageFinished at progress 100. Until then onResume and
     * checkPhonePermissionAndInit skip the clipboard check, because the page function that
     * receives clipboard codes would not exist yet.
     */
    private boolean pageLoaded = false;
    /**
     * checkPhonePermissionAndInit can run more than once, from the explanation dialog, the
     * permission result or the direct path, so this flag limits the automatic update check to one
     * per activity instance.
     */
    private boolean updateChecked = false;
    private QqApi qqApi;
    /**
     * Comes from the start intent. While it is non-empty, buildMainUrl returns it instead of the
     * channel URL, and the back-confirm dialog clears it to return to the channel page.
     */
    private String jumpUrl;//直接加载的链接
    private static final String[] storagePermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Filled by buildMainUrl only when no jumpUrl is set. While the list is empty,
     * isUrlInWhiteList returns false for every URL.
     */
    private List<String> urlKeywords; //url白名单关键词
    private ConfirmDialog backDialog;
    private ConfirmDialog exitDialog;
    private FileChooserHelper fileChooserHelper;
    private boolean payByWechat;
    private View customView;
    private String shareUrl;
    private final static int SCAN_REQUEST_CODE = 2001;
    private static final int PHONE_PERMISSION_REQUEST_CODE = 10;
    private static final int SCAN_CAMERA_REQUEST_CODE = 2;
    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Records the last URL that shouldOverrideUrlLoading let the WebView load itself.
     * showLoadingView uses it to pick the loading image; it is null before any navigation.
     */
    private String lastUrl;
    /**
     * reportPayment and reportUnpaidOrder come from the channel name: reportPayment 1 allows the
     * TalkingData pay event, and reportUnpaidOrder 1 lets OrderWithoutPaying report at once.
     */
    private int reportPayment;
    private int reportUnpaidOrder;
    /**
     * payUserId, orderId, payItem and payAmount are set by passOrderInfo or OrderWithoutPaying and
     * are read later by reportPaymentResult when a payment success arrives.
     */
    private String payUserId;
    private String orderId;
    private String payItem;
    private float payAmount;
    /**
     * When this is true, reportPaymentResult uses the unpaid-order payment label instead of WxPay
     * or Alipay. passOrderInfo sets it back to false.
     */
    private boolean withoutPayingOrder;
    private String clientChannelUid;
    private static final String EVENT_BUS_TYPE_PAY_SUCCESS = "event_pay_success";//支付完成
    private static final String EVENT_BUS_TYPE_WX_LOGIN = "event_type_wx_login";//微信登录
    private static final String EVENT_TYPE_GAME_CLICK = "event_game_click";//群聊游戏点击
    private UpdateDialog updateDialog;
    private static final int REQUEST_CODE_DOT_DOWNLOAD = 11; //存储下载任务
    /**
     * pendingDownloadUrl and pendingUpdateApkUrl survive a storage permission request, so
     * onRequestPermissionsResult can start the same download once the user answers.
     */
    private String pendingDownloadUrl; //待下载的链接
    private String pendingUpdateApkUrl;   //待下载的升级包链接
    /**
     * Time of the last back press that showed the exit toast. A second press within 2000 ms of it
     * finishes the activity.
     */
    private long lastBackTime = 0L;
    private static final String START_ACTIVITY_EXTRA_JUMP_URL = "jumpurl";
    public static final String SP_KEY_DOWNLOAD_ID = "SP_KEY_DOWNLOAD_ID";//下载任务序列id
    private static final String SP_KEY_USER_PERMISSION = "SP_KEY_USER_PERMISSION";
    private static final String EVENT_TAG_DELETE_DL_TASK = "event_tag_delete_dl_task"; //删除下载任务
    private static final String TD_IGNORE = "TD_IGNORE";//统计标记
    private final static String SP_KEY_LOGIN_UID = "SP_KEY_LOGIN_UID"; //登录用户的ID
    private final static String SP_KEY_token = "SP_KEY_token";
    public final static String SP_KEY_UID = "SP_KEY_UID"; //用户ID
    private static final int SDK_PAY_FLAG = 1;
    private RotationObserver rotationObserver;
    /**
     * checkDialogStartTime, checkDialogCloseTime and startTime only feed timing log lines.
     * startTime is reset in onCreate and in reloadWebView.
     */
    private long checkDialogStartTime = 0;//前端dialog监听
    private long checkDialogCloseTime = 0;
    private long appStartTime = 0;
    private long pageStartTime = 0;
    private long startTime = 0;
    private String loginUid;
    /**
     * Kept so that onDestroy can remove downloadListener from the same DownloadManager singleton
     * it was added to.
     */
    private DownloadManager gameDownloadManager;
    private InstallBroadcastReceiver installReceiver;

    @SuppressLint("HandlerLeak")
    private Handler payHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    // Only payAlipayTask sends SDK_PAY_FLAG, and its obj is always the result map
                    // from PayTask.payV2, so this cast holds for every message of that kind.
                    AliPayResult aliPayResult = new AliPayResult((Map<String, String>) msg.obj);
                    /**
                     对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
                     */
                    String resultInfo = aliPayResult.getResult();// 同步返回需要验证的信息
                    String resultStatus = aliPayResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // Only the success status reaches onPaySuccess, which reports the stored
                        // order and tells the page. Any other status is dropped without feedback
                        // to the page.
                        onPaySuccess(1);
                    }
                    break;
                }
                default:
                    break;
            }
        }

    };

    private String imei = "";
    private String oaid = "";

    /**
     * Listener passed to both qqApi.login and QqApi.handleActivityResult. On success it forwards
     * the QQ app id and access token to the page function qqAndroid.
     */
    private QqListener qqLoginListener = new QqListener() {
        @Override
        public void onComplete(Object object) {
            LogUtils.logError("qq onComplete");
            String accessToken = null;
            try {
                // If the response has no access_token, the exception is only printed, accessToken
                // stays null, and the string null is concatenated into the JavaScript call.
                accessToken = ((JSONObject) object).getString("access_token");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mWebView.loadUrl("javascript:qqAndroid(\"" + MyApplication.qqAppId + "\",\"" + accessToken + "\")");
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onError(QqError error) {
            LogUtils.logError(error.code + ", msg:" + error.msg + ", detail:" + error.detail);
        }
    };

    /**
     * Starts this activity with the jump URL and the launch timestamp that initData reads back
     * under the same extra keys.
     */
    public static void start(Context context, String jumpUrl, long appStartTime) {
        Intent intent = new Intent(context, DaBaoActivity.class);
        intent.putExtra(START_ACTIVITY_EXTRA_JUMP_URL, jumpUrl);
        intent.putExtra("appStartTime", appStartTime);
        context.startActivity(intent);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_dabao;
    }

    @Override
    public void initData() {
        jumpUrl = getIntent().getStringExtra(START_ACTIVITY_EXTRA_JUMP_URL);
        appStartTime = getIntent().getLongExtra("appStartTime", 0);
        // appType must be set before initChannelParams, because that method picks analyticsChannel
        // from it.
        appType = 2;
        channelUid = 0 + "";//投放渠道id
        initChannelParams();
        // Only an exact package-name match counts as the companion build; any other package runs
        // with isOfficialApp false.
        isOfficialApp = getPackageName().equals("com.telvafen.dabaoappplus");//是否官方精品APP
        // WxApiHolder.api is a shared static handle. WeChat login in shouldOverrideUrlLoading and
        // shareToWechat both send their requests through it, so it must exist before the page can
        // trigger either.
        WxApiHolder.api = WXAPIFactory.createWXAPI(this, MyApplication.wxAppId, false);
        WxApiHolder.api.registerApp(MyApplication.wxAppId);
        qqApi = QqApi.createInstance(MyApplication.qqAppId, getApplicationContext());
        // Registers the subscriber methods such as onPaySuccess, onDeleteTask, resultData and
        // wxLogin; onDestroy unregisters them.
        EventBus.getDefault().register(this);

        // The list must exist before initViews, because buildMainUrl clears and fills it while
        // setupWebView loads the first page.
        urlKeywords = new ArrayList<>();
    }

    @Override
    public void initViews() {
        setupWebView();
        // The count request runs only for a non-companion build in game mode, and both callbacks
        // ignore the result.
        if (isNonOfficialGameApp()) {
            HttpUtils.get("http://api.portal.example/index/game/count?nojump=1&id=" + gameId + "" + channelId
                    + "&sourceType=14&versionCode=" + AppUtils.getVersionCode(this), new HttpUtils.HttpCallback() {
                @Override
                public void onSuccess(String response) {
                }

                @Override
                public void onError(String message) {
                }
            });

        }

        // The refresh button goes through reloadWebView so that startTime is reset before the
        // reload.
        tvRefresh.setOnClickListener(v -> reloadWebView(v));

    }

    @Override
    public void finish() {
        super.finish();
    }


    /**
     * IMEI is read only on API 28 and below. On newer versions the fields keep whatever
     * requestDeviceId delivered through setDeviceInfo. An empty IMEI becomes type -1 with the
     * literal string null.
     */
    private void readDeviceIds() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            imei = DeviceIdHelper.readImei(DaBaoActivity.this);
            if (TextUtils.isEmpty(imei)) {
                deviceType = -1;
                imei = "null";
                deviceId = "null";
            } else {
                deviceType = DeviceIdHelper.typeImei;
                deviceId = imei;
            }
        }
    }


    private void requestDeviceId() {
        // DeviceIdHelper answers asynchronously through the callback, so deviceType and deviceId
        // may still hold their defaults when code runs soon after onCreate.
        DeviceIdHelper.getDeviceId(this, (type, identity) -> setDeviceInfo(type, identity));
    }


    /**
     * Initialises TalkingData with tdAppId and analyticsChannel, then asks it for the OAID 3
     * seconds later on the current thread's looper.
     */
    private void initTalkingData() {
        TalkingDataAppCpa.init(this, tdAppId, analyticsChannel);
        new Handler().postDelayed(() -> initOaidPermission(), 3000);
    }


    NetworkConnectChangedReceiver networkReceiver;

    /**
     * Called on every finished page load; the null check makes sure only one receiver is created
     * and registered, and onDestroy unregisters that one.
     */
    private void registerNetworkReceiver() {
        if (networkReceiver == null) {
            networkReceiver = new NetworkConnectChangedReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
            filter.addAction("android.net.wifi.STATE_CHANGE");
            registerReceiver(networkReceiver, filter);
            // Each connectivity change ends in onNetworkChanged, which passes the receiver's
            // integer to the page function onNetworkChange.
            networkReceiver.setOnNetworkChangeListener(this::onNetworkChanged);
        }
    }

    /**
     * Installs the WebView and Chrome clients, exposes JsBridge, sets up the WebView settings and
     * loads the first page from buildMainUrl. Everything else that talks to the page assumes this
     * has run.
     */
    private void setupWebView() {
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                LogUtils.logError("onPageStarted:" + url);
                // Passing false shows the offline view only when the WebView is not on the main
                // page; onCreate passes true to force it.
                refreshPage(false);
                LogUtils.logError("页面开始加载,耗时");
                pageStartTime = System.currentTimeMillis();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                LogUtils.logError("onPageFinished：newProgress：" + view.getProgress() + "" + url);
                // onPageFinished can fire before the page has fully loaded, so the follow-up work
                // below runs only once the reported progress is 100.
                if (view.getProgress() == 100) {
                    new Handler(getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            hideLoadingView();

                        }
                    });
                    onPageLoadedComplete();
                    String currentUrl = mWebView.getUrl();
                    // Clearing history on a whitelisted page means the back key cannot return to
                    // pages visited before it.
                    if (isUrlInWhiteList(currentUrl)) {
                        mWebView.clearHistory();
                    }
                    // Builds the expected main URL from clientChannelUid, plus gameId unless
                    // gameId is 0. For example, clientChannelUid A with gameId 7 gives A7, and
                    // with gameId 0 it gives A. Deep links are passed to the page only while the
                    // WebView shows that URL or has no URL.
                    String mainUrl = "";
                    if (gameId.equals("0")) {
                        mainUrl += clientChannelUid;
                    } else
                        mainUrl += clientChannelUid + "" + gameId;
                    if (TextUtils.equals("", currentUrl) || TextUtils.equals(mainUrl, currentUrl)) {
                        handleDeepLink(getIntent());
                    }
                    checkClipboard(DaBaoActivity.this);
                    // handlePushIntent clears the activity intent after use, so a push URL is
                    // loaded only on the first page finish after it arrives.
                    handlePushIntent(getIntent());
                    pageLoaded = true;
                    registerNetworkReceiver();
                    // Only a non-companion game build with the companion package installed asks
                    // the page to run getTokenFunction.
                    if (isNonOfficialGameApp() && isPackageInstalled("com.telvafen.dabaoappplus")) {
                        mWebView.loadUrl("javascript:getTokenFunction()");
                    }
                    // checkTaskNum returns early once onTaskNumChanged has fired, so later page
                    // loads do not query again.
                    checkTaskNum();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                LogUtils.logError("onReceivedError");
                LogUtils.logError("errorCode:" + errorCode);
                LogUtils.logError("description:" + description);
                LogUtils.logError("failingUrl:" + failingUrl);

            }

            @Override
            @RequiresApi(api = Build.VERSION_CODES.M)
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                int errorCode = error.getErrorCode();
                LogUtils.logError("onReceivedErrorXXX");
                LogUtils.logError("errorCode:" + errorCode);
                LogUtils.logError("description:" + error.getDescription());
                LogUtils.logError("failingUrl:" + request.getUrl());

            }


            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                LogUtils.logError("shouldOverrideUrlLoading url:" + url);
                if (url.contains("wxpay")) {
                    // payByWechat is set before the request so that reportPaymentResult can label
                    // a later success as WxPay or Alipay.
                    payByWechat = true;
                    payWithWechat(url);
                    return true;
                } else if (url.contains("index/app/alipay?orderid=")) {
                    payByWechat = false;
                    payWithAlipay(url);
                    return true;
                } else if (url.contains("alipay") || url.contains("download.html")) {
                    try {
                        AppUtils.openBrowser(DaBaoActivity.this, url);
                    } catch (Exception e) {
                        ToastUtils.showMessage(activity, "");
                    }
                    return true;
                } else if (url.contains("https://open.weixin.qq.com")) {
                    // Starts WeChat authorization through the SDK instead of loading the web login
                    // page. res only says whether the request reached WeChat; the login result
                    // does not come back here.
                    SendAuth.Req req = new SendAuth.Req();
                    req.scope = "snsapi_userinfo";
                    req.state = "wechat_sdk_demo_test";
                    boolean res = WxApiHolder.api.sendReq(req);
                    LogUtils.logError("shouldOverrideUrlLoading:WX login: " + res);
                    return true;
                } else if (url.contains("") || url.contains("")) {
                    AppUtils.openBrowser(DaBaoActivity.this, url);
                    ToastUtils.showMessageFor(6000, activity, "");
                    return true;
                } else if (url.contains("share,")) {
                    showShareDialog(url);
                    return true;
                } else if (url.contains("https://graph.qq.com/oauth2.0")) {
                    qqApi.login(DaBaoActivity.this, "all", qqLoginListener);
                    return true;
                }

                // Only URLs the WebView loads itself are recorded; intercepted ones above return
                // before this line.
                lastUrl = url;
                return false;
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // The page's alert is confirmed at once, so its JavaScript continues while the
                // native dialog is still on screen.
                Dialog dialog = new MessageDialog(DaBaoActivity.this, message, null);
                dialog.setCancelable(false);
                dialog.show();
                result.confirm();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                // The JS confirm stays pending until a dialog button resolves it.
                // setCancelable(false) keeps the dialog from closing without calling either
                // callback.
                Dialog dialog = new MessageDialog(DaBaoActivity.this, message, () -> result.confirm(), () -> result.cancel());
                dialog.setCancelable(false);
                dialog.show();
                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
                // The prompt is shown with the same two-button dialog and has no input field, so
                // the page only gets a confirm or a cancel.
                Dialog dialog = new MessageDialog(DaBaoActivity.this, message, () -> result.confirm(), () -> result.cancel());
                dialog.setCancelable(false);
                dialog.show();
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                LogUtils.logError("onProgressChanged：view.getUrl()" + view.getUrl() + " newProgress：" + newProgress);
                // At full progress the loading view is hidden and the orientation rule for the
                // current page is applied again.
                if (newProgress == 100) {
                    String url = view.getUrl();
                    hideLoadingView();
                    updateScreenOrientation();
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                LogUtils.logError("onReceivedTitle:" + title);
                // Error pages are detected from their title, and the offline view replaces the
                // WebView.
                if (title.contains("网页无法打开")) {
                    showNetErrorView();
                }

            }


            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);//设置横屏
                mWebView.setVisibility(View.GONE);
                //已有全屏视图时直接通知隐藏新的视图
                if (customView != null) {
                    callback.onCustomViewHidden();
                    return;
                }
                video_fullView.addView(view);
                customView = view;
                customViewCallback = callback;
                video_fullView.setVisibility(View.VISIBLE);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams FileChooserParams) {
                // Newer WebViews call this method; the result tells the WebView whether the helper
                // will answer filePathCallback.
                return fileChooserHelper.showFileChooser(webView, filePathCallback, FileChooserParams);
            }

            // These openFileChooser overloads do not override anything in WebChromeClient; older
            // WebView versions look them up by signature, so their names and parameter lists must
            // not change.
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                fileChooserHelper.openFileChooser(uploadMsg);
            }

            public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
                fileChooserHelper.openFileChooserAccept(uploadMsg, acceptType);
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                fileChooserHelper.openFileChooserCapture(uploadMsg, acceptType, capture);
            }

            //退出全屏
            @Override
            public void onHideCustomView() {
                // Returns early when nothing is shown, so exitFullScreen and the WebView itself
                // can both call this without harm. Otherwise it undoes onShowCustomView and
                // restores portrait.
                if (customView == null) return;
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                customView.setVisibility(View.GONE);
                video_fullView.removeView(customView);
                customView = null;
                video_fullView.setVisibility(View.GONE);
                customViewCallback.onCustomViewHidden();
                mWebView.setVisibility(View.VISIBLE);
            }
        });
        WebSettings webSettings = mWebView.getSettings();
        String oldAgent = webSettings.getUserAgentString();
        if (oldAgent.contains("MQQBrowser")) {
            BrowserReporter.report("", "2");
        }
        // 启用javascript
        webSettings.setJavaScriptEnabled(true);
        // 添加JS
        mWebView.addJavascriptInterface(new JsBridge(), "androidJS");
        // The channel suffix is appended to the default user agent, so the server can tell which
        // build made the request.
        webSettings.setUserAgentString(oldAgent + MyApplication.channelSuffix);// User-Agent 设置
        //允许访问文件
        webSettings.setAllowFileAccess(true);
        //排版适应屏幕
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        //支持缩放
        webSettings.setSupportZoom(true);
        //显示内置缩放控件
        webSettings.setBuiltInZoomControls(true);
        //使用宽视口
        webSettings.setUseWideViewPort(true);
        //不支持多窗口
        webSettings.setSupportMultipleWindows(false);
        // 开启 Application Caches 功能
        webSettings.setAppCacheEnabled(true);
        //支持地理定位
        webSettings.setGeolocationEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        //文本的默认编码
        webSettings.setDefaultTextEncodingName("UTF-8");
        //存储
        webSettings.setDomStorageEnabled(true);  //开启本地DOM存储
        // The first page is requested here, so the channel fields and urlKeywords must be ready
        // before setupWebView runs.
        mWebView.loadUrl(buildMainUrl());
        CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().sync();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Lets page video and audio start without a user tap.
            webSettings.setMediaPlaybackRequiresUserGesture(false);
        }
    }


    /**
     * A non-empty jumpUrl is returned as it is and leaves urlKeywords unchanged. Otherwise the
     * whitelist is cleared and refilled and the URL is built from appType; for the fixed appType 2
     * it joins gameId, channelId and clientChannelUid and ends with the gametypetg=tg parameter.
     * writeDebugLog and saveTokenAndOpenOfficial also call this, which rebuilds the whitelist each
     * time.
     */
    private String buildMainUrl() {
        String loadUrl;
        if (!TextUtils.isEmpty(jumpUrl)) {
            loadUrl = jumpUrl;
        } else {
            urlKeywords.clear();
            if (appType == 1) {
                loadUrl = "";
                urlKeywords.add("");
                urlKeywords.add("");
                urlKeywords.add("");
                urlKeywords.add("");
            } else if (appType == 3 || appType == 5 || appType == 6) {
                urlKeywords.add("");
                urlKeywords.add("");
                urlKeywords.add("");
                urlKeywords.add("");
                if (gameId.equals("0"))
                    loadUrl = "" + clientChannelUid + "&gametypetg=tg&iosnew=1";
                else
                    loadUrl = "" + clientChannelUid + "&gametypetg=tg&iosnew=1&id=" + gameId;
            } else if (appType == 0) {
                loadUrl = "" + channelUid;
            } else if (appType == 2) {
                loadUrl = "" + gameId + "" + channelId + "" + clientChannelUid + "&gametypetg=tg";
            } else if (appType == 7) {
                loadUrl = "" + gameId + "" + channelId + "" + clientChannelUid + "&gametypetg=tg&ly=tg";
            } else {
                loadUrl = "";
            }
        }
        return loadUrl;
    }

    /**
     * A URL counts as whitelisted if it contains any keyword as a substring. The first match ends
     * the loop.
     */
    private boolean isUrlInWhiteList(String url) {
        boolean isUrlInWhiteList = false;
        for (int i = 0; i < urlKeywords.size(); i++) {
            if (url.contains(urlKeywords.get(i))) {
                isUrlInWhiteList = true;
                break;
            }
        }
        return isUrlInWhiteList;
    }


    private void onPageLoadedComplete() {

    }


    /**
     * Callback target for DeviceIdHelper. An empty id becomes type -1 with the literal string null
     * in both oaid and deviceId, which writeDebugLog and reportOpenApi then show or send as it is.
     */
    private void setDeviceInfo(int type, String oaid) {
        if (StringUtils.isEmpty(oaid)) {
            deviceType = -1;
            this.oaid = "null";
            this.deviceId = "null";
        } else {
            deviceType = type;
            this.oaid = oaid;
            this.deviceId = oaid;
        }
    }

    private void initOaidPermission() {
        TalkingDataAppCpa.getOAID(this);
    }

    private String networkType = "";

    /**
     * Maps the active network to MOBILE or WIFI, or to an empty label when there is no connection
     * or it is another type. If the lookup throws, the previous value is kept.
     */
    private void readNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                if (info.getType() == ConnectivityManager.TYPE_MOBILE) {//当前使用2G/3G/4G网络
                    networkType = "MOBILE";
                } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {//当前使用无线网络
                    networkType = "WIFI";
                } else {
                    networkType = "";
                }

            } else {
                networkType = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void readClipboardCode(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE); // 获取剪贴板管理器
        ClipData clipData = clipboard.getPrimaryClip(); // 获取剪贴板的剪贴数据集
        // Only the first clip item is read, and only when it has text.
        if (clipData != null && clipData.getItemCount() > 0 && clipData.getItemAt(0).getText() != null) {
            String copiedCode = clipData.getItemAt(0).getText().toString();
            // 从集合中获取对应的剪贴数据，此处返回的是String数据。
            if (!TextUtils.isEmpty(copiedCode) && copiedCode.length() >= 5) {
                String codeStart = copiedCode.substring(0, 2);
                String codeLast = copiedCode.substring(copiedCode.length() - 2);
                if (TextUtils.equals("$$", codeStart) && TextUtils.equals("$$", codeLast)) {
                    // JSONObject.quote escapes quotes and backslashes, so the copied text arrives
                    // as one string literal in clipboardAndroid. The clipboard is then cleared, so
                    // the same code is not sent again on the next resume.
                    mWebView.loadUrl("javascript:clipboardAndroid(" + JSONObject.quote(copiedCode) + ")");
                    clearClipboard();
                }
            }
        }
    }

    public void clearClipboard() {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            try {
                // Re-setting the clip and then setting null text replaces the content; any
                // exception from the clipboard service is logged and ignored.
                clipboard.setPrimaryClip(clipboard.getPrimaryClip());
                clipboard.setText(null);
            } catch (Exception e) {
                LogUtils.logError("clearClipboard error:" + e.getMessage());
            }
        }
    }

    /**
     * Puts syjLogin# followed by uid, a comma and the token on the clipboard before another
     * package is launched. Nothing is copied unless both values are non-empty.
     */
    private void copyLoginToken(String uid, String token) {
        if (!StringUtils.isEmpty(uid) && !StringUtils.isEmpty(token)) {
            ClipboardManager cmb = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            cmb.setText("syjLogin#" + uid + "," + token);
        }
    }

    public void copyToClipboard(String text) {
        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setText(text);
        ToastUtils.showWarning(activity, "");
    }

    /**
     * Shows the message field of a JSON response as a warning toast. Text that is not JSON, or has
     * no message field, is only printed.
     */
    private void showJsonMessage(String response) {
        JSONObject object;
        try {
            object = new JSONObject(response);
            ToastUtils.showWarning(activity, object.getString("message"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("NewApi")
    private void exitFullScreen() {
        mWebView.getWebChromeClient().onHideCustomView();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    private boolean isCustomViewShowing() {
        return customView != null;
    }

    private void openAppWithUidToken(final String packageName) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // evaluateJavascript hands the page's return value to the callback as JSON text,
                // so a missing value arrives as the string null. startActivity below runs right
                // after the call is queued and does not wait for this callback.
                mWebView.evaluateJavascript("javascript:androidCallUidAndToken()", s -> {
                    LogUtils.logError("androidCallUidAndToken");
                    //s就是接收到网页的返回值
                    if (StringUtils.isEmpty(s) || s.equals("null")) {

                    } else {
                        try {
                            JSONObject object = new JSONObject(s);
                            String uid = object.getString("uid");
                            String loginToken = object.getString("token");
                            copyLoginToken(uid, loginToken);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });
                startActivity(getPackageManager().getLaunchIntentForPackage(packageName));
            }
        });
    }

    /**
     * With no network, the offline view appears if forced or if the WebView is away from the main
     * page. With a network, any offline view is hidden.
     */
    private void refreshPage(boolean forceShowNetError) {
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            boolean isOnMainPage = isOnMainPage();
            if (forceShowNetError || !isOnMainPage) {
                showNetErrorView();
            }
        } else {
            hideNetErrorView();
        }
    }

    /**
     * 根据当前页面和系统旋转设置更新屏幕方向
     */
    private void updateScreenOrientation() {
        // Any exception, for example when the rotation setting cannot be read, ends in portrait.
        try {
            String url = mWebView.getUrl();
            //设置重力感应
            if (isMainPageUrl(url)) {
                if (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION) == 1) {
                    LogUtils.logError("setScreenOrientation 开启旋转");
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                } else {
                    LogUtils.logError("setScreenOrientation 关闭旋转");
                    int orientation = getResources().getConfiguration().orientation;  // 获取屏幕方向
                    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                }
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } catch (Exception e) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            e.printStackTrace();
        }
    }

    private void onScreenOrientationChange(boolean rotationEnabled) {
        // The rotation observer's flag is not used; updateScreenOrientation reads the system
        // setting again itself.
        updateScreenOrientation();
    }

    private void showNetErrorView() {
        hideLoadingView();
        // Switching only from GONE makes repeated calls harmless; the loading view is hidden first
        // so the two overlays never show together.
        if (llNet.getVisibility() == View.GONE) {
            mWebView.setVisibility(View.GONE);
            llNet.setVisibility(View.VISIBLE);
        }
    }

    private void hideNetErrorView() {
        if (llNet.getVisibility() == View.VISIBLE) {
            mWebView.setVisibility(View.VISIBLE);
            llNet.setVisibility(View.GONE);
        }

    }

    public void showLoadingView() {
        // The WebView is hidden only if loading was not already shown, and the Glide image is
        // chosen by lastUrl, which is null at startup. In game mode isMainPageUrl still returns
        // true, so the game image is used.
        if (lyLoading.getVisibility() == View.GONE) {
            mWebView.setVisibility(View.GONE);
            lyLoading.setVisibility(View.VISIBLE);
            int drawable;
            if (isMainPageUrl(lastUrl)) {
                drawable = R.mipmap.loading_game;
            } else {
                drawable = R.mipmap.loading;
            }
            Glide.with(this).load(drawable).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(ivLoading);
        }
    }

    /**
     * 隐藏加载中,或者加载错误界面
     */
    public void hideLoadingView() {
        // Acts only while the loading view is visible. It also removes the offline and
        // turn-to-official panels, so the WebView is the only thing left on screen.
        if (lyLoading.getVisibility() == View.VISIBLE) {
            mWebView.setVisibility(View.VISIBLE);
            lyTurnToOfficial.setVisibility(View.GONE);
            lyLoading.setVisibility(View.GONE);
            if (llNet.getVisibility() == View.VISIBLE) {
                llNet.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 主页面是游戏页面
     *
     * @param url
     * @return
     */
    private boolean isMainPageUrl(String url) {
        // Game mode counts every URL as the main page. Outside it, only a non-empty URL containing
        // play.html does, and null or empty returns false.
        boolean ret = false;
        if (isGameMode()) {
            ret = true;
        } else if (!StringUtils.isEmpty(url)) {
            ret = url.contains("play.html");
        }
        return ret;
    }


    /**
     * 检查是否需要升级
     *
     * @param isFromDialog
     */
    private void checkAppUpdate(boolean isFromDialog) {
        // A non-companion game build with the companion package installed never checks for
        // updates, even when the page asks through checkUpdate.
        if (isNonOfficialGameApp() && isPackageInstalled("com.telvafen.dabaoappplus"))
            return;

        Map<String, String> params = new HashMap<>();
        // Two independent chains: the first adds the identity parameters and the second adds one
        // flag for the app type. For appType 2 the request carries gameid, the channel id and
        // singleGame=1.
        if (appType == 2) {
            params.put("gameid", gameId);
            params.put("", channelId);
        } else if (appType == 7) {
            params.put("gameid", gameId);
            params.put("", channelId);
        } else if (appType == 0) {
            params.put("", channelUid);
        } else if (appType == 3 || appType == 5 || appType == 6) {
            params.put("gameid", "-1");

        } else if (appType == 1) {
            params.put("gameid", "-1");
        }

        if (appType == 1) {
            params.put("officialApp", "1");
        } else if (appType == 3) {
            params.put("expandOfficialApp", "1");
        } else if (appType == 5) {
            params.put("officialFastapp", "1");
        } else if (appType == 6) {
            params.put("visitorSpeed", "1");
        } else if (appType == 2) {
            params.put("singleGame", "1");
        } else if (appType == 7) {
            params.put("gameVisitorSpeed", "1");
        }
        params.put("packageName", getPackageName());
        params.put("launchPackageType", "1");
        params.put("externalLaunchNumDay", "0");
        // loginUid is read from preferences only in onCreate, so a login stored later by
        // onUserLogin reaches this request only after the activity is recreated.
        params.put("uid", loginUid);
        HttpUtils.post2("http://api.portal.example/index/android/version2", params, new HttpUtils.HttpCallback() {
            @Override
            public void onSuccess(String response) {
                // isFromDialog is true only for the page's checkUpdate request; the automatic
                // check stays silent on every failure and on the up-to-date result.
                if (StringUtils.isEmpty(response)) {
                    if (isFromDialog) {
                        ToastUtils.showWarning(activity, "");
                    }
                } else {
                    try {
                        UpAPK apk = new Gson().fromJson(response, UpAPK.class);
                        if (apk != null && apk.getResponse() != null && apk.getCode() == 1) {
                            UpAPK.ResponseBean updateInfo = apk.getResponse();
                            // shareUrl is refreshed on every successful response, even when no
                            // newer version exists, and it is what the share dialog's copy button
                            // copies.
                            shareUrl = updateInfo.getAndroidextralink();
                            // The dialog appears only for a higher version code with a download
                            // link. For example, server 12 against local 10 shows it, while server
                            // 10 against local 10 leads to the up-to-date toast if the user asked.
                            if (updateInfo.getAndroid_version2() > AppUtils.getVersionCode(DaBaoActivity.this) && !TextUtils.isEmpty(updateInfo.getAndroidextralink())) {
                                showUpdateDialog(updateInfo.getAndroid_version2(), updateInfo.getAndroid_version_name(), updateInfo.getAndroid_msg(), updateInfo.getAndroid_force() == 1, updateInfo.getAndroidextralink(), isFromDialog);
                            } else {
                                if (isFromDialog) {
                                    ToastUtils.showWarning(activity, "当前版本为最新版本");
                                }
                            }
                        } else {
                            if (isFromDialog) {
                                ToastUtils.showWarning(activity, "");
                            }
                        }
                    } catch (Exception e) {
                        if (isFromDialog) {
                            ToastUtils.showWarning(activity, "");
                        }
                    }
                }

            }

            @Override
            public void onError(String message) {
                if (isFromDialog) {
                    ToastUtils.showWarning(DaBaoActivity.this, message);
                }
            }
        });
    }

    private void showUpdateDialog(final int versionCode, String versionName, String msg, final boolean isForce, final String apkUrl, final boolean isFromDialog) {
        // Cancel times are kept per version code, in seconds. An automatic check shows the dialog
        // again only after 3 * 86400 = 259200 seconds. If it was cancelled at 1,000,000, a check
        // at 1,100,000 is skipped and one at 1,300,000 shows it. A user-requested check always
        // shows it.
        long lastDialogShowtime = SpUtils.getInstance().getLong(versionCode + "");
        if (isFromDialog || (System.currentTimeMillis() / 1000) - lastDialogShowtime >= 3 * 86400) {
            // Stored for request code 111, so a download can resume after the storage permission
            // is granted from inside the dialog.
            pendingUpdateApkUrl = apkUrl;
            updateDialog = new UpdateDialog(DaBaoActivity.this, versionName, msg, isForce, new UpdateDialog.UpdateListener() {
                @Override
                public void onUpdate() {
                    if (PermissionUtils.hasStoragePermission(DaBaoActivity.this)) {
                        reportBehaviorClick();
                        ApkUpdater.downloadApk(activity, apkUrl, getString(R.string.app_name));
                    } else {
                        ActivityCompat.requestPermissions(DaBaoActivity.this, storagePermissions, 111);
                        ToastUtils.showWarning(activity, "请完成权限授予之后重试");
                    }
                }

                @Override
                public void onCancel() {
                    // Cancelling records the current time under this version's key, which starts
                    // the three-day quiet period checked above.
                    SpUtils.getInstance().putLong(versionCode + "", System.currentTimeMillis() / 1000);
                    updateDialog = null;
                    reportBehavior();
                }
            });
            updateDialog.show();
        }
    }

    /**
     * Fire-and-forget behavior count for the update click, naming the app, package and version.
     * The response is only logged.
     */
    private void reportBehaviorClick() {
        Map<String, String> params = new HashMap<>();
        params.put("behaviorname", getString(R.string.app_name) + "-" + getPackageName() + "" + AppUtils.getVersionName(DaBaoActivity.this) + "" + AppUtils.getVersionCode(DaBaoActivity.this) + "");
        params.put("behavior", "");
        params.put("purpose", "");
        params.put("inpage", "");
        params.put("device", "APP");
        HttpUtils.post2("http://count.portal.example/index/behaviorclick/count", params, new HttpUtils.HttpCallback() {
            @Override
            public void onSuccess(String response) {
                LogUtils.logError(response + "");
            }

            @Override
            public void onError(String message) {
                LogUtils.logError(message + "");
            }
        });
    }

    /**
     * Sends the same behavior payload as reportBehaviorClick when the update dialog is cancelled;
     * the response is only logged.
     */
    private void reportBehavior() {
        Map<String, String> params = new HashMap<>();
        params.put("behaviorname", getString(R.string.app_name) + "-" + getPackageName() + "" + AppUtils.getVersionName(DaBaoActivity.this) + "" + AppUtils.getVersionCode(DaBaoActivity.this) + "");
        params.put("behavior", "");
        params.put("purpose", "");
        params.put("inpage", "");
        params.put("device", "APP");
        HttpUtils.post2("http://count.portal.example/index/behaviorclick/count", params, new HttpUtils.HttpCallback() {
            @Override
            public void onSuccess(String response) {
                LogUtils.logError(response + "");
            }

            @Override
            public void onError(String message) {
                LogUtils.logError(message + "");
            }
        });
    }


    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private void addDownloadTask(final String url, final String gameName, String img, final String packageName) {
        if (!StringUtils.isEmpty(url) && !StringUtils.isEmpty(gameName) && !StringUtils.isEmpty(img) && !StringUtils.isEmpty(packageName)) {
            if (!PermissionUtils.hasStoragePermission(DaBaoActivity.this)) {
                ActivityCompat.requestPermissions(DaBaoActivity.this, storagePermissions, 1);
                // This request code has no case in onRequestPermissionsResult, so after granting,
                // the page has to call addAndroidDownloadTask again.
                ToastUtils.showWarning(this, "");
            } else {
                if (isPackageInstalled(packageName)) {
                    new MessageDialog(DaBaoActivity.this, "确认是否打开  " + gameName.replace(".apk", ""), "", true, "", () -> {
                        openAppWithUidToken(packageName);

                    }, null).show();

                } else {
                    DownloadManager downloadManager = DownloadManager.getInstance();
                    boolean isTaskAdded = false;
                    for (DownloadTask task : downloadManager.getTasks()) {
                        if (packageName.equals(task.source)) {
                            isTaskAdded = true;
                            break;
                        }
                    }
                    if (isTaskAdded) {
                        ToastUtils.showWarning(this, gameName + "");
                    } else {
                        boolean isFinished = false;
                        List<DownloadInfo> downloadInfoList = downloadManager.getTaskInfos();
                        for (DownloadInfo info : downloadInfoList) {
                            if (packageName.equals(info.source) && FileUtils.fileExists(info.path)) {
                                isFinished = true;
                                installGame(info.path, info.name);
                                break;
                            }
                        }
                        if (!isFinished) {
                            // The task id comes from the persistent counter, the image URL travels
                            // as the task's extras, and the package name becomes its source, which
                            // the state lookups later match on.
                            DownloadTask.Builder builder = downloadManager.newTaskBuilder(nextDownloadId(), url, gameName);
                            builder.setExtras(img);
                            builder.setSource(packageName);
                            builder.build().resume();
                            ToastUtils.showWarning(this, gameName + "已添加到下载列表");
                            mWebView.post(() -> {
                                // notifyInstalled sends state 2, which the state table in
                                // updateSYState lists as downloading. The task count goes to the
                                // page 500 ms later.
                                notifyInstalled(packageName);
                            });

                            mWebView.postDelayed(() -> {
                                refreshDownloadTaskNum();
                            }, 500);
                        }
                    }
                }

            }
        } else {
            ToastUtils.showWarning(this, "下载参数异常！");
        }
    }

    private void installGame(String path, String name) {
        // In the foreground the user confirms the install first; with isForeground false the
        // installer is started at once.
        LogUtils.logError("[installGame]path=" + path);
        if (isForeground) {
            new MessageDialog(this, "" + name.replace("", "").replace(".apk", "") + "", () -> ApkUpdater.installApk(this, path), null)
                    .show();
        } else {
            ApkUpdater.installApk(this, path);
        }
    }

    /**
     * Persistent counter: the first call returns 1, then 2, and so on, so task ids stay distinct
     * across launches.
     */
    public int nextDownloadId() {
        int id = SpUtils.getInstance().getInt(SP_KEY_DOWNLOAD_ID, 0) + 1;
        SpUtils.getInstance().putInt(SP_KEY_DOWNLOAD_ID, id);
        return id;
    }

    private int getDownloadTaskCount() {
        return DownloadManager.getInstance().getTasks().size();
    }


    @Subscriber(tag = EVENT_TAG_DELETE_DL_TASK)
    public void onDeleteTask(String packageName) {
        LogUtils.logError("onDeleteTask:" + getDownloadTaskCount());
        mWebView.post(() -> {
            notifyInstalling(packageName);
        });

        mWebView.postDelayed(() -> {
            refreshDownloadTaskNumAfterDelete();
        }, 500);


    }


    private void refreshDownloadTaskNum() {
        // refreshDownloadTaskNum and refreshDownloadTaskNumAfterDelete send the same current task
        // count to updateAndroidDownloadTaskNum.
        mWebView.loadUrl("javascript:updateAndroidDownloadTaskNum(\"" + getDownloadTaskCount() + "\")");
    }

    private void refreshDownloadTaskNumAfterDelete() {
        mWebView.loadUrl("javascript:updateAndroidDownloadTaskNum(\"" + getDownloadTaskCount() + "\")");
    }

    private void notifyInstalled(String packageName) {
        updateSYState(packageName, 2);
    }

    private void notifyInstalling(String packageName) {
        updateSYState(packageName, 1);
    }

    /**
     * 通知网页安装状态
     *
     * @param packageName
     * @param downloadState 安装状态，1：未下载，2：下载中，3：已下载，4：已安装
     */
    private void updateSYState(String packageName, int downloadState) {
        // The package name and state are put inside double quotes in the JavaScript call without
        // escaping, so a package name must not contain a double quote.
        LogUtils.logError("updateSYState--packageName:" + packageName + ", state:" + downloadState);
        mWebView.loadUrl("javascript:updateAndroidSYState(\"" + packageName + "\",\"" + downloadState + "\")");
    }

    @Subscriber(tag = EVENT_BUS_TYPE_WX_LOGIN)
    private void updateCallback(final int versionCode) {
        // Any event posted with the WeChat-login tag and an int payload makes a visible update
        // dialog show its retry state.
        if (updateDialog != null && updateDialog.isShowing()) {
            updateDialog.showRetry();
        }
    }

    private void onTaskNumChanged(int taskNum) {
        // Marks the count as received, so checkTaskNum stops starting VersionChecker. A count of 0
        // is not passed to the page.
        taskNumReported = true;
        LogUtils.logError("TaskNumHelper:" + taskNum);
        if (taskNum > 0) {
            mWebView.loadUrl("javascript:updateAndroidDownloadTaskNum(\"" + taskNum + "\")");
        }
    }

    private void reportPaymentResult() {
        // Each report first appends a debug log entry with the paying user id.
        writeDebugLog("", payUserId);
        boolean tdPaidMark = false; // 统计上报
        // The TalkingData pay event needs a TalkingData app id, the stored TD_IGNORE flag equal to
        // 1 and reportPayment equal to 1. The Umeng event below is always sent.
        if (!StringUtils.isEmpty(tdAppId) && isTdIgnoreOff() && reportPayment == 1) {
            tdPaidMark = true;
        }
        if (tdPaidMark) {
            String paymentType = withoutPayingOrder ? "" : payByWechat ? "WxPay" : "Alipay";
            // The amount is converted to an integer in hundredths; for example 6.5 becomes 650.
            TalkingDataAppCpa.onPay(payUserId, orderId, (int) (payAmount * 100), "", paymentType);
        }
        Map map = new HashMap<>();
        map.put("userid", payUserId);
        map.put("orderid", orderId);
        map.put("item", payItem);
        map.put("amount", payAmount);
        MobclickAgent.onEvent(activity, "__finish_payment", map);
    }

    /**
     * Appends a plain-text block to soyoulog.txt in the app's external files folder. It lists the
     * live channel fields, the same fields parsed again from the channel name, push and version
     * data, device ids, the current main URL and device build details. openLogs shows this same
     * file.
     */
    private void writeDebugLog(String uid, String passUid) {
        StringBuffer sb = new StringBuffer();
        String timeStr = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)).format(new Date());
        sb.append("");
        sb.append("\n");
        sb.append("time:");
        sb.append(timeStr);
        sb.append("\n");
        sb.append("APP_ID:");
        sb.append(getPackageName());
        sb.append("\n");
        sb.append("current_app_name:");
        sb.append(getString(R.string.app_name));
        sb.append("\n");
        sb.append("current_game_id:");
        sb.append(gameId);
        sb.append("\n");
        sb.append("current_s:");
        sb.append(channelId);
        sb.append("\n");
        sb.append("current_u:");
        sb.append(channelUid);
        sb.append("\n");
        sb.append("current_clientchanneluid:");
        sb.append(clientChannelUid);
        sb.append("\n");
        sb.append("current_report_payment:");
        sb.append(reportPayment);
        sb.append("\n");
        sb.append("current_report_without_paying_order:");
        sb.append(reportUnpaidOrder);
        sb.append("\n");
        sb.append("current_um_appkey:");
        sb.append(umAppKey);
        sb.append("\n\n");
        sb.append("");
        sb.append("\n");
        // These defaults match initChannelParams, so the package_ lines differ from the current_
        // lines only when a channel name overrides them.
        String packageGameId = 241 + "";
        String packageS = 28691 + "";
        String packageClientChannelUid = 12758666 + "";
        int packageReportPayment = 1;
        int packageReportWithoutPayingOrder = 0;
        String packageUmAppKey = "";
        String channelName = ChannelReader.getChannel(activity);
        if (!StringUtils.isEmpty(channelName)) {
            // The first underscore-separated segment always becomes the client channel uid. Each
            // later segment goes through the marker checks in order, and only the first match
            // applies. A channel name without an underscore becomes the uid as a whole.
            if (channelName.contains("_")) {
                String[] params = channelName.split("_");
                for (int i = 0; i < params.length; i++) {
                    String par = params[i];
                    //平台唯一编号  渠道号  游戏id  是否上报充值  是否上报未付款订单
                    if (i == 0) {
                        packageClientChannelUid = par;
                    } else if (par.contains("")) {
                        packageS = par.substring(1);
                    } else if (par.contains("")) {
                        packageGameId = par.substring(2);
                    } else if (par.contains("")) {
                        packageReportPayment = 0;
                    } else if (par.contains("")) {
                        packageReportWithoutPayingOrder = 1;
                    }
                }
            } else {
                packageClientChannelUid = channelName;
            }
        }
        sb.append("package_app_name:");
        sb.append(getString(R.string.app_name));
        sb.append("\n");
        sb.append("package_game_id:");
        sb.append(packageGameId);
        sb.append("\n");
        sb.append("package_s:");
        sb.append(packageS);
        sb.append("\n");
        sb.append("package_u:");
        sb.append(0);
        sb.append("\n");
        sb.append("package_clientchanneluid:");
        sb.append(packageClientChannelUid);
        sb.append("\n");
        sb.append("package_report_payment:");
        sb.append(packageReportPayment);
        sb.append("\n");
        sb.append("package_report_without_paying_order:");
        sb.append(packageReportWithoutPayingOrder);
        sb.append("\n");
        sb.append("package_um_appkey:");
        sb.append(packageUmAppKey);
        sb.append("\n");
        sb.append("launchPackageType:");
        sb.append(1);
        sb.append("\n");
        sb.append("externalLaunchNumDay:");
        sb.append(0);
        sb.append("\n\n");
        sb.append("");
        sb.append("\n");
        sb.append("registrationID:");
        sb.append(JPushInterface.getRegistrationID(DaBaoActivity.this));
        sb.append("\n");
        // The register uid and pass-order uid lines are written only when those arguments are
        // non-empty, which is how callers mark the kind of entry.
        if (!TextUtils.isEmpty(uid)) {
            sb.append("user_register_uid:");
            sb.append(uid);
            sb.append("\n");
        }
        if (!TextUtils.isEmpty(passUid)) {
            sb.append("passOrderUid:");
            sb.append(passUid);
            sb.append("\n");
        }
        sb.append("versionName:");
        sb.append(AppUtils.getVersionName(DaBaoActivity.this));
        sb.append("\n");
        sb.append("versionCode:");
        sb.append(AppUtils.getVersionCode(DaBaoActivity.this) + "");
        sb.append("\n");
        sb.append("imei:");
        sb.append(imei);
        sb.append("\n");
        sb.append("oaid:");
        sb.append(oaid);
        sb.append("\n");
        sb.append("BASEURL:");
        sb.append("");
        sb.append("\n");
        sb.append("WEB_BASEURL:");
        sb.append("");
        sb.append("\n");
        sb.append("getUrl:");
        sb.append(buildMainUrl());
        sb.append("\n");
        sb.append("BRAND:");
        sb.append(Build.BRAND);
        sb.append("\n");
        sb.append("MANUFACTURER:");
        sb.append(Build.MANUFACTURER);
        sb.append("\n");
        sb.append("MODEL:");
        sb.append(Build.MODEL);
        sb.append("\n");
        sb.append("RELEASE:");
        sb.append("Android" + Build.VERSION.RELEASE);
        sb.append("\n");
        sb.append("SDK_INT:");
        sb.append(Build.VERSION.SDK_INT + "");
        sb.append("\n");
        // API 21 and above lists every supported ABI; older devices write the two legacy ABI
        // fields instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            sb.append("SUPPORTED_ABIS:");
            sb.append(Arrays.toString(Build.SUPPORTED_ABIS));
            sb.append("\n\n\n");
        } else {

            sb.append("");
            sb.append(Build.CPU_ABI);
            sb.append("\n");
            sb.append("");
            sb.append(Build.CPU_ABI2);
            sb.append("\n\n\n");
        }

        String path = DaBaoActivity.this.getExternalFilesDir("").getAbsolutePath() + File.separator + "soyoulog.txt";
        FileUtils.writeFile(sb + "\r\n", path, true);
    }


    public class JsBridge {

        public MessageDialog logDialog;

        /**
         * 拨打电话
         *
         * @param gmID
         */
        @JavascriptInterface
        public void androidCallUiPhone(String gmID) {
            // ACTION_DIAL only opens the dialer with the number filled in; the user still places
            // the call.
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("" + gmID));
            startActivity(intent);
        }


        /**
         * 获取应用包名
         *
         * @return String
         */
        @JavascriptInterface
        public String getPackageName() {
            return DaBaoActivity.this.getPackageName();
        }

        /**
         * 刷新页面
         */
        @JavascriptInterface
        public void androidReload() {
            // The reload is posted to the UI thread because bridge calls arrive on a background
            // thread.
            runOnUiThread(() -> mWebView.reload());
        }


        /**
         * 打开下载页
         */
        @JavascriptInterface
        public void openAndroidDLPage() {
            LogUtils.logError("openAndroidDLPage");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // evaluateJavascript需要主线程环境,如果在主线程可直接调用,如果不在主线程,则需加入主线程队列
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        mWebView.evaluateJavascript("javascript:androidCallUid()", s -> {
                            LogUtils.logError("androidCallUid: " + s);
                            //s就是接收到网页的返回值
                            payUserId = s;
                            DownloadActivity.start(DaBaoActivity.this, s);
                        });
                    }
                });

            } else {
                // Before KitKat there is no evaluateJavascript, so the last stored payUserId is
                // passed instead.
                DownloadActivity.start(DaBaoActivity.this, payUserId);
            }


        }

        /**
         * 打开官方APP
         */
        @JavascriptInterface
        public void openApp() {
            // Launches the companion package if it has a launcher entry; otherwise the toast
            // points the user to the page's download button.
            Intent launchIntentForPackage = getPackageManager().
                    getLaunchIntentForPackage("com.telvafen.dabaoappplus");
            if (launchIntentForPackage != null) {
                startActivity(launchIntentForPackage);
            } else {
                Toast.makeText(getApplicationContext(), "请点击旁边的立即下载", Toast.LENGTH_LONG).show();
            }
        }

        /**
         * 在浏览器中打开Url
         *
         * @param url
         */
        @JavascriptInterface
        public void openBrowser(String url) {
            AppUtils.openBrowser(DaBaoActivity.this, url);
        }

        /**
         * 通过传递过来的url进行下载
         *
         * @param url
         */
        @JavascriptInterface
        public void downloadApk(String gameName, String url, String packageName, String uid, String token) {
            // uid and token are saved before the URL is checked, so they are stored even when no
            // download follows.
            SpUtils.getInstance().putString(SP_KEY_UID, uid);
            SpUtils.getInstance().putString(SP_KEY_token, token);
            if (url == null || url.isEmpty()) {
                return;
            }
            // Installed games get an open prompt. Otherwise a download prompt appears only if
            // ApkUpdater reports no download under this game name. Without storage permission
            // there is only a toast, and no permission request is made.
            if (PermissionUtils.hasStoragePermission(DaBaoActivity.this)) {
                boolean isPackageInstalled = isPackageInstalled(packageName);

                if (isPackageInstalled) {
                    //打开游戏
                    new MessageDialog(DaBaoActivity.this, "确认是否打开  " + gameName, "", true, "", () -> {
                        openInstalledApp(uid, token, packageName);
                    }, null).show();
                } else {
                    if (!ApkUpdater.isDownloading(activity, gameName)) {
                        //下载游戏
                        new MessageDialog(DaBaoActivity.this, "确认是否下载 " + gameName, "", true, "", () -> {
                            downloadWithWifiCheck(uid, token, gameName, packageName, url);
                        }, null).show();

                    }

                }
            } else {
                ToastUtils.showWarning(activity, "请完成权限授予之后重试");
            }
        }

        /**
         * The clipboard token is written before the launch, so the other app finds it already
         * there when it starts.
         */
        private void openInstalledApp(String uid, String token, String packageName) {
            copyLoginToken(uid, token);
            startActivity(getPackageManager().getLaunchIntentForPackage(packageName));
        }

        private void downloadWithWifiCheck(String uid, String token, String gameName, String packageName, String url) {
            // On Wi-Fi the download starts at once; on any other network the user must confirm
            // first.
            if (NetworkUtils.isWifi(activity)) {
                startDownloadTask(uid, token, gameName, packageName, url);
            } else {
                new MessageDialog(DaBaoActivity.this, "当前为非wifi环境，建议连接wifi后下载", "", true, "", () -> {
                    startDownloadTask(uid, token, gameName, packageName, url);
                }, null).show();

            }
        }

        /**
         * This path downloads through ApkUpdater, while addDownloadTask uses DownloadManager
         * tasks, so these downloads are not counted by getAndroidDownloadTaskNum or the SY state
         * lookups.
         */
        private void startDownloadTask(String uid, String token, String gameName, String packageName, String url) {
            copyLoginToken(uid, token);
            reportBehaviorClickWithIds(gameName, packageName, uid, token, true);
            ApkUpdater.downloadApk(activity, url, gameName);
            ToastUtils.showWarning(activity, gameName + "");

        }

        /**
         * 通过传递过来的url下载官方APK
         *
         * @param url
         */
        @JavascriptInterface
        public void downloadSouYouJi(String url) {
            if (url == null || url.isEmpty()) {
                return;
            }
            // The URL is stored before the permission check so that the REQUEST_CODE_DOT_DOWNLOAD
            // result can start this same download after a grant.
            pendingDownloadUrl = url;
            if (PermissionUtils.hasStoragePermission(DaBaoActivity.this)) {
                ApkUpdater.downloadApk(DaBaoActivity.this, url, "");
                ToastUtils.showMessage(DaBaoActivity.this, "乐玩盒子 后台下载中");
            } else {
                ActivityCompat.requestPermissions(DaBaoActivity.this, storagePermissions, REQUEST_CODE_DOT_DOWNLOAD);
            }

        }


        @JavascriptInterface
        public void OrderWithoutPaying(String loginname, String orderId, String gm_id, float gm_price) {
            // The flag is set even when unpaid orders are not reported, and it stays set until
            // passOrderInfo clears it, which changes the payment label of later reports.
            withoutPayingOrder = true;
            if (reportUnpaidOrder == 1) {
                payUserId = loginname;
                DaBaoActivity.this.orderId = orderId;
                payItem = gm_id;
                payAmount = gm_price;
                reportPaymentResult();
            }
        }

        /**
         * 支付成功后订单ID传给SDK
         *
         * @param loginname
         * @param orderId
         * @param gm_id
         * @param gm_price
         */
        @JavascriptInterface
        public void passOrderInfo(String loginname, String orderId, String gm_id, float gm_price) {
            // Only stores the order; the report is sent later by onPaySuccess, from the Alipay
            // handler or the pay-success event.
            withoutPayingOrder = false;
            payUserId = loginname;
            DaBaoActivity.this.orderId = orderId;
            payItem = gm_id;
            payAmount = gm_price;
        }

        /**
         * Like reportBehaviorClick, but it also sends the user's uid and token and names the game
         * and package as the purpose. Both callbacks ignore the result.
         */
        private void reportBehaviorClickWithIds(String gameName, String packageName, String uid, String token, boolean isGame) {
            Map<String, String> params = new HashMap<>();
            params.put("uid", uid);
            params.put("token", token);
            params.put("behaviorname", getString(R.string.app_name) + "-" + getPackageName() + "" + AppUtils.getVersionName(DaBaoActivity.this) + "" + AppUtils.getVersionCode(DaBaoActivity.this) + "");
            params.put("behavior", isGame ? "" : "");
            params.put("purpose", gameName + "-" + packageName);
            params.put("inpage", "");
            params.put("device", "APP");
            HttpUtils.post2("http://count.portal.example/index/behaviorclick/count", params, new HttpUtils.HttpCallback() {
                @Override
                public void onSuccess(String response) {
                }

                @Override
                public void onError(String message) {
                }
            });
        }

        /**
         * 1：未下载，2：下载中，3：已下载，4：已安装
         *
         * @param packageName
         * @return
         */
        @JavascriptInterface
        public int getAndroidSYState(String packageName) {
            // Checks in fixed order: installed gives 4, a queued task for the package gives 2, a
            // finished APK still on disk gives 3 and also opens the install prompt, and anything
            // else gives 1.
            int stat;
            if (isPackageInstalled(packageName)) {
                return 4;
            }
            DownloadManager downloadManager = DownloadManager.getInstance();
            List<DownloadTask> taskList = downloadManager.getTasks();
            boolean taskIsDownloading = false;
            for (DownloadTask task : taskList) {
                if (packageName.equals(task.source)) {
                    taskIsDownloading = true;
                }
            }

            if (taskIsDownloading) {
                stat = 2;
            } else {
                List<DownloadInfo> downloadInfoList = downloadManager.getTaskInfos();
                boolean taskDownloaded = false;
                for (DownloadInfo info : downloadInfoList) {
                    if (packageName.equals(info.source) && FileUtils.fileExists(info.path)) {
                        taskDownloaded = true;
                        installGame(info.path, info.name);
                        break;
                    }
                }
                if (taskDownloaded) {
                    stat = 3;
                } else {
                    stat = 1;
                }
            }

            return stat;
        }

        @SuppressLint("NewApi")
        @JavascriptInterface
        public void addAndroidDownloadTask(String url, String gameName, String img, String packageName) {
            addDownloadTask(url, gameName, img, packageName);
        }

        @JavascriptInterface
        public String getAndroidDeviceId() {
            String channelId_ = "";
            int type = 3;
            Map<String, String> map = new HashMap<>();
            map.put("type", String.valueOf(deviceType));
            map.put("devicenum", deviceId);
            if (appType == 1) {
                channelId_ = clientChannelUid;
                type = 3;
            } else if (appType == 3 || appType == 5 || appType == 6) {
                channelId_ = clientChannelUid;
                type = 2;
                map.put("gameid", gameId);
            } else if (appType == 0) {
                channelId_ = channelUid;
                type = 2;
            } else if (appType == 2 || appType == 7) {
                channelId_ = channelId;
                type = 1;
            }
            map.put("channelType", String.valueOf(type));
            map.put("channelId", channelId_);
            map.put("mark", isTdIgnoreOff() ? "1" : "0");
            map.put("clientChannelUid", clientChannelUid);
            return new JSONObject(map).toString();
        }

        @JavascriptInterface
        public int getAndroidDownloadTaskNum() {
            LogUtils.logError("getAndroidDownloadTaskNum");
            return getDownloadTaskCount();
        }

        @JavascriptInterface
        public String getChannelid() {
            LogUtils.logError("getChannelid" + channelId);
            return channelId;
        }

        @JavascriptInterface
        public String getPackagePackageS() {
            LogUtils.logError("getPackagePackageS" + 28691);
            // Returns the fixed default channel value, not the channelId that initChannelParams
            // may have parsed from the channel name.
            return 28691 + "";
        }

        @JavascriptInterface
        public String getPackageClientChannelUid() {
            LogUtils.logError("getPackageClientChannelUid" + 12758666);
            return "";
        }

        @JavascriptInterface
        public String getPlatformNum() {
            return clientChannelUid;
        }

        @JavascriptInterface
        public String getU() {
            LogUtils.logError("getU" + clientChannelUid);
            return clientChannelUid;
        }

        @JavascriptInterface
        public void onUserRegister(String uid) {
            payUserId = uid;
            LogUtils.logError("调用onUserRegister" + uid);
            SpUtils.getInstance().putString(SP_KEY_UID, uid);
            writeDebugLog(uid, "");
            if (!StringUtils.isEmpty(tdAppId) && isTdIgnoreOff()) {
                TalkingDataAppCpa.onRegister(uid);
            }
            Map<String, String> map = new HashMap<String, String>();
            map.put("userid", uid);
            MobclickAgent.onEvent(activity, "__register", map);
        }

        @JavascriptInterface
        public void onUserLogin(String uid) {
            // Stored for the next launch; onCreate reads this key into loginUid, which the update
            // check sends.
            SpUtils.getInstance().putString(SP_KEY_LOGIN_UID, uid);
        }

        @JavascriptInterface
        public void onUserLoginOut() {
            SpUtils.getInstance().putString(SP_KEY_LOGIN_UID, "");
        }

        @JavascriptInterface
        public void checkUpdate() {
            checkAppUpdate(true);
        }

        @JavascriptInterface
        public void openLogs() {
            LogUtils.logError("openLogs");
            // A fresh entry is written first, so the log includes the current state. The dialog is
            // built only once, so later calls show the text read on the first call, and confirm
            // copies that same text.
            writeDebugLog("openLogs", "openLogs");
            final String logText = FileUtils.readFile(DaBaoActivity.this, DaBaoActivity.this.getExternalFilesDir("").getAbsolutePath() + File.separator + "soyoulog.txt");
            if (logDialog == null) {
                logDialog = new MessageDialog(DaBaoActivity.this, "" + logText, "", true, "", new MessageDialog.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        copyToClipboard(logText);
                    }
                }, new MessageDialog.CancelListener() {
                    @Override
                    public void onCancel() {
                    }
                });
            }
            if (!logDialog.isShowing()) {
                logDialog.show();
            }
        }

        @JavascriptInterface
        public void androidScan() {
            // Without camera permission the scanner opens from onRequestPermissionsResult after
            // the user grants it.
            if (PermissionUtils.hasCameraPermission(DaBaoActivity.this)) {
                openScanner();
            } else {
                ActivityCompat.requestPermissions(DaBaoActivity.this, new String[]{Manifest.permission.CAMERA}, SCAN_CAMERA_REQUEST_CODE);
            }

        }

        //截屏
        @JavascriptInterface
        public void screenShot() {

        }

        @JavascriptInterface
        public boolean isSYJInstalled() {
            return isPackageInstalled("com.telvafen.dabaoappplus");
        }

        @JavascriptInterface
        public String getVersionName() {
            return AppUtils.getVersionName(DaBaoActivity.this);
        }

        @JavascriptInterface
        public int getVersionCode() {
            return AppUtils.getVersionCode(DaBaoActivity.this);
        }

        @JavascriptInterface
        public String getAppType() {
            return appType + "";
        }

        @JavascriptInterface
        public String getDeviceAttribute() {
            Map<String, String> map = new HashMap<>();
            map.put("deviceBrand", Build.BRAND);
            map.put("deviceModel", Build.MODEL);
            map.put("deviceDPI", ScreenUtils.getWidth() + "*" + ScreenUtils.getHeight());
            map.put("deviceVersion", "Android-" + Build.VERSION.RELEASE);
            // Only type 1 fills the IMEI field and only type 2 fills the OAID field; every other
            // type, including -1 and -2, sends both empty.
            if (deviceType == 1) {
                map.put("deviceImei", deviceId);
                map.put("deviceOaid", "");
            } else if (deviceType == 2) {
                map.put("deviceImei", "");
                map.put("deviceOaid", deviceId);
            } else {
                map.put("deviceImei", "");
                map.put("deviceOaid", "");
            }
            return new JSONObject(map).toString();
        }

        @JavascriptInterface
        public void checkDialog() {
            // Logs the time from startTime and hides the loading view on the main thread, because
            // bridge calls arrive off it.
            checkDialogStartTime = System.currentTimeMillis();
            LogUtils.logError("app关闭dialog（前端通知）耗时" + (checkDialogStartTime - startTime));
            LogUtils.logError("前端dialog开启 耗时");
            new Handler(getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    hideLoadingView();

                }
            });
        }

        @JavascriptInterface
        public void checkDialogClose() {
            checkDialogCloseTime = System.currentTimeMillis();
            LogUtils.logError("前端dialog关闭,耗时：" + (checkDialogCloseTime - checkDialogStartTime));

        }

        @JavascriptInterface
        public void passToken(String uid, String token) {
            // Hands the page's uid and token to saveTokenAndOpenOfficial, which stores them and
            // opens the companion package.
            saveTokenAndOpenOfficial(uid, token);
        }

        //横向打开
        @JavascriptInterface
        public void requestedLandscape() {
            // The sensor variants allow either landscape or either portrait direction, following
            // the device.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);//横屏
        }

        //竖向打开
        @JavascriptInterface
        public void requestedPortrait() {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);//竖屏
        }

    }

    private void checkClipboard(Context context) {
        // The read is posted to the decor view, so it runs on a later main-loop pass instead of
        // inside the caller.
        getWindow().getDecorView().post(() -> readClipboardCode(context));
    }

    /**
     * Starts from built-in defaults and lets the channel name override them, using the same
     * parsing as writeDebugLog. It must run after appType is set, because the final block picks
     * analyticsChannel from it: channelId for types 2 and 7, clientChannelUid for 1, 3, 5 and 6,
     * and channelUid for 0.
     */
    private void initChannelParams() {
        gameId = 241 + "";
        channelId = 28691 + "";
        clientChannelUid = 12758666 + "";
        umAppKey = "";//友盟
        tdAppId = "";
        reportPayment = 1;
        reportUnpaidOrder = 0;
        String channelName = ChannelReader.getChannel(activity);
        if (!StringUtils.isEmpty(channelName)) {
            if (channelName.contains("_")) {
                String[] params = channelName.split("_");
                for (int i = 0; i < params.length; i++) {
                    String par = params[i];
                    //平台唯一编号  渠道号  游戏id  是否上报充值  是否上报未付款订单
                    if (i == 0) {
                        clientChannelUid = par;
                    } else if (par.contains("")) {
                        channelId = par.substring(1);
                    } else if (par.contains("")) {
                        gameId = par.substring(2);
                    } else if (par.contains("")) {
                        reportPayment = 0;
                    } else if (par.contains("")) {
                        reportUnpaidOrder = 1;
                    }
                }
            } else {
                clientChannelUid = channelName;
            }
        }
        if (appType == 1 || appType == 3 || appType == 5 || appType == 6) {
            analyticsChannel = clientChannelUid;
        } else if (appType == 2 || appType == 7) {
            analyticsChannel = channelId;
        } else {
            if (appType == 0) {
                analyticsChannel = channelUid;
            }
        }
    }

    private void openScanner() {
        // Opens the scanner with its beep turned off; the decoded text comes back in
        // onActivityResult under SCAN_REQUEST_CODE.
        Intent intent = new Intent(DaBaoActivity.this, CaptureActivity.class);
        ScanConfig config = new ScanConfig();
        config.setPlayBeep(false);
        intent.putExtra("zxingConfig", config);
        startActivityForResult(intent, SCAN_REQUEST_CODE);
    }

    private void saveScreenshot() {
        // Captures the whole window through its drawing cache. The bitmap is copied before the
        // cache is disabled, because turning the cache off frees the cached bitmap.
        View view = getWindow().getDecorView().getRootView();
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
        view.setDrawingCacheEnabled(false);

        try {
            String path = saveBitmapToGallery(getContentResolver(), bitmap, "", "账号自动保存截图", new Date().getTime() + "");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // After saving to MediaStore, a scan broadcast is sent for a fixed file path, and a toast
        // confirms the save. The only caller shown is the storage permission result for code 112.
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File file = new File("/sdcard/image.jpg");
        Uri uri = Uri.fromFile(file);
        intent.setData(uri);
        sendBroadcast(intent);
        ToastUtils.showWarning(activity, "已自动为您将账号密码保存为图片~");
    }

    private boolean taskNumReported = false;


    private boolean isOnMainPage() {
        return isMainPageUrl(mWebView.getUrl());
    }

    private void checkTaskNum() {
        // Until onTaskNumChanged has fired, every finished page load starts another VersionChecker
        // query.
        if (taskNumReported) {
            return;
        }
        new VersionChecker(this).checkUpdates(this::onTaskNumChanged);
    }

    private void handleDeepLink(Intent intent) {
        // Nothing happens for an intent without data. A URI matching the expected scheme, host and
        // /open path passes the part after the first question mark to sendGameMessage. For
        // example, x?a=1&b=2 sends a=1&b=2, and x?a?b sends only a.
        if (intent == null || intent.getData() == null) {
            return;
        }
        Uri uri = intent.getData();
        String scheme = uri.getScheme();
        String host = uri.getHost();
        String path = uri.getPath();
        if (TextUtils.equals("", scheme) && TextUtils.equals("dabaoappplus", host) && TextUtils.equals("/open", path)) {
            String[] paths = uri.toString().split("\\?");
            if (paths.length >= 2) {
                mWebView.loadUrl("javascript:sendGameMessage(" + JSONObject.quote(paths[1]) + ")");
            }
        }
    }

    private void saveTokenAndOpenOfficial(String uid, String token) {
        // Setting returnFromOfficial makes the next onResume show the turn-to-official panel,
        // whose button calls this method again with the uid and token stored here.
        returnFromOfficial = true;
        this.uid = uid;
        this.token = token;
        SpUtils.getInstance().putString(SP_KEY_UID, uid);
        SpUtils.getInstance().putString(SP_KEY_token, token);
        String url = buildMainUrl();
        if (!StringUtils.isEmpty(uid) && !StringUtils.isEmpty(token)) {
            // uid and token are added as query parameters only when both are non-empty, so the
            // link opens signed in only with a full pair.
            url = url + "&uid=" + uid + "&token=" + token;
        }
        // Targets this same activity class inside the companion package, and the push_flag and
        // push_key_url extras are the ones handlePushIntent reads there.
        final ComponentName componentName = new ComponentName("com.telvafen.dabaoappplus", "com.telvafen.dabaoapp.DaBaoActivity");
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setComponent(componentName);
        intent.putExtra("push_flag", true);
        intent.putExtra("push_key_url", url);
        startActivity(intent);
    }

    private void onTurnToOfficialClick(View v) {
        saveTokenAndOpenOfficial(uid, token);
    }

    private boolean returnFromOfficial = false;
    private boolean isForeground = true;


    @Override
    public void onNewIntent(Intent intent) {
        // setIntent is not called, so getIntent keeps the older intent. handlePushIntent then
        // clears it with setIntent(null), which stops later page loads from handling either intent
        // again.
        super.onNewIntent(intent);
        handleDeepLink(intent);
        handlePushIntent(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The checks are separate ifs, not else-ifs, so one result passes every matching handler.
        // Request code 11101 goes to QqApi with the same listener used for login.
        if (requestCode == 11101) {
            QqApi.handleActivityResult(requestCode, resultCode, intent, qqLoginListener);
            super.onActivityResult(requestCode, resultCode, intent);
        }
        if (fileChooserHelper.handleActivityResult(requestCode, resultCode, intent)) {
            super.onActivityResult(requestCode, resultCode, intent);
        }
        if (requestCode == SCAN_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // 扫描二维码/条码回传
                String content = intent.getStringExtra("codedContent");
                // The scan result is handled only on KitKat and later, because handleScanResult
                // calls evaluateJavascript.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    handleScanResult(content);
                }
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private void handleScanResult(String res) {
        LogUtils.logError("androidScanResult: " + res);

        if (!StringUtils.isEmpty(res) && res.contains("")) {
            // For a PC login code, the code query parameter is read first, then the page's uid and
            // token are fetched and sent together with it to submitQrLoginCode. A null answer from
            // the page shows a message dialog instead.
            if (res.contains("type=pc_qrcode_login")) {
                String loginCode = Uri.parse(res).getQueryParameter("code");
                mWebView.evaluateJavascript("javascript:androidCallUidAndToken()", s -> {
                    LogUtils.logError("androidCallUidAndToken");
                    //s就是接收到网页的返回值
                    if (!StringUtils.isEmpty(s) && !s.equals("null")) {
                        try {
                            JSONObject object = new JSONObject(s);
                            String uid = object.getString("uid");
                            String loginToken = object.getString("token");
                            submitQrLoginCode(uid, loginToken, loginCode);
                        } catch (JSONException e) {
                            ToastUtils.showWarning(this, "");
                            e.printStackTrace();
                        }
                    } else {
                        new MessageDialog(DaBaoActivity.this, "", null).show();
                    }
                });
            } else if (res.contains("")) {
                mWebView.loadUrl(res);
            } else {
                // Any other scanned text reaches androidScanResult as one quoted string literal.
                mWebView.loadUrl("javascript:androidScanResult(" + JSONObject.quote(res) + ")");
            }
        } else {
            new MessageDialog(DaBaoActivity.this, "", null).show();
        }
    }

    /**
     * Posts uid, token and the scanned code to the server, then shows the server's JSON message as
     * a toast. A network error shows the error text.
     */
    private void submitQrLoginCode(String uid, String token, String code) {
        Map<String, String> params = new HashMap<>();
        params.put("uid", uid);
        params.put("token", token);
        params.put("code", code);
        HttpUtils.post2("http://api.portal.example/index/saveuser/randomCode", params, new HttpUtils.HttpCallback() {
            @Override
            public void onSuccess(String response) {
                LogUtils.logError("randomCode onResponse" + response);
                showJsonMessage(response);
            }

            @Override
            public void onError(String message) {
                ToastUtils.showWarning(DaBaoActivity.this, message);
                LogUtils.logError("randomCode onError" + message);
            }
        });
    }

    private void payWithWechat(String url) {
        Map<String, String> params = new HashMap<>();
        // The appid parameter is sent with the intercepted pay URL, so the server can build a pay
        // request for this app's WeChat registration.
        params.put("", "1");
        params.put("appid", MyApplication.wxAppId);
        HttpUtils.post2(url, params, new HttpUtils.HttpCallback() {
            @Override
            public void onSuccess(String response) {
                if (!TextUtils.isEmpty(response)) {
                    try {
                        WxPayBean payBean = new Gson().fromJson(response, WxPayBean.class);
                        // When code is 1, the whole raw response goes to startWechatPay. Other
                        // codes show the server message, and text that is not JSON is shown as it
                        // is.
                        if (payBean.getCode() == 1) {
                            startWechatPay(response);
                        } else {
                            ToastUtils.showMessage(activity, payBean.getMessage());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastUtils.showMessage(activity, response);
                    }
                } else {
                    ToastUtils.showMessage(activity, "");
                }
            }

            @Override
            public void onError(String message) {

            }
        });
    }

    private void payWithAlipay(String url) {
        HttpUtils.get(url, new HttpUtils.HttpCallback() {
            @Override
            public void onSuccess(String response) {
                if (!TextUtils.isEmpty(response)) {
                    try {
                        AliaPayBean payBean = new Gson().fromJson(response, AliaPayBean.class);
                        // When code is 1, the response field is the order string for Alipay. Other
                        // codes and parse errors only show a toast.
                        if (payBean.getCode() == 1) {
                            startAlipayPayment(payBean.getResponse());
                        } else {
                            ToastUtils.showMessage(activity, payBean.getMessage());
                        }
                    } catch (Exception e) {
                        ToastUtils.showMessage(activity, e.getMessage());
                    }
                } else {
                    ToastUtils.showMessage(activity, "");
                }
            }

            @Override
            public void onError(String message) {
                ToastUtils.showMessage(activity, message);
            }
        });
    }

    private void startWechatPay(String payResponse) {
        WxShareUtils.init(activity, MyApplication.wxAppId);
        WxShareUtils.getInstance().startPay(payResponse, new WxShareUtils.Callback() {
            @Override
            public void onResult(int code) {
                // Result code 1 asks the user to update WeChat. A completed payment is not
                // reported through this callback.
                if (code == 1) {
                    ToastUtils.showMessage(activity, "请下载最新的微信后重试");
                } else {
                    ToastUtils.showMessage(activity, "");
                }

            }
        });
    }

    private void payAlipayTask(String orderInfo) {
        // PayTask.payV2 blocks until the payment screen closes, which is why startAlipayPayment
        // runs this on its own thread. The result map goes to payHandler for the main thread.
        PayTask alipay = new PayTask(DaBaoActivity.this);
        Map<String, String> result = alipay.payV2(orderInfo, true);

        Message msg = new Message();
        msg.what = SDK_PAY_FLAG;
        msg.obj = result;
        payHandler.sendMessage(msg);
    }

    @Subscriber(tag = EVENT_BUS_TYPE_PAY_SUCCESS)
    private void onPaySuccess(final int payType) {
        reportPaymentResult();
        if (mWebView != null) {
            mWebView.loadUrl("javascript:androidPaySuccess()");
        }
    }


    @Subscriber(tag = EVENT_BUS_TYPE_WX_LOGIN)
    public void resultData(String type) {
        // Passes the event's type string and the WeChat app id to the page function wxAndroid.
        mWebView.loadUrl("javascript:wxAndroid(\"" + type + "\",\"" + MyApplication.wxAppId + "\")");

    }

    @Subscriber(mode = ThreadMode.MAIN)
    public void wxLogin(Map<String, String> bundle) {
        if (bundle == null || !bundle.get("type").equals("DaBaoActivity")) {

        } else {
            LogUtils.logError("去调微信返回的数据code" + bundle.get("code"));
            mWebView.loadUrl("javascript:wx(" + JSONObject.quote(bundle.get("code")) + ")");

        }


    }

    public void startAlipayPayment(String orderInfo) {
        // Alipay's pay call blocks, so it gets a new plain thread for every payment.
        Runnable payRunnable = () -> payAlipayTask(orderInfo);

        // 必须异步调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    @Subscriber(tag = EVENT_TYPE_GAME_CLICK)
    private void onGameClick(int gameId) {
        LogUtils.logError("onGameClick: " + gameId);
        mWebView.loadUrl(gameId + "");
    }

    private String ensureHttps(String url) {
        return !url.contains("http") && !url.contains("https") ? "https:" + url : url;
    }

    /**
     * Bottom-sheet share menu: the two WeChat buttons pass scene 0 or 1 to shareToWechat. Copy
     * uses shareUrl, which only a successful update response sets.
     */
    private void showShareDialog(String url) {
        Dialog dialog = new Dialog(this, R.style.DialogTheme);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_share, null);
        view.findViewById(R.id.tv_wechat).setOnClickListener(v -> {
            shareToWechat(url, 0);
            dialog.dismiss();
        });
        view.findViewById(R.id.tv_moments).setOnClickListener(v -> {
            shareToWechat(url, 1);
            dialog.dismiss();
        });
        view.findViewById(R.id.tv_copy).setOnClickListener(v -> {
            copyToClipboard(shareUrl);
            dialog.dismiss();
        });
        view.findViewById(R.id.tv_cancel).setOnClickListener(v -> dialog.dismiss());
        dialog.setContentView(view);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        if (!isFinishing()) {
            dialog.show();
        }
    }

    // 分享数据格式：以逗号分隔的5段，依次含标题、描述、链接、图片
    private void shareToWechat(String data, int scene) {
        if (data != null && data.length() != 0) {
            String[] parts = Uri.decode(data).split(",");
            if (parts.length != 5) {
                ToastUtils.showMessage(activity, "分享数据有误!");
                return;
            }
            if (!WxApiHolder.api.isWXAppInstalled()) {
                Toast.makeText(this, "", Toast.LENGTH_SHORT).show();
                return;
            }
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = parts[3];
            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = parts[1];
            msg.description = parts[2];
            // The request goes out only after Glide delivers the thumbnail bitmap, compressed into
            // thumbData. Scene 0 stays 0 (chat) and anything else becomes 1 (moments).
            Glide.with(this).load(ensureHttps(parts[4])).asBitmap().into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> animation) {
                    msg.thumbData = FileUtils.compressBitmap(bitmap);
                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    req.transaction = String.valueOf(System.currentTimeMillis());
                    req.message = msg;
                    req.scene = scene == 0 ? 0 : 1;
                    WxApiHolder.api.sendReq(req);
                    System.out.println();
                }
            });
            return;
        }
        ToastUtils.showMessage(activity, "分享数据有误!");
    }

    @Override
    public void onResume() {
        super.onResume();
        // isForeground decides in installGame whether the user must confirm an install first.
        isForeground = true;
        if (pageLoaded) {
            checkClipboard(this);
            SystemUiUtils.applyImmersive(DaBaoActivity.this);
        }

        // After the companion package was opened, the WebView is replaced by the turn-to-official
        // panel. The visibility check sets up the panel and its styled text only on the first
        // resume that shows it.
        if (returnFromOfficial) {
            if (lyTurnToOfficial.getVisibility() == View.GONE) {
                lyTurnToOfficial.setVisibility(View.VISIBLE);
                btnTurnToOfficial.setOnClickListener(v -> onTurnToOfficialClick(v));
                mWebView.setVisibility(View.GONE);
                String txt = tvTurnToOfficial.getText().toString();
                int color = 0xFFFFA000;
                SpannableString ss = new SpannableString(txt);
                ForegroundColorSpan span = new ForegroundColorSpan(color);
                ss.setSpan(span, txt.indexOf(""), txt.indexOf("") + 6, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                StyleSpan bold = new StyleSpan(android.graphics.Typeface.BOLD); //使字体加粗
                ss.setSpan(bold, txt.indexOf(""), txt.indexOf("") + 6, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                tvTurnToOfficial.setText(ss);
            }

        }

        // resumeTimers and pauseTimers act on every WebView in the process, not only this one, and
        // are paired with onPause.
        mWebView.onResume();
        mWebView.resumeTimers();

    }

    private boolean isTdIgnoreOff() {
        // True only when the stored TD_IGNORE value is exactly 1, which enableTalkingData writes;
        // disableTalkingData writes 0.
        return isFlagOne(SpUtils.getInstance().getString(TD_IGNORE));
    }

    private boolean isFlagOne(String flag) {
        return flag.equals("1");
    }

    @Override
    public void onPause() {
        super.onPause();
        isForeground = false;
        mWebView.onPause();
        mWebView.pauseTimers();

    }

    private void handlePushIntent(Intent intent) {
        if (intent == null) return;
        boolean flag = intent.getBooleanExtra("push_flag", false);
        // Intents without push_flag are ignored; saveTokenAndOpenOfficial is the shown sender that
        // sets it.
        if (!flag) return;

        String url = intent.getStringExtra("push_key_url");
        // A URL that starts with the current page's URL is not reloaded. Either way
        // setIntent(null) afterwards stops later page loads from applying the same push again.
        if (!url.startsWith(mWebView.getUrl())) {
            mWebView.loadUrl(url);
            if (StringUtils.isEmpty(SpUtils.getInstance().getString("SP_KEY_SHOW_PRIVACY"))) {
                SpUtils.getInstance().putString("SP_KEY_SHOW_PRIVACY", "1");
            }
        }
        setIntent(null);
    }

    private boolean isPackageInstalled(String packageName) {
        return AppUtils.isAppInstalled(DaBaoActivity.this, packageName);
    }

    /**
     * TD_IGNORE has three states: 0 means tracking is off and nothing happens, 1 starts
     * TalkingData at once, and any other value, as on first launch, asks the server through
     * reportOpenApi and reportDeduction, whose answer stores 1 or 0.
     */
    private void initTrackingAndReport() {

        if (!StringUtils.isEmpty(tdAppId)) {
            String tdFlag = SpUtils.getInstance().getString(TD_IGNORE);
            if (tdFlag.equals("0")) {

            } else if (isFlagOne(tdFlag)) {
                initTalkingData();
            } else {
                reportOpenApi(imei, oaid, clientChannelUid, "", 0, "");
                reportDeduction(deviceType, deviceId);
            }
        }
    }

    private void checkPermissionsAndInit() {
        // Above API 28 the IMEI cannot be read, so no phone permission is asked for; at 28 and
        // below the permission is requested first unless already held.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            checkPhonePermissionAndInit();
        } else if (PermissionUtils.hasPhonePermission(DaBaoActivity.this)) {
            checkPhonePermissionAndInit();
        } else {
            requestDevicePermission();
        }
    }


    /**
     * The stored choice has three states: -1 (never asked) shows the explanation dialog, 1 goes to
     * the system request, and 0 continues without the permission. Every path ends in
     * checkPhonePermissionAndInit, either directly or through the PHONE_PERMISSION_REQUEST_CODE
     * result.
     */
    private void requestDevicePermission() {
        String userPermission = SpUtils.getInstance().getString(SP_KEY_USER_PERMISSION, "-1");
        if (TextUtils.equals("-1", userPermission)) {
            new PermissionsDialog(this, 2, getString(R.string.app_name) + "需被允许获取设备信息权限才能提供更准确的服务,\n请同意该权限的申请！", "", "", new PermissionsDialog.Listener() {
                @Override
                public void onConfirm() {
                    SpUtils.getInstance().putString(SP_KEY_USER_PERMISSION, "1");
                    requestPhoneStatePermission();
                }

                @Override
                public void onClose() {
                    SpUtils.getInstance().putString(SP_KEY_USER_PERMISSION, "0");
                    checkPhonePermissionAndInit();
                }
            }).show();
        } else if (TextUtils.equals("1", userPermission)) {
            requestPhoneStatePermission();
        } else if (TextUtils.equals("0", userPermission)) {
            checkPhonePermissionAndInit();
        }
    }

    private void requestPhoneStatePermission() {
        List<String> perms = new ArrayList<>();
        perms.add(Manifest.permission.READ_PHONE_STATE);
        ActivityCompat.requestPermissions(DaBaoActivity.this, perms.toArray(new String[perms.size()]), PHONE_PERMISSION_REQUEST_CODE);

    }

    private void initSdks() {
        // Reads umAppKey and analyticsChannel, which initChannelParams fills, so initData must
        // already have run when onCreate calls this.
        JCollectionAuth.setAuth(this, true);//打开 AndroidId 收集权限
        JPushInterface.init(this);     		// 初始化 JPush
        UMConfigure.setLogEnabled(false);
        UMConfigure.init(this, umAppKey, analyticsChannel, UMConfigure.DEVICE_TYPE_PHONE, "");
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
        MobclickAgent.setCatchUncaughtExceptions(true);
    }

    /**
     * 非官方APP且为游戏模式
     *
     * @return
     */
    private boolean isNonOfficialGameApp() {
        // True only for a build that is not the companion package and runs in game mode.
        return !isOfficialApp && isGameMode();
    }

    private boolean isGameMode() {
        return appType == 2 || appType == 7;
    }


    /**
     * The common end point of the permission flow. It reads device ids if allowed or marks them -2
     * on older systems, starts tracking consent, watches the rotation setting, checks for updates
     * once, and writes the first debug log entry on first install.
     */
    private void checkPhonePermissionAndInit() {
        if (pageLoaded) {
            checkClipboard(this);
        }

        boolean hasPhonePermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
        if (hasPhonePermission) {
            readDeviceIds();
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            deviceType = -2;
            deviceId = "null";
        }

        initTrackingAndReport();

        rotationObserver = new RotationObserver(new Handler(), this, b -> onScreenOrientationChange(b));
        rotationObserver.register();

        if (!updateChecked) {
            checkAppUpdate(false);
            updateChecked = true;
        }

        // The SP_KEY_LOGS_FILE flag makes the automatic log entry appear only once per
        // installation.
        if (TextUtils.isEmpty(SpUtils.getInstance().getString("SP_KEY_LOGS_FILE"))) {
            SpUtils.getInstance().putString("SP_KEY_LOGS_FILE", "1");
            writeDebugLog("", "");
        }
    }

    private void reportDeduction(int type, String id) {
        // For appType 2 the request carries channeltype 1, channelid from channelId and gameid.
        // Other app types send their channel under a different key.
        int channelType = 1;
        String channelId_ = "";
        Map<String, String> map = new HashMap<String, String>();
        map.put("type", String.valueOf(type));
        map.put("devicenum", id);
        if (appType == 1) {
            channelType = 3;
            channelId_ = clientChannelUid;
            map.put("channeltype", String.valueOf(channelType));
            map.put("", channelId_);
        } else if (appType == 3 || appType == 5 || appType == 6) {
            channelType = 2;
            channelId_ = clientChannelUid;
            map.put("channeltype", String.valueOf(channelType));
            map.put("", channelId_);
            map.put("gameid", gameId);
        } else if (appType == 0) {
            channelType = 2;
            channelId_ = channelUid;
            map.put("channeltype", String.valueOf(channelType));
            map.put("", channelId_);
        } else if (appType == 2 || appType == 7) {
            channelType = 1;
            channelId_ = channelId;
            map.put("channeltype", String.valueOf(channelType));
            map.put("channelid", channelId_);
            map.put("gameid", gameId);
        }
        HttpUtils.post2("http://api.portal.example/index/android/users/deduction/two", map, new HttpUtils.HttpCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    JSONObject obj = object.getJSONObject("response");
                    // Server mark 1 turns tracking on and any other mark turns it off. A parse
                    // error or network error also turns it on.
                    if (obj.getInt("mark") == 1) {
                        enableTalkingData();
                    } else {
                        disableTalkingData();
                    }
                } catch (JSONException e) {
                    enableTalkingData();
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String message) {
                enableTalkingData();
            }
        });
    }

    private void reportOpenApi(String imei, String oaid, String clientChannelUid, String channelUid, int appId, String channelId) {
        // Values are joined into the query string unencoded. A network error is shown as a toast;
        // the success body is only parsed.
        String url = "http://api.portal.example/third/api/open?deviceImei=" + imei + "&deviceOaid="
                + oaid + "&clientChannelUid=" + clientChannelUid + "&launchType=" + channelUid + "&channelPackageId=" + appId + "&channelPackageStr=" + channelId;
        HttpUtils.get(url, new HttpUtils.HttpCallback() {
            @Override
            public void onSuccess(String response) {
                if (StringUtils.isEmpty(response)) {
                    return;
                }
                try {
                    JSONObject object = new JSONObject(response);
                    int code = object.getInt("code");
                } catch (Exception e) {

                }
            }

            @Override
            public void onError(String message) {
                ToastUtils.showWarning(DaBaoActivity.this, message);
            }
        });
    }

    private void enableTalkingData() {
        // The flag is saved before TalkingData starts, so later launches skip the server check and
        // start tracking directly.
        SpUtils.getInstance().putString(TD_IGNORE, "1");
        initTalkingData();
    }

    private void disableTalkingData() {
        SpUtils.getInstance().putString(TD_IGNORE, "0");
    }


    private void reloadWebView(final View v) {
        // Resetting startTime makes the checkDialog timing logs measure from this reload.
        startTime = System.currentTimeMillis();
        mWebView.reload();
    }

    //注册
    private void initInstallReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);//添加安装动作监控
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);//添加卸载动作监控
        // Package broadcasts carry a package: data URI, so the filter only matches with this
        // scheme.
        filter.addDataScheme("package");
        installReceiver = new InstallBroadcastReceiver();
        registerReceiver(installReceiver, filter);
    }


    public class InstallBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An install sends state 4. A removal sends 3 if a finished APK for the package is
            // still on disk, otherwise 1, matching getAndroidSYState's codes.
            if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
                String packageName = intent.getData().getSchemeSpecificPart();
                LogUtils.logError("PACKAGE_ADDED:" + packageName);
                updateSYState(packageName, 4);
            } else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
                String packageName = intent.getData().getSchemeSpecificPart();
                LogUtils.logError("ACTION_PACKAGE_REMOVED:" + packageName);

                DownloadManager downloadManager = DownloadManager.getInstance();
                List<DownloadInfo> downloadInfoList = downloadManager.getTaskInfos();
                boolean taskDownloaded = false;
                for (DownloadInfo info : downloadInfoList) {
                    if (packageName.equals(info.source) && FileUtils.fileExists(info.path)) {
                        taskDownloaded = true;
                        break;
                    }
                }
                if (taskDownloaded) {
                    updateSYState(packageName, 3);
                } else {
                    updateSYState(packageName, 1);
                }
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Puts a white window background behind the WebView on every focus change, and applies
        // immersive mode again whenever focus returns.
        getWindow().setBackgroundDrawable(new ColorDrawable(0xffffffff));
        if (hasFocus) {
            // 沉浸式
            SystemUiUtils.applyImmersive(DaBaoActivity.this);
        }
    }

    @Override
    public Resources getResources() {
        // Pins fontScale to 1 on every lookup, so the system font size setting, for example 1.3,
        // never changes this activity's text or layout.
        Resources res = super.getResources();
        if (res != null && res.getConfiguration().fontScale != 1) {
            Configuration newConfig = res.getConfiguration();
            newConfig.fontScale = 1;
            res.updateConfiguration(newConfig, res.getDisplayMetrics());
        }
        return res;
    }


    //保存到本地
    public String saveBitmapToGallery(ContentResolver cr, Bitmap b,
                                      String title, String description, String fileName) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, title);
        values.put(MediaStore.Images.Media.DESCRIPTION, description);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis());
        values.put(MediaStore.Images.Media.DATE_MODIFIED, System.currentTimeMillis());
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, "");

        Uri url = null;
        String stringUrl = null;    /* value to be returned */

        try {
            url = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            if (b != null) {
                OutputStream outputStream = cr.openOutputStream(url);
                try {
                    b.compress(Bitmap.CompressFormat.JPEG, 36, outputStream);
                } finally {
                    outputStream.close();
                }

                long id = ContentUris.parseId(url);
                Bitmap miniThumb = MediaStore.Images.Thumbnails.getThumbnail(cr, id, MediaStore.Images.Thumbnails.MINI_KIND, null);
            } else {
                LogUtils.logError("Failed to create thumbnail, removing original空的数据");
                cr.delete(url, null, null);
                url = null;
            }
        } catch (Exception e) {
            LogUtils.logError("Failed to insert image异常的数据:" + e.getMessage());
            if (url != null) {
                cr.delete(url, null, null);
                url = null;
            }
        }

        if (url != null) {
            stringUrl = url.toString();
        }
        return stringUrl;
    }

    @Override
    public void onBackPressed() {
        String currentUrl = mWebView.getUrl();
        LogUtils.logError("onBackPressed: mWebView.getUrl():" + currentUrl);
        // Fullscreen video is closed before anything else. In game mode, which appType 2 always
        // is, every other press opens the exit confirmation.
        if (isCustomViewShowing()) {
            exitFullScreen();
            return;
        }
        // 如果是游戏页面
        if (isGameMode()) {
            exitDialog = new ConfirmDialog(DaBaoActivity.this, new ConfirmDialog.ConfirmListener() {
                @Override
                public void onConfirm() {
                    finish();
                }
            });
            exitDialog.show();
        } else {
            //如果当前页面在白名单内
            if (mWebView.canGoBack() && !isUrlInWhiteList(currentUrl)) {

                if (mWebView.canGoBack()) {

                    if (isOnMainPage()) {
                        backDialog = new ConfirmDialog(DaBaoActivity.this, new ConfirmDialog.ConfirmListener() {
                            @Override
                            public void onConfirm() {
                                if (AppUtils.isLandscape(DaBaoActivity.this)) {
                                    new JsBridge().requestedPortrait();
                                }
                                // If a jump URL was shown, confirming clears it and loads the
                                // channel page; otherwise the page's own androidGoBack decides
                                // what happens.
                                if (!TextUtils.isEmpty(jumpUrl)) {
                                    jumpUrl = "";
                                    mWebView.loadUrl(buildMainUrl());
                                } else {
                                    mWebView.loadUrl("javascript:androidGoBack()");
                                }
                            }
                        });
                        backDialog.show();
                    } else {
                        mWebView.goBack();
                    }
                } else {
                    super.onBackPressed();
                }
            } else {

                if (AppUtils.isLandscape(DaBaoActivity.this)) {
                    new JsBridge().requestedPortrait();
                }
                long downTime = System.currentTimeMillis();
                // A second press within 2000 ms exits. For example, presses at 10,000 ms and
                // 11,500 ms finish the activity, while a second press at 12,500 ms only shows the
                // toast again.
                if (downTime - lastBackTime > 2000) {
                    Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
                    lastBackTime = downTime;
                } else {
                    finish();
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // 根据界面的方向改变dialog大小
        String ss = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ? "" : "";
        LogUtils.logError("onConfigurationChanged" + ss);
        // Both confirm dialogs are resized so that a dialog shown before the rotation fits the new
        // screen width.
        adjustDialogWidth(backDialog, newConfig);
        adjustDialogWidth(exitDialog, newConfig);
    }

    // 调整dialog的宽度
    private void adjustDialogWidth(ConfirmDialog dialog, Configuration newConfig) {
        // Both orientations use 70% of the current width with wrap-content height; for example
        // 1080 px gives 756, and 2340 px in landscape gives 1638.
        if (dialog != null) {
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                android.view.WindowManager.LayoutParams params = new android.view.WindowManager.LayoutParams();
                int width = getResources().getDisplayMetrics().widthPixels;

                int height = getResources().getDisplayMetrics().heightPixels;

                // 竖屏：设置dialog宽度为屏幕的0.7倍

                params.width = (int) (width * 0.7f);
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                dialog.getWindow().setAttributes(params);
            } else {

                android.view.WindowManager.LayoutParams params = new android.view.WindowManager.LayoutParams();
                int width = getResources().getDisplayMetrics().widthPixels;
                int height = getResources().getDisplayMetrics().heightPixels;
                // 横屏：设置dialog宽度为屏幕的0.7倍

                params.width = (int) (width * 0.7f);
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                dialog.getWindow().setAttributes(params);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Portrait is forced until updateScreenOrientation or a fullscreen video changes it.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//强制竖屏
        initSdks();//统计的SDK初始化
        // The OAID request starts early because it answers asynchronously and its result is needed
        // later by the tracking report.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            requestDeviceId();
        }
        readNetworkType();

        loginUid = SpUtils.getInstance().getString(SP_KEY_LOGIN_UID);
        pageStartTime = 0;
        startTime = 0;
        checkDialogStartTime = 0;
        checkDialogCloseTime = 0;
        startTime = System.currentTimeMillis();
        LogUtils.logError("从闪屏页到原生dialog显示 耗时" + (startTime - AdvertisementActivity.appStartTime));
        // The loading view goes up before the network check, so with no network showNetErrorView
        // hides it again and shows the offline view instead.
        showLoadingView();//显示加载中
        refreshPage(true);//检查网络，false不强制则再主页不显示无网络

        fileChooserHelper = new FileChooserHelper(DaBaoActivity.this, mWebView); //文件选择
        SystemUiUtils.applyImmersive(DaBaoActivity.this);
        SystemUiUtils.enableCutoutMode(DaBaoActivity.this); // 启用刘海屏
        gameDownloadManager = DownloadManager.getInstance();
        gameDownloadManager.addListener(downloadListener);
        // ViewportResizer is attached only when the window has FLAG_FULLSCREEN, where the normal
        // adjustResize behaviour does not apply.
        boolean isFullScreen = (getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN;
        if (isFullScreen) {
            ViewportResizer.attach(this);
        }
        initInstallReceiver();//注册安装软件的广播
        // Posting to the WebView runs the permission flow on a later main-loop pass, after
        // onCreate has returned.
        mWebView.post(() -> {
            checkPermissionsAndInit();
        });
    }

    /**
     * A successful download opens the install prompt, refreshes the page's task count and reports
     * state 3. Failed downloads and deletions are not handled here.
     */
    TaskListener downloadListener = new TaskListener() {

        @Override
        public void onStarted(DownloadInfo info) {
        }

        @Override
        public void onFinished(boolean isSuccess, DownloadInfo info) {
            if (isSuccess) {
                installGame(info.path, info.name);
                mWebView.loadUrl("javascript:updateAndroidDownloadTaskNum(\"" + getDownloadTaskCount() + "\")");
                updateSYState(info.source, 3);
            }
        }

        @Override
        public void onDeleted(DownloadInfo info) {
        }


    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The DownloadManager singleton outlives the activity, so the listener is removed first.
        gameDownloadManager.removeListener(downloadListener);
        if (rotationObserver != null) {
            rotationObserver.unregister();
        }
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
        }
        if (mWebView != null) {
            // The WebView is hidden, detached from its clients and destroyed; setting the field to
            // null is what onPaySuccess checks for.
            mWebView.setVisibility(View.GONE);
            mWebView.removeAllViews();
            video_fullView.removeAllViews();//移除全屏视图
            mWebView.stopLoading();
            mWebView.setWebChromeClient(null);
            mWebView.setWebViewClient(null);
            mWebView.destroy();
            mWebView = null;
        }
        // The update download receiver is shared through static fields on ApkUpdater, so it is
        // unregistered only if it was registered and its flag is reset.
        if (ApkUpdater.registered && ApkUpdater.downloadReceiver != null) {
            unregisterReceiver(ApkUpdater.downloadReceiver);
            ApkUpdater.registered = false;
        }

        if (installReceiver != null) {
            unregisterReceiver(installReceiver);//取消注册安装软件的广播
        }
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each case checks the permission again through PermissionUtils instead of reading
        // grantResults, and resumes the action that asked for it. The phone case continues
        // start-up whatever the answer.
        switch (requestCode) {
            case SCAN_CAMERA_REQUEST_CODE:
                if (PermissionUtils.hasCameraPermission(DaBaoActivity.this)) {
                    openScanner();
                } else {
                    ToastUtils.showWarning(this, "请允许乐玩盒子使用相机，否则无法使用扫码功能！");
                }
                break;
            case REQUEST_CODE_DOT_DOWNLOAD:
                if (PermissionUtils.hasStoragePermission(DaBaoActivity.this)) {
                    ApkUpdater.downloadApk(DaBaoActivity.this, pendingDownloadUrl, "");
                } else {
                    ToastUtils.showWarning(activity, "请完成权限授予之后重试");
                }
                break;
            // Code 111 comes from the update dialog: on a grant it reports the click and downloads
            // pendingUpdateApkUrl; on a denial the dialog shows its retry state.
            case 111:
                if (PermissionUtils.hasStoragePermission(DaBaoActivity.this)) {
                    reportBehaviorClick();
                    ApkUpdater.downloadApk(DaBaoActivity.this, pendingUpdateApkUrl, getString(R.string.app_name));
                } else {
                    ToastUtils.showWarning(this, "");
                    if (updateDialog != null && updateDialog.isShowing()) {
                        updateDialog.showRetry();
                    }
                }
                break;
            case 112:

                if (PermissionUtils.hasStoragePermission(DaBaoActivity.this)) {
                    saveScreenshot();

                } else {
                    ToastUtils.showWarning(this, "请允许乐玩盒子使用储存功能，否则无法自动为您将账号密码保存为图片！");
                }
                break;
            case PHONE_PERMISSION_REQUEST_CODE:
                checkPhonePermissionAndInit();
                break;
            default:
                break;
        }
    }

    private void onNetworkChanged(int netMobile) {
        // Passes the receiver's integer on to the page as a string argument.
        String str = "" + netMobile;
        mWebView.loadUrl("javascript:onNetworkChange(\"" + str + "\")");
    }

    /**
     * Filled by saveTokenAndOpenOfficial and reused by the turn-to-official button, so it repeats
     * the same uid and token.
     */
    private String uid;
    private String token;


}
