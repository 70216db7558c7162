/*
 * Holds the shared state of an analytics logging session: app and user identity, login type,
 * logging option, advertising info, and IDs for the instance, each session and each log. Events
 * enter through postGrowthyEvent and go onto an Otto Bus on which the ServerCommunicater, and any
 * GrowthyOnlineManager passed to registerGrowthyManager, is registered. A start event is posted
 * only when not already started, a user ID is set and the login and logging rules allow it. A stop
 * event flushes queued purchase records and clears the started flag. Network jobs run one at a
 * time on a single-thread executor, and SharedPreferences keep the first-run time and the last
 * finish time used for play and return times.
 */
package com.linecorp.common.android.growthy;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

class GrowthyContext {
    private static final String DEFAULT_MARKET_CODE = "gp";
    private static final String TAG = "GrowthyContext";
    /**
     * The 62-character alphabet that randomString draws from.
     */
    private static String letters = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    private String mAppId;
    private AdvertisingInfo mAdvertisingInfo;
    private Context mAndroidContext;
    private String mAndroidId;
    private Bus mEventBus;
    private ExecutorService mExecutorService;
    private boolean mFirstExecuted;
    private GrowthyManager.GrowthyLoggingOption mLoggingOption;
    private GrowthyManager.LoginType mLoginType;
    private String mMarketCode;
    private Calendar mPlayStartTime;
    private Queue<JSONObject> mQueuePurchaseLog;
    private ServerCommunicater mServerCommunicator;
    /**
     * Incremented on each accepted start attempt, so session IDs after construction begin at 1.
     */
    private AtomicInteger mSessionIndex;
    /**
     * Incremented by every getLogID call, giving each log a number that rises within this
     * instance.
     */
    private AtomicInteger mSequenceIndex;
    private boolean mStarted;
    private boolean mTrackAllUser;
    private String mUserId;
    /**
     * Seconds since the epoch at construction, truncated to int, and used as the base for session
     * ID offsets.
     */
    private int mInstanceTime;
    private String mInstanceID;
    private String mSessionID;
    private GrowthyIABEventManager mIABEventManager;

    /**
     * Order matters: the context must be set before checkFirstExecuted reads preferences through
     * it, and mInstanceTime must be set before generateSessionId subtracts it. The first session
     * ID therefore has index 0, for example "0-0-aB3x".
     */
    protected GrowthyContext(Context applicationContext, String appId2, GrowthyManager.GrowthyPhase phase, boolean trackAllUser, GrowthyManager.GrowthyLoggingOption loggingOption) {
        this.mLoginType = GrowthyManager.LoginType.BEFORE_LOGIN;
        this.mStarted = false;
        this.mAndroidContext = applicationContext;
        this.mAndroidId = Settings.Secure.getString(this.mAndroidContext.getContentResolver(), "android_id");
        this.mQueuePurchaseLog = new LinkedList<>();
        this.mEventBus = new Bus(ThreadEnforcer.ANY);
        this.mExecutorService = Executors.newSingleThreadExecutor();
        this.mAppId = appId2;
        this.mMarketCode = DEFAULT_MARKET_CODE;
        this.mTrackAllUser = trackAllUser;
        this.mLoggingOption = loggingOption;
        this.mAdvertisingInfo = new AdvertisingInfo("", false);
        if (TextUtils.isEmpty(this.mMarketCode)) {
            GLog.d(TAG, "market.code is null, so set gp (dafault value)");
            this.mMarketCode = DEFAULT_MARKET_CODE;
        }
        // True only when no positive first-execute time was stored before this construction.
        this.mFirstExecuted = checkFirstExecuted();
        this.mServerCommunicator = new ServerCommunicater(phase, this);
        this.mSessionIndex = new AtomicInteger(0);
        this.mSequenceIndex = new AtomicInteger(0);
        this.mInstanceTime = (int) (System.currentTimeMillis() / 1000);
        // An instance time of 1000 seconds gives an ID such as "1000-Qw9e".
        this.mInstanceID = String.format(Locale.ENGLISH, "%d-%s", new Object[]{Integer.valueOf(this.mInstanceTime), randomString(4)});
        this.mSessionID = generateSessionId();
        this.mIABEventManager = new GrowthyIABEventManager(applicationContext);
        // From here on, every event posted to the bus reaches the ServerCommunicater.
        this.mEventBus.register(this.mServerCommunicator);
    }

    public String getAndroidId() {
        return this.mAndroidId;
    }

