/*
 * Public SDK entry point, one agent per appKey/appSecret pair, each with its own single-thread
 * executor. init must succeed before most calls do anything: it sets the log mode and endpoint,
 * resets the time offset, and queues the event-mapping reload and then the remote config fetch,
 * which in turn uploads client info, cleans stored events and schedules uploads. logEvent checks
 * initialization, the remote enabled flag and the excluded keys, builds the event on the calling
 * thread, then saves it and starts the upload alarm on the executor. Transactions are counted by
 * depth, so nested starts share one id. Click tracking registers an activity lifecycle tracker
 * that reports clicks back through logEvent as "click" events.
 */
package com.netease.mcount;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;

import com.netease.mcount.event.Event;
import com.netease.mcount.init.NetworkRequests;
import com.netease.mcount.listener.ActivityLifecycleTracker;
import com.netease.mcount.listener.ITrackerHelper;
import com.netease.mcount.listener.ViewEventHooker;
import com.netease.mcount.util.DeviceInfo2;
import com.netease.mcount.util.SdkUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MCountAgent {
    /**
     * One agent per joined appKey/appSecret key, created on demand by getInstance.
     */
    private static final Map<String, MCountAgent> instances = new ConcurrentHashMap<>();
    private final String appKey;
    private final String appSecret;
    /**
     * Single thread, so submitted work runs in order: the mapping reload, then the config fetch,
     * then the client info post and event saves submitted later.
     */
    private ExecutorService executor;
    /**
     * Created once in setupClickTracking; stays null when init's context is neither an Application
     * nor an Activity, and the track* methods then do nothing.
     */
    private ViewClickProxy clickTracker;
    /**
     * Set to true only in init and never cleared, so a second init call is ignored.
     */
    private boolean initialized;
    /**
     * Non-null only between an outermost startTransaction and the matching end or clear;
     * buildEvent copies it into each event.
     */
    private volatile String transactionId;
    /**
     * Nesting count: startTransaction increments it, endTransaction decrements it and clamps it at
     * 0.
     */
    private volatile int transactionDepth = 0;
    /**
     * A private copy made by setBasicEventInfoMap, so later edits to the caller's map do not
     * change events.
     */
    private volatile Map<String, Object> basicEventInfo;
    /**
     * Host callback for tracked clicks; set only while debugMode is on.
     */
    private ViewClickListener viewClickListener;

    private MCountAgent(String appKey, String appSecret) {
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Merge order decides which value wins: caller fields first, then transaction_id, then basic
     * info, each putAll overwriting earlier keys. A caller's own "transaction_id" is replaced
     * while a transaction is open, and a basic-info key overrides both. The caller's map is
     * copied, not changed.
     */
    private Event buildEvent(Context context, String eventKey, HashMap<String, Object> segmentation) {
        HashMap<String, Object> segmentation2 = new HashMap<>();
        if (segmentation != null && segmentation.size() > 0) {
            segmentation2.putAll(segmentation);
        }
        if (transactionId != null) {
            segmentation2.put("transaction_id", transactionId);
        }
        if (basicEventInfo != null) {
            segmentation2.putAll(basicEventInfo);
        }
        Event event = new Event(eventKey, segmentation2);
        event.setCarrier(DeviceInfo2.getCarrier(context));
        event.setNetworkType(DeviceInfo2.getNetworkType(context));
        event.setVpn(DeviceInfo2.getVpn(context));
        event.setInstallTime(DeviceInfo2.getInstallTime(context));

        return event;
    }

    /**
     * Runs once per agent; later calls return because clickTracker is already set.
     */
    private void setupClickTracking(final Context context) {
        if (clickTracker != null) {
            return;
        }

        Application application = null;
        // An Activity context is turned into its Application so lifecycle callbacks cover every
        // activity, not just this one.
        if (context instanceof Application) {
            application = (Application) context;
        } else if (context instanceof Activity) {
            application = ((Activity) context).getApplication();
        }

        if (application != null) {
            // 注册点击监听器
            clickTracker = new ViewClickProxy(appKey, appSecret);
            clickTracker.setViewClickListener(new ViewClickListener() {
                @Override
                public void onViewClicked(String pageName, String destName, Map<String, Object> segmentation) {
                    SdkUtils.logWithTag(appKey, appSecret, "onViewClicked: " + pageName + " " + destName + " " + segmentation);
                    HashMap<String, Object> bundle = new HashMap<>();
                    bundle.put("page_name", pageName);
                    bundle.put("button_name", destName);
                    if (segmentation != null && segmentation.size() > 0) {
                        bundle.putAll(segmentation);
                    }
                    // Goes through the full logEvent checks, so clicks are dropped when uploads
                    // are disabled or "click" is an excluded key.
                    logEvent(context, "click", bundle);

                    ConfigManager config = ConfigManager.getInstance(appKey, appSecret);
                    // Leaving debug mode also drops the host listener, so after debug mode is
                    // turned back on, setViewClickListener must be called again.
                    if (!config.debugMode) {
                        MCountAgent.this.viewClickListener = null;
                    } else {
                        // onViewClicked回调只在调试模式下开启
                        if (MCountAgent.this.viewClickListener != null) {
                            MCountAgent.this.viewClickListener.onViewClicked(pageName, destName, segmentation);
                        }
                    }
                }
            });

            // 注册Activity生命周期回调
            application.registerActivityLifecycleCallbacks(new ActivityLifecycleTracker(appKey, appSecret, clickTracker));
        }
    }

    /**
     * The hook runs on every layout pass of rootView, so views added after the first layout are
     * hooked as well; the listener is never removed.
     */
    private void trackViewLayout(final View rootView) {
        ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewEventHooker.getInstance().hookView(appKey, appSecret, rootView);
            }
        };
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(listener);
    }

    private boolean isInitialized() {
        if (!initialized) {
            SdkUtils.logWithTag(appKey, appSecret, "MCount has not been initialized!");
            return false;
        }
        return true;
    }

    /**
     * An unknown level name falls back to DISABLED. The check compares enum ordinals: a level is
     * enabled when the configured level's ordinal is at least the requested one, so LogLevel's
     * declaration order decides which levels are included.
     */
    private boolean isLevelEnabled(Context context, LogLevel level) {
        LogLevel logLevel = LogLevel.DISABLED;
        try {
            logLevel = LogLevel.valueOf(ConfigManager.getInstance(appKey, appSecret).getRemoteConfig(context).logLevel);
        } catch (IllegalArgumentException e) {
            SdkUtils.handleError(e);
        }

        return (logLevel.ordinal() >= level.ordinal());
    }

    private boolean isEventExcluded(Context context, String key) {
        // An empty or null key counts as excluded, so logEvent silently drops it.
        if (TextUtils.isEmpty(key)) {
            return true;
        }

        return ConfigManager.getInstance(appKey, appSecret).getRemoteConfig(context).excludeKeys != null
                && ConfigManager.getInstance(appKey, appSecret).getRemoteConfig(context).excludeKeys.contains(key);
    }

    /**
     * Static, and needs no init; it only hands the file name to EventMapping.
     */
    public static void addMCountConfigure(Context context, String appKey, String appSecret, String fileName) {
        EventMapping.loadConfig(context, appKey, appSecret, fileName);
    }

    @Deprecated
    public void onStart(Context context) {
        // nop
    }

    public void onStop(Context context) {
    }

    /**
     * Runs on the executor. If fetchConfig throws ApiException2, the cached config and the zero
     * offset set by init stay in place, and the three calls after the try still run with them.
     */
    private void loadConfig(final Context context) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                ConfigManager.RemoteConfig remoteConfig = null;
                try {
                    ApiClient apiClient = new ApiClient(context, appKey, appSecret);
                    remoteConfig = apiClient.fetchConfig();
                    // Offset in seconds between remoteConfig.configTime and local time now;
                    // setTimeOffsetSec turns it into serverTimeBase.
                    setTimeOffsetSec(remoteConfig.configTime - System.currentTimeMillis() / 1000);
                    ConfigManager.getInstance(appKey, appSecret).saveRemoteConfig(context, remoteConfig);
                    PrefsStore prefsStore = new PrefsStore(context, appKey, appSecret);
                    // Saving a new config also restarts the transaction id counter, so ids after a
                    // fetch begin again at suffix 1 on the new baseTransactionId.
                    prefsStore.setTransactionIdSuffix(0);
                } catch (ApiClient.ApiException2 e) {
                    SdkUtils.logWithTag(appKey, appSecret, "failed to get config.\n" + e.getMessage());
                }
                // Runs after the fetch attempt so isDisabled sees the new enabled flag. The post
                // it submits runs only after this task finishes, because the executor has one
                // thread.
                uploadClientInfo(context);
                EventUploader.cleanupEvents(context, appKey, appSecret);
                scheduleUpload(context);
            }
        };
        executor.submit(runnable);
    }

    /**
     * Returns early when disabled, or when the last-upload timestamp is less than 24 hours old.
     */
    private void uploadClientInfo(final Context context) {
        if (isDisabled(context)) {
            return;
        }

        if (isClientInfoUploadedRecently(context)) {
            return;
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                ApiClient apiClient;

                String clientInfo = DeviceInfo2.getClientInfo(context);

                try {
                    apiClient = new ApiClient(context, appKey, appSecret);
                    apiClient.postClientInfo(clientInfo);
                } catch (ApiClient.ApiException2 e) {
                    SdkUtils.logWithTag(appKey, appSecret, "failed to post the client info.");
                }
            }
        };
        executor.submit(runnable);
    }

    /**
     * 86400000 ms is 24 hours. The timestamp is written here before the post is queued, so the
     * 24-hour window starts even if the post later fails.
     */
    private boolean isClientInfoUploadedRecently(final Context context) {
        long currentTimeMillis = SdkUtils.getCorrectedTime();
        PrefsStore prefsStore = new PrefsStore(context, appKey, appSecret);
        if (currentTimeMillis - prefsStore.getLastUploadClientInfoTime() < 86400000L) {
            SdkUtils.logWithTag(appKey, appSecret, "client info has been uploaded in 24 hours.");
            return true;
        } else {
            // 更新upload_client_info_time
            prefsStore = new PrefsStore(context, appKey, appSecret);
            prefsStore.setLastUploadClientInfoTime(currentTimeMillis);
        }
        return false;
    }

    /**
     * Builds baseTransactionId plus the stored suffix incremented by one, then stores the new
     * suffix: with base "T" and stored suffix 4, it returns "T5" and saves 5.
     */
    private String generateTransactionId(final Context context) {
        PrefsStore prefsStore = new PrefsStore(context, appKey, appSecret);
        int suffix = prefsStore.getTransactionIdSuffix();
        suffix++;
        String baseTransactionId = ConfigManager.getInstance(appKey, appSecret).getRemoteConfig(context).baseTransactionId;
        String transactionId = baseTransactionId + suffix;
        prefsStore.setTransactionIdSuffix(suffix);

        return transactionId;
    }

    /**
     * The alarm starts only when events are waiting; AlarmScheduler's own tick cancels it once the
     * queue is empty.
     */
    private void scheduleUpload(final Context context) {
        if (isDisabled(context)) {
            return;
        }

        if (!EventUploader.isQueueEmpty(context, appKey, appSecret)) {
            AlarmScheduler.getInstance(appKey, appSecret).startAlarmTask(context);
        }
    }

    /**
     * 取得是否有控制
     *
     * @param context 上下文
     */
    private boolean isDisabled(Context context) {
        boolean disabled = !ConfigManager.getInstance(appKey, appSecret).getRemoteConfig(context).enabled;
        if (disabled) {
            SdkUtils.logWithTag(appKey, appSecret, "MCount is disabled !!!");
            AlarmScheduler.getInstance(appKey, appSecret).cancelAlarmTask(context);
        }
        return disabled;

    }

    /**
     * Same double-checked per-key caching as ConfigManager and AlarmScheduler.
     */
    public static MCountAgent getInstance(String appKey, String appSecret) {
        String key = SdkUtils.joinKey(appKey, appSecret);
        if (!instances.containsKey(key)) {
            synchronized (MCountAgent.instances) {
                if (!instances.containsKey(key)) {
                    MCountAgent instance = new MCountAgent(appKey, appSecret);
                    instances.put(key, instance);
                }
            }
        }

        return instances.get(key);
    }

    /**
     * 清理当前交易号
     * <ul>
     * <li>
     * 如果当前处于交易中，则结束交易并清理当前交易号。
     * </li>
     * </ul>
     */
    public synchronized void clearCurrentTransactionId() {
        // 判断是否初始化
        if (!isInitialized()) {
            return;
        }

        // 清理交易号
        this.transactionId = null;

        // 清理深度
        this.transactionDepth = 0;
    }

    /**
     * 获取当前的交易号
     *
     * @return 当前交易号。如果不在交易中，返回null。
     */
    public String getCurrentTransactionId() {
        return this.transactionId;
    }

    /**
     * 结束当前交易
     */
    public synchronized void endTransaction() {

        // 判断是否初始化
        if (!isInitialized()) {
            return;
        }
        // 更新深度
        transactionDepth--;
        if (transactionDepth <= 0) {
            transactionDepth = 0;
            transactionId = null;
        }
    }

    /**
     * Hooks the dialog's decor view through trackViewLayout; a null dialog or window is ignored.
     */
    @Deprecated
    public void hookDialogViewsClicked(final Dialog dialog, final String destName) {
        if (dialog == null) {
            return;
        }

        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }

        View rootView = window.getDecorView();
        trackViewLayout(rootView);
    }

    /**
     * Same hooking as for dialogs, applied to the popup's content view.
     */
    public void hookPopupWindowViewsClicked(final PopupWindow popupWindow) {
        if (popupWindow == null) {
            return;
        }

        View rootView = popupWindow.getContentView();
        trackViewLayout(rootView);
    }

    /**
     * 初始化sdk
     * <ul>
     * <li>
     * logMode=1 调试环境
     * </li>
     * <li>
     * 其他代表发布环境
     * </li>
     * </ul>
     *
     * @param context 上下文
     */
    public void init(final Context context, int logMode, final String configData) {
        synchronized (this) {
            if (initialized) {
                return;
            }
            initialized = true;
            transactionId = null;

            // 测试环境
            ConfigManager config = ConfigManager.getInstance(appKey, appSecret);
            // Normalizes logMode: 1 stays 1 (debug) and any other value becomes 0 (release).
            config.logMode = 1 == logMode ? logMode : 0;

            // 初始化Request
            NetworkRequests.initialize(context, ConfigManager.getInstance(appKey, appSecret).getEndpoint());

            // Offset 0 makes serverTimeBase equal to local time until loadConfig sets the server
            // offset.
            setTimeOffsetSec(0);

            // 重新加载配置文件
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    EventMapping.reloadConfig(context, appKey, appSecret, configData);
                }
            });

            loadConfig(context);
            setupClickTracking(context);
        }
    }

    /**
     * 在app端自主上报一个错误日志
     *
     * @param context     上下文
     * @param description 错误描述
     */
    public void logError(Context context, String description) {
        if (!isLevelEnabled(context, LogLevel.ERROR)) {
            return;
        }

        HashMap<String, Object> segmentation = new HashMap<>();
        segmentation.put("desc", description);

        logEvent(context, "app_log_error", segmentation);
    }

    /**
     * @param context 上下文
     * @param eventId 事件ID，不可为空或空字符串
     */
    public void logEvent(Context context, String eventId) {
        if (!isInitialized()) {
            return;
        }
        if (isDisabled(context)) {
            return;
        }

        logEvent(context, eventId, null);
    }

    /**
     * 在app端自主上报一个带自定义参数的事件
     *
     * @param context      上下文
     * @param eventKey     事件ID
     * @param segmentation 自定义事件参数，可为null
     */
    public void logEvent(Context context, String eventKey, HashMap<String, Object> segmentation) {
        if (!isInitialized()) {
            return;
        }
        if (isDisabled(context)) {
            return;
        }

        if (isEventExcluded(context, eventKey)) {
            return;
        }

        // 初始化event
        final Event event = buildEvent(context, eventKey, segmentation);

        String debugMessage = "eventKey = " + event.getEventKey() + ", ";
        debugMessage += "segmentation = " + event.getSegmentation();
        SdkUtils.logWithTag(appKey, appSecret, debugMessage);

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                EventUploader.saveEvent(context, appKey, appSecret, event);
                scheduleUpload(context);
            }
        };
        executor.submit(runnable);
    }

    /**
     * 在app端自主上报一个致命错误日志
     *
     * @param context     上下文
     * @param description 错误描述
     */
    public void logFatal(Context context, String description) {
        if (!isLevelEnabled(context, LogLevel.FATAL)) {
            return;
        }

        HashMap<String, Object> segmentation = new HashMap<>();
        segmentation.put("desc", description);

        logEvent(context, "app_log_fatal", segmentation);
    }

    /**
     * 在app端自主上报一个调试日志
     *
     * @param context     上下文
     * @param description 错误描述
     */
    public void logInfo(Context context, String description) {
        if (!isLevelEnabled(context, LogLevel.INFO)) {
            return;
        }

        HashMap<String, Object> segmentation = new HashMap<>();
        segmentation.put("desc", description);

        logEvent(context, "app_log_info", segmentation);
    }

    /**
     * 页面切换打点
     */
    public void logPageSwitch(Context context, String pageName) {
        HashMap<String, Object> bundle = new HashMap<>();
        bundle.put("page_name", pageName);
        logEvent(context, "page", bundle);
    }

    /**
     * 在app端自主上报一个警告日志
     *
     * @param context     上下文
     * @param description 错误描述
     */
    public void logWarning(Context context, String description) {
        if (!isLevelEnabled(context, LogLevel.WARNING)) {
            return;
        }

        HashMap<String, Object> segmentation = new HashMap<>();
        segmentation.put("desc", description);

        logEvent(context, "app_log_warning", segmentation);
    }

    /**
     * 拦截Activity事件
     *
     * @param activity      要拦截事件的Activity实例
     * @param activityHooks Activity的Hook
     */
    public void registerActivityTracker(Activity activity, ITrackerHelper activityHooks) {
        // Needs no init; it goes straight to TrackerManager.
        TrackerManager.getInstance().registerHelper(activity, activityHooks);
    }

    /**
     * 设置本APP的渠道
     *
     * @param channel 渠道
     */
    public void setAppChannel(String channel) {
        // This setter and the ones below write straight to ConfigManager without any init check.
        ConfigManager.getInstance(appKey, appSecret).appChannel = channel;
    }

    /**
     * 设置该APP用户的唯一值
     *
     * @param accountId 该APP用户的唯一值
     */
    public void setAppUniqueId(String accountId) {
        ConfigManager.getInstance(appKey, appSecret).appUniqueId = accountId;
    }

    /**
     * 设定每个事件的基础属性
     *
     * @param basicEventInfoMap 基础属性的map，可为null
     */
    public synchronized void setBasicEventInfoMap(Map<String, Object> basicEventInfoMap) {
        // 判断是否初始化
        if (!isInitialized()) {
            return;
        }

        // 托管基础属性
        this.basicEventInfo = null != basicEventInfoMap ? new HashMap<>(basicEventInfoMap) : null;
    }

    /**
     * 设置是否为调试模式。
     *
     * @param debugMode 调试模式标识
     */
    public void setDebugMode(boolean debugMode) {
        ConfigManager.getInstance(appKey, appSecret).debugMode = debugMode;
    }

    /**
     * 设置登录的渠道
     *
     * @param channel 渠道
     */
    public void setLoginChannel(String channel) {
        ConfigManager.getInstance(appKey, appSecret).loginChannel = channel;
    }

    /**
     * debug模式下是否加密映射文件
     */
    public void setMapFileEncryptInDebug(boolean true_or_false) {
        ConfigManager.getInstance(appKey, appSecret).mapFileEncryptInDebug = true_or_false;
    }

    /**
     * 此处设置用于标识统计的APP
     *
     * @param subAppKey 子应用key
     */
    public void setSubAppKey(String subAppKey) {
        ConfigManager.getInstance(appKey, appSecret).subAppKey = subAppKey;
    }

    /**
     * Pairs the current elapsed-realtime reading with the offset-adjusted wall clock: offset 30
     * gives serverTimeBase = now + 30000 ms. The bases are static, so this changes the time for
     * every key.
     */
    public synchronized void setTimeOffsetSec(long timeOffsetSec) {
        ConfigManager.elapsedTimeBase = SystemClock.elapsedRealtime();
        ConfigManager.serverTimeBase = System.currentTimeMillis() + timeOffsetSec * 1000;
        SdkUtils.logWithTag(appKey, appSecret,
                "setTimeOffsetSec: timeOffsetSec=" + timeOffsetSec + ", 当前校正后时间=" + SdkUtils.formatCurrentTime());
    }

    /**
     * 设置点击监听器，仅在调试模式有效
     *
     * @param listener 点击监听器
     */
    public void setViewClickListener(final ViewClickListener listener) {
        ConfigManager config = ConfigManager.getInstance(appKey, appSecret);
        // Ignored unless debug mode is already on, so setDebugMode(true) has to be called first.
        if (config.debugMode) {
            this.viewClickListener = listener;
        }
    }

    /**
     * 开始当前交易
     * <p>
     * 内部会生成一个transactionId，并在事件参数中添加一个名为“transaction_id”的参数。
     * <br>
     * 嵌套调用时，只有最外层startTransaction和endTransaction起作用。
     *
     * @param context 上下文
     */
    public synchronized void startTransaction(Context context) {
        // 判断是否初始化
        if (!isInitialized()) {
            return;
        }

        if (isDisabled(context)) {
            return;
        }

        if (transactionDepth > 0) {
            SdkUtils.logWithTag(appKey, appSecret, "current event has been in a transaction");
        } else {
            transactionId = generateTransactionId(context);
        }
        transactionDepth++;
    }

    /**
     * 追踪Adapter每个ItemView的点击事件
     *
     * @param adapterView 容器View
     * @param names       每个Item的名字数组
     */
    public void trackAdapterViewClicked(AdapterView adapterView, List<String> names) {
        // 判断是否初始化
        if (!isInitialized()) {
            return;
        }

        // Names are passed on only when click tracking was set up during init.
        if (clickTracker != null) {
            clickTracker.setAdapterItemNames(adapterView, names);
        }
    }

    /**
     * 追踪RecyclerView的每个ItemView的点击事件
     *
     * @param recyclerView 容器View
     * @param names        每个Item的名字数组
     */
    public void trackRecyclerViewClicked(RecyclerView recyclerView, List<String> names) {
        // 判断是否初始化
        if (!isInitialized()) {
            return;
        }

        if (clickTracker != null) {
            clickTracker.setRecyclerItemNames(recyclerView, names);
        }
    }

    /**
     * 追踪具体View的点击事件
     *
     * @param view 待追踪的View
     * @param name View的名字
     */
    public void trackViewClicked(View view, String name) {
        // 判断是否初始化
        if (!isInitialized()) {
            return;
        }

        if (clickTracker != null) {
            clickTracker.setViewName(view, name);
        }
    }

    /**
     * 取消拦截Activity事件
     *
     * @param activity 要取消拦截事件的Activity实例
     */
    public void unregisterActivityTracker(Activity activity) {
        TrackerManager.getInstance().removeHelper(activity);
    }

    /**
     * 强制上传日志
     *
     * @param context 上下文
     */
    public void uploadLog(Context context) {
        // 判断是否初始化
        if (!isInitialized()) {
            return;
        }

        if (isDisabled(context)) {
            return;
        }

        // Queued on the agent's executor, so it runs after any event saves already submitted.
        EventUploader.uploadEventsAsync(executor, context, appKey, appSecret,
                ConfigManager.getInstance(appKey, appSecret).getRemoteConfig(context).uploadOnlyWifi);
    }
}