    /**
     * Skipped entirely under PURCHASE_NONE, so no purchase data is tracked in that mode.
     */
    protected void trackInAppPurchase() {
        if (this.mLoggingOption != GrowthyManager.GrowthyLoggingOption.PURCHASE_NONE) {
            this.mIABEventManager.trackPurchaseData();
        }
    }

    protected void enquePurchaseObject(JSONObject jsonObject) {
        // Uses the same lock as flushPurchaseQueue, so records added during a flush wait until the
        // drain finishes.
        synchronized (this.mQueuePurchaseLog) {
            this.mQueuePurchaseLog.add(jsonObject);
        }
    }

    /**
     * Nothing happens without a user ID, and queued records stay in place. If the login rules
     * forbid purchase logs, the queue is cleared and its records are lost. Otherwise records are
     * polled in insertion order and each is posted as its own GrowthyPurchaseEvent.
     */
    protected void flushPurchaseQueue() {
        if (this.mLoggingOption != GrowthyManager.GrowthyLoggingOption.PURCHASE_NONE) {
            if (TextUtils.isEmpty(this.mUserId)) {
                GLog.d(TAG, "UserID is Empty. Cannot send purchase.");
                return;
            }
            synchronized (this.mQueuePurchaseLog) {
                if (this.mQueuePurchaseLog.size() == 0) {
                    GLog.d(TAG, "purchase item not exist.");
                } else if (!canSendLogWithLoginType(GrowthyEvent.Type.PURCHASE)) {
                    this.mQueuePurchaseLog.clear();
                } else {
                    GLog.d(TAG, "flush purchase queue.");
                    JSONArray sendMessageArray = new JSONArray();
                    while (!this.mQueuePurchaseLog.isEmpty()) {
                        JSONObject jsonObject = this.mQueuePurchaseLog.poll();
                        sendMessageArray.put(jsonObject);
                        postGrowthyEvent(new GrowthyPurchaseEvent(jsonObject));
                    }
                    GLog.d(TAG, "");
                }
            }
        }
    }

    private String generateSessionId() {
        // Format is sessionIndex-secondsSinceInstance-random. For example, index 2, instance time
        // 1000 and now 1075 give "2-75-Kp4z".
        return this.mSessionIndex + "-" + (((int) (System.currentTimeMillis() / 1000)) - this.mInstanceTime) + "-" + randomString(4);
    }

    public boolean isFirstExecuted() {
        return this.mFirstExecuted;
    }

    private boolean checkFirstExecuted() {
        // A stored value of 0, the default for a missing key, means first run. The current time is
        // then written asynchronously through apply.
        SharedPreferences sp = getApplicationContext().getSharedPreferences("GROWTHY_COMMON_SHARED_PREFERENCE", 0);
        long firstTime = sp.getLong("GROWTHY_Key_First_Execute_Time", 0);
        if (firstTime > 0) {
            GLog.d(TAG, "first exection time : " + new Date(firstTime));
            return false;
        }
        GLog.d(TAG, "first exection");
        SharedPreferences.Editor ed = sp.edit();
        ed.putLong("GROWTHY_Key_First_Execute_Time", new Date().getTime());
        ed.apply();
        return true;
    }

    /**
     * PURCHASE_ALL lets purchase events through regardless of login, and PURCHASE_NONE always
     * blocks them. Every other case requires LINE_LOGIN unless all users are tracked, and
     * PURCHASE_ONLY then admits only purchase events. For example, PURCHASE_ONLY with trackAllUser
     * false, LINE_LOGIN and a START event returns false.
     */
    protected boolean canSendLogWithLoginType(GrowthyEvent.Type eventType) {
        if (this.mLoggingOption == GrowthyManager.GrowthyLoggingOption.PURCHASE_ALL && eventType == GrowthyEvent.Type.PURCHASE) {
            return true;
        }
        if (this.mLoggingOption == GrowthyManager.GrowthyLoggingOption.PURCHASE_NONE && eventType == GrowthyEvent.Type.PURCHASE) {
            GLog.d(TAG, ">> cannot send log. (event type : " + eventType + " / logging option : " + this.mLoggingOption + ")");
            return false;
        } else if (!this.mTrackAllUser && this.mLoginType != GrowthyManager.LoginType.LINE_LOGIN) {
            GLog.d(TAG, ">> cannot send log. (login type : " + this.mLoginType + " / track all user : " + this.mTrackAllUser + ")");
            return false;
        } else if (this.mLoggingOption != GrowthyManager.GrowthyLoggingOption.PURCHASE_ONLY || eventType == GrowthyEvent.Type.PURCHASE) {
            return true;
        } else {
            GLog.d(TAG, ">> cannot send log. (event type : " + eventType + " / logging option : " + this.mLoggingOption + ")");
            return false;
        }
    }

    /**
     * Adds the started requirement on top of the login and logging-option rules.
     */
    protected boolean canSendLog(GrowthyEvent.Type eventType) {
        if (!this.mStarted) {
            GLog.d(TAG, ">> cannot send log. not started. (" + eventType + ")");
            return false;
        }
        if (!canSendLogWithLoginType(eventType)) {
            return false;
        }
        return true;
    }

    private void setStarted(boolean started) {
        this.mStarted = started;
    }

    protected void submitNetworkRequest(Runnable networkRequestJob) {
        // Jobs submitted after shutdown are dropped with only a debug log. The single worker
        // thread runs accepted jobs in submission order.
        if (this.mExecutorService == null || this.mExecutorService.isShutdown()) {
            GLog.d(TAG, "executor is stopped. cannot send log.");
        } else {
            this.mExecutorService.submit(networkRequestJob);
        }
    }

    protected void registerGrowthyManager(GrowthyOnlineManager online) {
        this.mEventBus.register(online);
    }

    protected void postGrowthyEvent(GrowthyEvent event) {
        // The session index, session ID and purchase tracking are updated before the login check,
        // so a start rejected there still uses up a session number and leaves mStarted false.
        if (event instanceof GrowthyStartEvent) {
            if (this.mStarted) {
                GLog.d(TAG, "Already Started.");
                return;
            } else if (TextUtils.isEmpty(this.mUserId)) {
                GLog.d(TAG, "UserID is Empty. Cannot start GROWTHY.");
                return;
            } else {
                GLog.d(TAG, "GROWTHY Start.");
                this.mSessionIndex.incrementAndGet();
                this.mSessionID = generateSessionId();
                trackInAppPurchase();
                if (!canSendLogWithLoginType(GrowthyEvent.Type.START)) {
                    return;
                }
                setStarted(true);
            }
        }
        // Events other than start are posted here without any check, so gating them is left to
        // canSendLog.
        this.mEventBus.post(event);
        // The stop event is posted before the flush, and purchase records are flushed before the
        // started flag is cleared.
        if (event instanceof GrowthyStopEvent) {
            GLog.d(TAG, "GROWTHY Stop.");
            flushPurchaseQueue();
            setStarted(false);
        }
    }

    protected String getAppId() {
        return this.mAppId;
    }

    protected String getMarketCode() {
        return this.mMarketCode;
    }

    protected GrowthyManager.LoginType getLoginType() {
        return this.mLoginType;
    }

    protected String getUserId() {
        return this.mUserId;
    }

    /**
     * The user ID and login type are set together, and both feed the start and send checks.
     */
    protected void setUserId(String userId, GrowthyManager.LoginType loginType) {
        this.mUserId = userId;
        this.mLoginType = loginType;
    }

    protected Context getApplicationContext() {
        return this.mAndroidContext;
    }

    protected void setApplicationContext(Context applicationContext) {
        this.mAndroidContext = applicationContext;
    }

    protected ServerCommunicater getServerCommunicater() {
        return this.mServerCommunicator;
    }

    private boolean checkIsUuid(String uuidStr) {
        // Any parse failure, including one caused by a null string, yields false.
        try {
            UUID.fromString(uuidStr);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * An invalid ID leaves the previous values unchanged. A valid one is copied into the existing
     * object rather than replacing it, so references from getAdvertisingInfo see the update.
     */
    public void setAdvertisingInfo(AdvertisingInfo adInfo) {
        if (checkIsUuid(adInfo.getAdvertisingId())) {
            this.mAdvertisingInfo.setAdvertisingInfo(adInfo.getAdvertisingId(), adInfo.getIsAdIdentifierEnabled());
            GLog.d(TAG, "Set ADID: " + this.mAdvertisingInfo.getAdvertisingId() + " IsAdIdentifierEnabled: " + this.mAdvertisingInfo.getIsAdIdentifierEnabled());
            return;
        }
        GLog.e(TAG, "Invalid UUID string: " + adInfo.getAdvertisingId());
    }

    public void clearAdvertisingInfo() {
        this.mAdvertisingInfo.setAdvertisingInfo("", false);
        GLog.d(TAG, "Set ADID: " + this.mAdvertisingInfo.getAdvertisingId() + " IsAdIdentifierEnabled: " + this.mAdvertisingInfo.getIsAdIdentifierEnabled());
    }

    public AdvertisingInfo getAdvertisingInfo() {
        return this.mAdvertisingInfo;
    }

    /**
     * Returns whole seconds since the start time set by getReturnTime, or 0 if that was never
     * called or the difference is not positive. For example, a start at 10,000 ms and now 95,500
     * ms give 85. As a side effect it stores the current finish time.
     */
    protected long getPlayTime() {
        if (this.mPlayStartTime == null) {
            return 0;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        long now = c.getTimeInMillis();
        long time = 0;
        long baseTime = this.mPlayStartTime.getTimeInMillis();
        long playTime = (now - baseTime) / 1000;
        if (playTime > 0) {
            time = playTime;
        } else {
            GLog.d(TAG, "PlayTime is not under 0 seconds. playtime:" + playTime);
        }
        GLog.d(TAG, "PlayTime : " + time + "s");
        saveFinishTimeToLocalCache();
        return time;
    }

    private void saveFinishTimeToLocalCache() {
        SharedPreferences.Editor ed = getApplicationContext().getSharedPreferences("SCC_Play", 0).edit();
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        DateFormat df = DateFormat.getInstance();
        // Local-time seconds: the UTC milliseconds plus the zone offset at that instant, divided
        // by 1000 and cast to int. A +1 hour offset adds 3600 seconds.
        int now = (int) (((cal.getTimeInMillis() + ((long) cal.getTimeZone().getOffset(cal.getTimeInMillis()))) / 1000) + 0);
        ed.putString("SCC_FinishTime", String.valueOf(now));
        GLog.d(TAG, "save finish time : " + now + ", formatted:" + df.format(cal.getTime()));
        ed.apply();
    }

    /**
     * Returns the whole minutes since the stored finish time, or 0 when none is stored or it fails
     * to parse. It then restarts play timing from now and stores now as the finish time, so call
     * it at the start of play before getPlayTime.
     */
    protected long getReturnTime() {
        SharedPreferences sp = getApplicationContext().getSharedPreferences("SCC_Play", 0);
        String lastFinishTimeStr = sp.getString("SCC_FinishTime", null);
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        int now = (int) (((cal.getTimeInMillis() + ((long) cal.getTimeZone().getOffset(cal.getTimeInMillis()))) / 1000) + 0);
        GLog.d(TAG, "stored previous finish time : " + lastFinishTimeStr + " / current timestamp : " + now);
        long returnTime = 0;
        if (lastFinishTimeStr != null) {
            try {
                int lastFinishTime = Integer.parseInt(lastFinishTimeStr);
                int interval = now - lastFinishTime;
                // For example, stored 1000 and now 1150 give 150 s, which is 2 min. Stored 1000
                // and now 1030 give 0, which is raised to 1 below, as are negative intervals.
                returnTime = (long) (interval / 60);
                GLog.d(TAG, "returnTime : " + returnTime + "min (" + interval + "sec)");
                if (returnTime <= 0) {
                    returnTime = 1;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (this.mPlayStartTime == null) {
            this.mPlayStartTime = Calendar.getInstance();
        }
        Date startTime = new Date();
        this.mPlayStartTime.setTime(startTime);
        GLog.d(TAG, "new start time :" + this.mPlayStartTime.getTimeInMillis() + ", date:" + new Date(this.mPlayStartTime.getTimeInMillis()));
        saveFinishTimeToLocalCache();
        return returnTime;
    }

    protected String getInstanceID() {
        return this.mInstanceID;
    }

    protected String getSessionID() {
        return this.mSessionID;
    }

    /**
     * The atomic increment gives concurrent callers distinct numbers, for example "3-Zq7b".
     */
    protected String getLogID() {
        return this.mSequenceIndex.incrementAndGet() + "-" + randomString(4);
    }

    /**
     * Builds l characters, each picked uniformly from letters with a fresh Random per call. An l
     * of 0 gives an empty string.
     */
    private String randomString(int l) {
        StringBuffer stringBuffer = new StringBuffer();
        Random random = new Random();
        for (int i = 0; i < l; i++) {
            stringBuffer.append(letters.charAt(random.nextInt(letters.length())));
        }
        return stringBuffer.toString();
    }
}
