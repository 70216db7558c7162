/*
 * Gets a device location fix and answers game requests that arrive as JSON through extendFunc.
 * Requests are parsed on a worker thread, and a fix comes from the fused provider, with the
 * platform LocationManager as a backup. The fix is either returned to the game directly or posted
 * to a location server, and the server's reply goes back through extendFuncCall. The worker
 * Handler, the main Handler and Play services callbacks share the query fields, the pending
 * mCachedMethodId and the last nearby fix. init must run before any extendFunc call, and each
 * pending methodId is answered once.
 */
package com.netease.ntunisdk;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @fileName: SdkGoogleLocationX
 * @desc: lbs sdk 适配层
 */
public 
class 
SdkGoogleLocationX 
extends SdkBase {
    /**
     * TAG also seeds CODE_REQ_PERMISSION, so changing this text changes the permission request
     * code that sdkOnRequestPermissionsResult listens for.
     */
    private static final String TAG = "UniSDK GoogleLocation";

    private static final String SDK_VER = "1.3";
    /**
     * Returned by getChannel and passed to LbsPermissionUtil.showFailureHint when permission is
     * denied.
     */
    private static final String CHANNEL = "google_location";
    /**
     * A request whose "tag" equals this, ignoring case, may carry any methodId; otherwise methodId
     * must be in sMethodSet. Ids outside the set are later served as custom server methods by
     * performOtherExtendMethod.
     */
    private static final String TAG_LBS = "lbs";

    /**
     * Built-in method ids. The branches in doItDirectly compare them with equalsIgnoreCase, and
     * lbsAuthorization is answered at once without waiting for a location fix.
     */
    private static final String METHOD_GET_LOCATION = "getLocation";
    private static final String METHOD_GET_NEARBY = "getNearby";
    private static final String METHOD_GET_NEARBY_REQ = "getNearbyReqInfo";
    private static final String METHOD_GET_REQ = "getReqInfo";
    private static final String METHOD_HAS_PERMISSION = "lbsAuthorization";
    /**
     * Filled by the static block. Membership decides whether an untagged request is accepted and
     * whether performOtherExtendMethod treats an id as custom.
     */
    private static final Set<String> sMethodSet = new HashSet<>();

    /**
     * 定位精度设定.
     */
    private static final int MODE_HIGH = 0;
    /**
     * Together with MODE_HIGH these values are array indices into mLocationRequests and
     * mLocationSettingsRequests, so they must stay 0, 1 and 2.
     */
    private static final int MODE_BALANCE = 1;
    private static final int MODE_LOW = 2;

    /**
     * getReqUrl appends this as a path segment, so every server path becomes base + "/v1/...".
     */
    private static final String SERV_API_VERSION = "v1";

    /**
     * Used only when neither SdkMgr nor this channel's properties define UNISDK_LBS_URL.
     */
    private static final String URL_TEST = "https://geo-test.example:8000/";
    /**
     * Applied by checkValid: an accuracy of 5000.0 passes and 5000.1 is rejected.
     */
    private static final int MAX_VALID_ACCURACY = 5000; ///< 定位精度不能>5000m，否则视为无效定位

    /**
     * 用户必须确保应用在使用google定位功能前，获取相应的权限.
     */
    private static final String[] needPermissions = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    /* constants for check settings / request permission begin. */
    private static final String[] DEVICE_BLACK_LIST = {"GIONEE",};
    /**
     * 16 bit.
     */
    private static final int CODE_REQ_PERMISSION = Math.abs(TAG.hashCode()) % 65535;
    /* constants for check settings / request permission end. */

    /*
     * 异步必备变量 begin.
     */
    private static final int CODE_EXTEND_FUNC = 0;
    /**
     * 直接发encounter请求的添加.
     */
    private static final int CODE_DIRECT_GET_NEARBY = 4;
    /**
     * 获取neighbour数据.
     */
    private static final int CODE_GET_NEIGHBOUR = 6;
    /**
     * 请求用户自定义的请求API.
     */
    private static final int CODE_PERFORM_OTHER_METHOD = 8;
    /**
     * code to trigger gms check settings.
     */
    private static final int CODE_REQUEST_CHECK_SETTINGS = 10;
    /**
     * 发生在超时后的通知更新请求.
     */
    private static final int CODE_CUT_REQ_UPDATE = 11;
    /**
     * Posted by innerReturn with the pending methodId; the worker then runs doItDirectly with
     * mDoItLocation. CODE_GET_NEIGHBOUR and CODE_PERFORM_OTHER_METHOD go to the main Handler, the
     * other message codes go to the worker, and CODE_REQUEST_CHECK_SETTINGS is an activity request
     * code.
     */
    private static final int CODE_DO_IT = 12;
    /*
     * 异步必备变量 end.
     */

    /* query variables begin. */
    private int mDistance;
    /**
     * Query fields are copied from the last accepted request. getNearbyQueryParam leaves out any
     * field whose text is "0", and an mCursor of 0 marks a first page that needs a fresh fix.
     */
    private int mPeriod;
    private int mLimit;
    private int mCursor;
    /**
     * Defaults to "0" through optString, so serverid is left out of the query unless the request
     * supplies it.
     */
    private String mServerId;
    /* query variables end. */

    /* google play service variables begin. */
    private FusedLocationProviderClient mFusedLocationClient;
    /**
     * Created once in startLocReqUpdateInner and reused, so stopLocation removes the same callback
     * instance that was registered.
     */
    private LocationCallback mLocationListener;

    /**
     * The platform manager and its listener are registered next to the fused client on each
     * request. Their fixes return directly only without Play services, but last-known fixes from
     * them also feed innerReturn's fallback.
     */
    private LocationManager mAndroidLocationManager;
    private LocationListener mAndroidLocationListener;
    /* google play service variables end. */

    /**
     * 记录上次请求结果.
     */
    private Location mPreNearbyLocation;
    /**
     * The "gameid" from the last request, or null when it is absent; getMyInnerGameId then falls
     * back to configured ids.
     */
    private String mCachedGameId;

    /**
     * Null until init, which is why extendFunc checks it before posting.
     */
    private Handler mWorkerHandler;

    /**
     * Main-looper Handler that starts ConnectServTask and is handed to LbsPermissionUtil for
     * permission UI.
     */
    private Handler mMainHandler;

    /**
     * mCurrentNeedReq and mCurrentReqCode hold the arguments of the last startLocReqUpdate, so
     * sdkOnActivityResult can resume the same request after the settings dialog closes.
     */
    private boolean mCurrentNeedReq;
    private int mCurrentReqCode;
    /**
     * Fix chosen by innerReturn and read by the worker on CODE_DO_IT. It may be null, in which
     * case acquireBaseLocationObject produces no "location" key.
     */
    private Location mDoItLocation;
    /**
     * Non-empty while a request waits for a fix. innerReturn consumes it once and resets it to "",
     * so later location callbacks find nothing to answer. workerExtendFunc takes the cached-fix
     * path only while it still holds getNearby.
     */
    private String mCachedMethodId;
    /**
     * Holds every top-level key of the last request. ConnectServTask copies only the keys its body
     * lacks, then clears the map.
     */
    private final Map<String, Object> mOtherParams = new HashMap<>();
    /**
     * Index into the request arrays; workerExtendFunc clamps it to 0..2.
     */
    private int mModeSelected;
    /**
     * Set by sdkOnStop and cleared by sdkOnResume. While it is set, both the worker Handler and
     * workerExtendFunc drop lbs work.
     */
    private boolean mInBackground;
    /**
     * Taken from "googleIgnoreSettings"; when true, the SettingsClient check and its resolution
     * dialog are skipped.
     */
    private boolean mIgnoreReqSettingsDialog;
    /**
     * One LocationRequest and one matching settings request per accuracy mode, built once in init
     * and picked by mModeSelected.
     */
    private final LocationRequest[] mLocationRequests = new LocationRequest[3];
    private final LocationSettingsRequest[] mLocationSettingsRequests = new LocationSettingsRequest[3];
    /**
     * True when the device signature matches DEVICE_BLACK_LIST. On pre-M devices it makes
     * checkPermissions answer without asking for permission.
     */
    private boolean mInBlackList;
    /**
     * Starts true and is set in init from Play services availability. When false, the fused client
     * is never used and doAfterLocationReturn hands null to innerReturn.
     */
    private boolean isGoogleAvailable;

    static {
        sMethodSet.add(METHOD_GET_LOCATION);
        sMethodSet.add(METHOD_GET_NEARBY);
        sMethodSet.add(METHOD_GET_NEARBY_REQ);
        sMethodSet.add(METHOD_GET_REQ);
        sMethodSet.add(METHOD_HAS_PERMISSION);
    }

    public
    SdkGoogleLocationX(Context ctx) {
        super(ctx);

        // 定位不需要支付，因此作为第二渠道
        setFeature("INNER_MODE_SECOND_CHANNEL", true);
        setFeature("INNER_MODE_NO_PAY", true);

        // These defaults hold until init and the first request; balanced accuracy applies when a
        // request names no mode.
        isGoogleAvailable = true;
        mCurrentNeedReq = true;
        mCurrentReqCode = 0;
        mCachedMethodId = "";
        mCachedGameId = null;
        mModeSelected = MODE_BALANCE;
        mInBlackList = false;
        mInBackground = false;
        mIgnoreReqSettingsDialog = false;
    }

    /**
     * @param listener {@link OnFinishInitListener}
     */
    @Override
    public
    void
    init(OnFinishInitListener listener) {
        UniSdkUtils.i(TAG, "init");

        // 初始化全局 worker 线程
        mWorkerHandler = new WorkerHandler(
                HandlerThreadUtil.getWorkerThread().getLooper(),
                this
        );
        // Runs on the main looper so that AsyncTask launches and permission UI happen on the UI
        // thread.
        mMainHandler = new MainHandler(Looper.getMainLooper(), this);
        mInBlackList = isBlackListDeivces();
        UniSdkUtils.i(
                TAG,
                "this devices is in black-list? - " + mInBlackList
        );

        // The fused client is created even when Play services turn out to be unavailable; every
        // later use checks isGoogleAvailable first.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(myCtx);
        mAndroidLocationManager = (LocationManager) myCtx.getSystemService(Context.LOCATION_SERVICE);

        // Any Throwable, such as a missing Play services library, counts as unavailable instead of
        // failing init.
        try {
            isGoogleAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(myCtx)
                    == ConnectionResult.SUCCESS;
        } catch (Throwable e) {
            e.printStackTrace();
            isGoogleAvailable = false;
        }
        UniSdkUtils.i(TAG, "isGoogleAvailable: " + isGoogleAvailable);

        // Index i equals a MODE_ constant, so it selects the priority, and every mode polls every
        // 2000 ms. For example, index 2 becomes a low-power request.
        for (int i = 0; i != mLocationRequests.length; ++i) {
            mLocationRequests[i] = new LocationRequest();

            mLocationRequests[i].setInterval(2000);
            mLocationRequests[i].setFastestInterval(2000);

            int priority;
            switch (i) {
                case MODE_HIGH:
                    priority = LocationRequest.PRIORITY_HIGH_ACCURACY;
                    break;
                case MODE_LOW:
                    priority = LocationRequest.PRIORITY_LOW_POWER;
                    break;
                case MODE_BALANCE:
                default:
                    priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
                    break;
            }

            mLocationRequests[i].setPriority(priority);

            // Each settings request wraps the matching location request, so checkLocationSettings
            // tests exactly the mode that is later requested.
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
            builder.addLocationRequest(mLocationRequests[i]);
            mLocationSettingsRequests[i] = builder.build();
        }

        // Init completes synchronously and always reports code 0.
        if (null != listener) {
            listener.finishInit(
                    0
            );
        }
    }

    private
    void
    startLocReqUpdate(final boolean needReq, final int reqCode) {
        // Saves the arguments for sdkOnActivityResult, then asks SettingsClient whether the
        // current mode's settings are met, unless the check is skipped or Play services are
        // missing. Success and unresolvable failures both continue to startLocReqUpdateInner; a
        // resolvable failure opens the system dialog instead.
        UniSdkUtils.i(TAG, "startLocReqUpdate: " + needReq + "/" + reqCode);
        mCurrentNeedReq = needReq;
        mCurrentReqCode = reqCode;

        if (!mIgnoreReqSettingsDialog && isGoogleAvailable) {
            SettingsClient settingsClient = LocationServices.getSettingsClient(myCtx);
            Task<LocationSettingsResponse> task = settingsClient
                    .checkLocationSettings(
                            getLocationSettingsRequest()
                    );

            task.addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
                @Override
                public
                void
                onSuccess(LocationSettingsResponse locationSettingsResponse) {
                    UniSdkUtils.i(TAG, "All location settings are satisfied.");

                    startLocReqUpdateInner(needReq, reqCode);
                }
            });

            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public
                void
                onFailure(@NonNull Exception e) {
                    if (e instanceof ResolvableApiException) {
                        try {
                            ResolvableApiException resolvable = (ResolvableApiException) e;
                            // myCtx must be an Activity. The outcome arrives in
                            // sdkOnActivityResult under CODE_REQUEST_CHECK_SETTINGS, which resumes
                            // or answers the request.
                            resolvable.startResolutionForResult(
                                    (Activity) myCtx,
                                    CODE_REQUEST_CHECK_SETTINGS
                            );
                        } catch (IntentSender.SendIntentException sendEx) {
                            // If the dialog cannot be launched, location is still attempted with
                            // the current settings.
                            startLocReqUpdateInner(needReq, reqCode);
                        }
                    } else {
                        startLocReqUpdateInner(needReq, reqCode);
                    }
                }
            });
        } else {
            UniSdkUtils.w(TAG, "ignore google location request settings");
            startLocReqUpdateInner(needReq, reqCode);
        }
    }

    /**
     * 请求完成.
     *
     * @param needReq {@link Boolean} 是否需要由代码自身发起请求数据
     * @param reqCode {@link Integer} request code
     */
    private
    void
    startLocReqUpdateInner(final boolean needReq, final int reqCode) {
        // Each fused result ignores its own payload and reads the client's last location through
        // doAfterLocationReturn.
        if (null == mLocationListener) {
            mLocationListener = new LocationCallback() {
                @Override
                public
                void
                onLocationResult(LocationResult locationResult) {
                    if (null == locationResult) {
                        return;
                    }

                    UniSdkUtils.i(TAG, "onLocationResult:" + locationResult.getLocations());
                    UniSdkUtils.i(TAG, "onLocationResult:" + locationResult.getLastLocation());

                    doAfterLocationReturn();
                }
            };
        }

        /*
         * 针对google play无法使用，兼容android系统定位.
         *
         * 坐标系为WGS-84.
         */
        if (null == mAndroidLocationListener) {
            mAndroidLocationListener = new LocationListener() {
                @Override
                public
                void
                onLocationChanged(Location location) {
                    UniSdkUtils.i(TAG, "other-onLocationChanged:" + location);
                    // With Play services present, platform fixes are not returned here; the fused
                    // callback or the timeout finishes the request.
                    if (!isGoogleAvailable) {
                        /*
                         * 在google play确定无法使用时候，android系统定位获取的值可以当做最新值.
                        */
                        doAfterLocationReturn();
                    }
                }

                @Override
                public
                void
                onStatusChanged(String provider, int status, Bundle extra) {
                    UniSdkUtils.i(TAG, "other-onStatusChanged:" + provider + ", " + status + ", " + extra);
                }

                @Override
                public
                void
                onProviderEnabled(String provider) {
                    UniSdkUtils.i(TAG, "other-onProviderEnabled: " + provider);
                }

                @Override
                public
                void
                onProviderDisabled(String provider) {
                    UniSdkUtils.i(TAG, "other-onProviderDisabled: " + provider);
                }
            };
        }

        // verifyPermissions also counts a permission as missing while a rationale should be shown.
        boolean hasPermission = verifyPermissions(needPermissions);
        UniSdkUtils.i(TAG, "hasPermission=" + hasPermission);

        if (hasPermission) {
            try {
                if (isGoogleAvailable) {
                    mFusedLocationClient.requestLocationUpdates(
                            getLocationRequest(),
                            mLocationListener,
                            null
                    );
                }

                // android 系统定位使用WGS-84坐标系
                final List<String> providers = mAndroidLocationManager.getProviders(true);
                // Each enabled provider is registered with a 1 ms minimum interval and a 1 m
                // minimum distance.
                if (!providers.isEmpty()) {
                    for (String p : providers) {
                        mAndroidLocationManager.requestLocationUpdates(
                                p,
                                1,
                                1,
                                mAndroidLocationListener
                        );
                    }
                }
                // Only game-initiated requests arm the 5000 ms timeout. When it fires, the worker
                // answers with the last known fix, and innerReturn ignores it if a fix already
                // consumed the pending methodId.
                if (needReq) {
                    // 定位超时后, 以已有的定位结果继续流程.
                    mWorkerHandler.sendEmptyMessageDelayed(CODE_CUT_REQ_UPDATE, 5000);
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        } else {
            // Only game-initiated requests ask for permission. The permission-result path passes
            // needReq false, so it neither asks again nor arms the timeout.
            if (needReq) {
                checkPermissions(
                        reqCode,
                        needPermissions
                );
            }
        }
    }

    /**
     * 停止定位更新.
     */
    private
    void
    stopLocation() {
        // Removes both listeners. innerReturn calls it after a cached return and sdkOnStop calls
        // it too; it does nothing before the listeners exist.
        if (null != mFusedLocationClient && null != mLocationListener && isGoogleAvailable) {
            mFusedLocationClient.removeLocationUpdates(mLocationListener);
        }
        if (null != mAndroidLocationManager && null != mAndroidLocationListener) {
            mAndroidLocationManager.removeUpdates(mAndroidLocationListener);
        }
    }

    /**
     * 真正退出时候调用.
     */
    private
    void
    destroyLocation() {
        UniSdkUtils.i(TAG, "destroyLocation");
    }

    @Override
    public
    void
    exit() {
        // destroyLocation only logs, so exit then defers entirely to SdkBase.
        destroyLocation();
        super.exit();
    }

    /**
     * Adds a sub-version suffix, giving "1.3(1)".
     */
    @Override
    protected
    String
    getUniSDKVersion() {
        /*
         * 增加子版本号.
         */
        return getSDKVersion() + "(1)";
    }

    @Override
    public
    String
    getSDKVersion() {
        return SDK_VER;
    }

    @Override
    public
    String
    getChannel() {
        return CHANNEL;
    }

    /**
     * This channel has no account, so the uid is empty and the session is a fixed marker.
     */
    @Override
    public
    String
    getLoginUid() {
        return "";
    }

    @Override
    public
    String
    getLoginSession() {
        return "not_login";
    }

    /**
     * Account, payment and UI hooks are empty because this channel only supplies location.
     */
    @Override
    public
    void
    login() {
    }

    @Override
    public
    void
    upLoadUserInfo() {
    }

    @Override
    public
    void
    logout() {
    }

    @Override
    public
    void
    checkOrder(OrderInfo order) {
    }

    @Override
    public
    void
    openManager() {
    }

    @Override
    public
    void
    setFloatBtnVisible(boolean visible) {
    }

    @Override
    public
    void
    sdkOnStop() {
        // The background flag is set before stopping updates, so any worker message still queued
        // is dropped.
        UniSdkUtils.i(TAG, "onStop, all lbs function call will stop");
        mInBackground = true;
        stopLocation();
    }

    @Override
    public
    void
    sdkOnResume() {
        // Only clears the flag; updates start again on the next extendFunc request.
        mInBackground = false;
    }

    @Override
    public
    void
    sdkOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only this class's request code is handled, and only grantResults[0] decides.
        // startLocReqUpdateInner then checks both permissions again itself.
        UniSdkUtils.i(TAG, "sdkOnRequestPermissionsResult");
        if (CODE_REQ_PERMISSION == requestCode) {
            if (null != grantResults && 0 < grantResults.length
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startLocReqUpdateInner(false, 0);
            } else {
                doWhenNoPermissionReturn(permissions);
            }
        }
    }

    private
    void
    doWhenNoPermissionReturn(String[] permissions) {
        // 权限失败时候, 需要通知到游戏层.
        innerReturn(null, false);
        LbsPermissionUtil.showFailureHint(
                (Activity) myCtx,
                mMainHandler,
                getChannel(),
                permissions
        );
    }

    @Override
    public
    void
    sdkOnActivityResult(int requestCode, int resultCode, Intent data) {
        UniSdkUtils.i(TAG, "sdkOnActivityResult");
        // Only the settings-resolution result matters. OK resumes with the stored arguments.
        // Cancel answers a game-initiated request at once from the last known fix, and other
        // result codes are ignored.
        switch (requestCode) {
            case CODE_REQUEST_CHECK_SETTINGS:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        UniSdkUtils.i(TAG, "User agreed to make required location settings changes.");
                        startLocReqUpdateInner(mCurrentNeedReq, mCurrentReqCode);
                        break;
                    case Activity.RESULT_CANCELED:
                        UniSdkUtils.i(TAG, "User chose not to make required location settings changes.");
                        if (mCurrentNeedReq) {
                            doAfterLocationReturn();
                        }
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * 将以Key-Value模式添加到请求中.
     */
    private
    void
    readOtherParams(JSONObject params) {
        // Clears first so keys from an earlier request do not carry over. Every key is stored,
        // including methodId and the query fields.
        mOtherParams.clear();
        for (Iterator<?> iter = params.keys(); iter.hasNext(); ) {
            String key = String.valueOf(iter.next());
            Object value = params.opt(key);
            mOtherParams.put(key, value);
        }
    }

    @Override
    public
    void
    extendFunc(String jsonValues) {
        /*
         * 由于网络请求、地址转换，放到子线程操作.
         * 以HandlerMessage驱动函数进行.
         */
        UniSdkUtils.i(TAG, "extendFunc: " + jsonValues);
        // Calls made before init are dropped. Otherwise the raw JSON goes to the worker thread
        // unparsed, because parsing, geocoding and network work must not run on the caller's
        // thread.
        if (null != mWorkerHandler) {
            Message msg = Message.obtain(
                    mWorkerHandler,
                    CODE_EXTEND_FUNC,
                    jsonValues
            );
            mWorkerHandler.sendMessage(msg);
        } else {
            UniSdkUtils.w(TAG, "not init yet");
        }
    }

    private
    void
    workerExtendFunc(String jsonValues) {
        // Checks run in order: a missing methodId is dropped, and without tag "lbs" only built-in
        // ids pass. For example, {"methodId":"custom"} is rejected, while adding "tag":"LBS" lets
        // it proceed as a custom server method.
        try {
            JSONObject json = new JSONObject(jsonValues);
            String methodId = json.optString("methodId");
            String scope = json.optString("tag");
            if (TextUtils.isEmpty(methodId)) {
                UniSdkUtils.i(TAG, "invalid methodId");
                return;
            } else {
                if (TextUtils.isEmpty(scope) || !TAG_LBS.equalsIgnoreCase(scope)) {
                    if (!sMethodSet.contains(methodId)) {
                        UniSdkUtils.i(TAG, "invalid method tag");
                        return;
                    }
                }

                if (METHOD_HAS_PERMISSION.equalsIgnoreCase(methodId)) {
                    returnPermissionEnable(json);
                    return;
                }
            }

            // APP 不处于前台，不要返回 lbs 信息给游戏
            if (mInBackground) {
                UniSdkUtils.w(TAG, "app not in foreground, lbs function will not work");
                return;
            }

            // optInt returns 0 for absent keys, so a missing distance, period, limit or cursor is
            // left out of the server query.
            mDistance = json.optInt("distance");
            mPeriod = json.optInt("period");
            mLimit = json.optInt("limit");
            mCursor = json.optInt("cursor");
            mServerId = json.optString("serverid", "0");
            mCachedGameId = json.optString("gameid", null);
            mModeSelected = json.optInt("googleAccuracyMode", MODE_BALANCE);
            mIgnoreReqSettingsDialog = json.optBoolean("googleIgnoreSettings");

            // For example, googleAccuracyMode 7 or -1 becomes MODE_BALANCE, which keeps the array
            // lookups in range.
            if (mModeSelected < MODE_HIGH || mModeSelected > MODE_LOW) {
                mModeSelected = MODE_BALANCE;
            }

            readOtherParams(json);

            /*
             * 是否需要使用缓存的数据.
             */
            if (0 == mCursor || null == mPreNearbyLocation
                    || !METHOD_GET_NEARBY.equalsIgnoreCase(mCachedMethodId)) {
                // Reached for a first page, when no earlier nearby fix exists, or when the pending
                // method is not getNearby. The methodId is parked for innerReturn and a full
                // location request starts.
                mCachedMethodId = methodId;
                /*
                 * 获取更新地理位置信息.
                 */
                startLocReqUpdate(true, CODE_REQ_PERMISSION);
            } else {
                // Otherwise the worker reuses mPreNearbyLocation without a new fix or permission
                // check.
                UniSdkUtils.i(TAG, "directly GET_NEARBY");
                Message msg = Message.obtain();
                msg.what = CODE_DIRECT_GET_NEARBY;
                msg.obj = methodId;
                mWorkerHandler.sendMessage(msg);
            }
        } catch (JSONException e) {
            UniSdkUtils.w(TAG, "" + e.getMessage());
        }
    }

    /**
     * 检查权限.
     *
     * @param permissions {@link String} 要申请的权限列表.
     * @return {@code true}可授予, {@code false} 不可授予.
     */
    private
    boolean
    verifyPermissions(String[] permissions) {
        // Returns false as soon as any permission is ungranted or needs a rationale; myCtx must be
        // an Activity for the rationale check.
        UniSdkUtils.i(TAG, "verifyPermissions: " + Arrays.toString(permissions));
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(myCtx, p)
                    != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.shouldShowRequestPermissionRationale((Activity) myCtx, p)) {
                return false;
            }
        }
        return true;
    }

    private
    List<String>
    findDeniedPermissions(String[] permissions) {
        UniSdkUtils.i(TAG, "findDeniedPermissions");
        // Uses the same test as verifyPermissions, so the list is empty exactly when
        // verifyPermissions would return true.
        List<String> needRequests = new ArrayList<>();
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(myCtx, p)
                    != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.shouldShowRequestPermissionRationale((Activity) myCtx, p)) {
                needRequests.add(p);
            }
        }
        return needRequests;
    }

    /**
     * 申请权限.
     *
     * @param reqCode            {@link Integer} 请求的ID.
     * @param needRequestPermits {@link String} 要申请的权限列表.
     */
    private
    void
    checkPermissions(final int reqCode, final String... needRequestPermits) {
        UniSdkUtils.i(TAG, "checkPermissions");

        // On blacklisted pre-M devices the request is answered from the last known fix without
        // asking. Otherwise only the missing subset is requested: a grant comes back through
        // sdkOnRequestPermissionsResult, and onDeny answers the game. An empty list does nothing.
        List<String> needRequests = findDeniedPermissions(needRequestPermits);
        UniSdkUtils.i(TAG, "checkPermissions: " + needRequests);
        if (mInBlackList && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // 特殊机型请求定位权限会崩溃, 补充的容错判断逻辑.
            doAfterLocationReturn();
        } else if (0 < needRequests.size()) {
            final String[] toDoPermissions = needRequests.toArray(new String[0]);
            LbsPermissionUtil.toReqPermission(
                    (Activity) myCtx,
                    mMainHandler,
                    reqCode,
                    toDoPermissions,
                    new LbsPermissionUtil.OnDenyCallback() {
                        @Override
                        public
                        void
                        onDeny() {
                            doWhenNoPermissionReturn(toDoPermissions);
                        }
                    }
            );
        }
    }

    /**
     * 如果定位已经缓存, 直接进行后续的操作.
     *
     * @param methodId 方法ID.
     */
    private
    void
    doItDirectly(Location targetLocation, String methodId) {
        // Each handler below checks methodId itself. For example, "getReqInfo" is acted on by
        // getNearbyReqInfo alone.
        UniSdkUtils.i(TAG, "doItDirectly: " + targetLocation + ", " + methodId);
        returnLocation(targetLocation, methodId);
        getNearby(targetLocation, methodId);
        getNearbyReqInfo(targetLocation, methodId);
        performOtherExtendMethod(targetLocation, methodId);
    }

    private
    void
    doAfterLocationReturn() {
        // The default path stops location updates once the first answer is produced.
        doAfterLocationReturn(true);
    }

    /**
     * google定位已经完成.
     *
     * @param needCache {@link Boolean#booleanValue()} 是否停止定位更新
     */
    private
    void
    doAfterLocationReturn(final boolean needCache) {
        // With Play services, asks the fused client for its last location asynchronously and
        // passes it on, or null if the task fails or has no result. Without Play services,
        // innerReturn gets null and uses platform last-known fixes.
        try {
            if (isGoogleAvailable) {
                mFusedLocationClient.getLastLocation()
                        .addOnCompleteListener(new OnCompleteListener<Location>() {
                            @Override
                            public
                            void
                            onComplete(@NonNull Task<Location> task) {
                                UniSdkUtils.i(TAG, "onComplete: " + task);
                                if (task.isSuccessful() && null != task.getResult()) {
                                    Location recentLocation = task.getResult();
                                    UniSdkUtils.i(TAG, "onComplete: " + recentLocation);
                                    innerReturn(recentLocation, needCache);
                                } else {
                                    UniSdkUtils.e(TAG,
                                            "No location detected. Make sure " +
                                                    "location is enabled on the device.");
                                    innerReturn(null, needCache);
                                }
                            }
                        });
            } else {
                innerReturn(null, needCache);
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    private
    void
    innerReturn(Location location, boolean needCache) {
        if (needCache) {
            /*
             * 在定位策略为最高时，本方法将多次回调，为保证实际效果仅针对首次调用进行请求处理.
             */
            stopLocation();
        }

        // The unlocked check skips the lock when nothing is pending. The second check under the
        // class lock lets only one of several racing callbacks post CODE_DO_IT before the methodId
        // is cleared.
        if (!TextUtils.isEmpty(mCachedMethodId)) {
            /*
             * 通过methodId是否为非空确定是method提交任务.
             */
            synchronized (SdkGoogleLocationX.class) {
                if (!TextUtils.isEmpty(mCachedMethodId)) {
                    UniSdkUtils.i(TAG, "this is method task");
                    mDoItLocation = location;
                    if (null == mDoItLocation) {
                        try {
                            // 获取所有有效定位
                            final List<String> providers = mAndroidLocationManager.getProviders(false);
                            if (!providers.isEmpty()) {
                                for (String p : providers) {
                                    Location tmp = mAndroidLocationManager.getLastKnownLocation(p);
                                    if (checkValid(tmp)
                                            && (null == mDoItLocation
                                            || mDoItLocation.getTime() < tmp.getTime())) {
                                        mDoItLocation = tmp;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // ignore
                        }
                    }

                    // The methodId travels inside the message because the field is reset right
                    // after posting.
                    final Message msg = Message.obtain(mWorkerHandler, CODE_DO_IT, mCachedMethodId);
                    msg.sendToTarget();
                    mCachedMethodId = "";
                }
            }
        }
    }

    /**
     * 附加WiFi列表.
     *
     * @param params {@link JSONObject} 要提交的请求参数.
     * @param single {@code true} 发单次扫描结果，{@code false}仅仅从已有列表中重新构造一个列表
     */
    private
    void
    appendWifiList(JSONObject params, boolean single) {
        // Both branches write under "wifi"; a failed put is only logged and leaves the key absent.
        try {
            if (single) {
                params.put("wifi", WifiListUtil.acquireSingleWifiList(myCtx));
            } else {
                params.put("wifi", WifiListUtil.getArray());
            }
        } catch (JSONException e) {
            UniSdkUtils.w(TAG, "" + e.getMessage());
        }
        UniSdkUtils.i(TAG, "after appendWifiList: " + params);
    }

    /**
     * 插入设备信息/游戏信息.
     *
     * @param params 要提交的请求参数.
     */
    private
    void
    appendOtherInfo(JSONObject params) {
        // Adds a "user" object from SdkMgr properties and a fixed android platform marker. The
        // model string is joined with '#', so manufacturer A, brand B and model C give "A#B#C".
        try {
            JSONObject user = new JSONObject();
            user.put("username", SdkMgr.getInst().getPropStr("FULL_UIN"));
            user.put("udid", SdkMgr.getInst().getUdid());
            user.put("uid", SdkMgr.getInst().getPropStr("UIN"));
            user.put("roleid", SdkMgr.getInst().getPropStr("USERINFO_UID"));
            user.put("rolename", SdkMgr.getInst().getPropStr("USERINFO_NAME"));
            user.put("rolelevel", SdkMgr.getInst().getPropStr("USERINFO_GRADE"));
            params.put("user", user);
            JSONObject system = new JSONObject();
            system.put("platform", "android");
            params.put("system", system);
            params.put("model", Build.MANUFACTURER + '#' + Build.BRAND + '#' + Build.MODEL);
        } catch (JSONException e) {
            UniSdkUtils.w(TAG, "" + e.getMessage());
        }
        UniSdkUtils.i(TAG, "after appendOtherInfo: " + params);
    }

    /**
     * 为返回结果进行请求附件.
     *
     * @param params   {@link JSONObject} 要提交的请求参数.
     * @param methodId {@link String} 要请求的方法名称.
     */
    private
    void
    appendReqUrl(JSONObject params, String methodId) {
        // Builds the neighbor URL from base + "/v1/neighbor", the non-zero query fields, the
        // android lat/log if present, and gameid, with "?" before the first parameter and "&"
        // after. For example, cursor 2 at 30.5,120.1 gives
        // "/v1/neighbor?cursor=2&lat=30.5&log=120.1&gameid=..." after the base. getReqInfo changes
        // the path segment before the URL is stored.
        try {
            // 初始化
            StringBuilder sb = new StringBuilder(128);
            sb.append(getReqUrl()).append("/").append("neighbor")
                    .append(getNearbyQueryParam());

            // 应用上定位信息
            JSONObject location = params.optJSONObject("location");
            String qLocTag = getLocTag(location);
            if (!TextUtils.isEmpty(qLocTag)) {
                JSONObject targetLoc = location.optJSONObject(qLocTag);
                sb.append(sb.indexOf("?") < 0 ? "?" : "&").append("lat=").append(targetLoc.optDouble("lat"))
                        .append("&log=").append(targetLoc.optDouble("log"));
            }

            sb.append(sb.indexOf("?") < 0 ? "?" : "&").append("gameid=").append(getMyInnerGameId(mCachedGameId));

            String reqUrl;
            if (METHOD_GET_REQ.equalsIgnoreCase(methodId)) {
                reqUrl = sb.toString().replace("/neighbor", "/xxxxxx");
            } else {
                reqUrl = sb.toString();
            }
            params.put("reqUrl", reqUrl);
        } catch (Exception e) {
            UniSdkUtils.w(TAG, "" + e.getMessage());
        }
        UniSdkUtils.i(TAG, "after appendReqUrl: " + params);
    }

    /**
     * 抽取基本的定位信息建立JSON对象.
     *
     * @param loc  {@link Location} 定位对象.
     * @param flat 是否平铺展开数值列表
     * @return {@link JSONObject} 包含定位信息的JSON对象
     */
    private
    JSONObject
    acquireBaseLocationObject(Location loc, boolean flat) {
        UniSdkUtils.i(TAG, "acquireBaseLocationObject");
        JSONObject paramsObject = new JSONObject();
        JSONObject locationsObject = new JSONObject();

        // A null or invalid fix gives an empty object with no "location" key, which callers use to
        // detect failure. A valid fix nests its fields under location.android, and flat also
        // copies lat, log, addr and accuracy onto location itself, resolving the address a second
        // time.
        boolean hasLocation = false;
        if (checkValid(loc)) {
            hasLocation = true;
            try {
                JSONObject location = new JSONObject();
                location.put("lat", loc.getLatitude());
                location.put("log", loc.getLongitude());
                location.put("addr", AddressUtil.getAddress(
                        myCtx,
                        loc.getLatitude(),
                        loc.getLongitude()
                ));
                location.put("accuracy", loc.getAccuracy());
                location.put("provider", loc.getProvider());
                locationsObject.put("android", location);
                if (flat) {
                    locationsObject.put("lat", loc.getLatitude());
                    locationsObject.put("log", loc.getLongitude());
                    locationsObject.put("addr", AddressUtil.getAddress(
                            myCtx,
                            loc.getLatitude(),
                            loc.getLongitude()
                    ));
                    locationsObject.put("accuracy", loc.getAccuracy());
                }
            } catch (Exception e) {
                UniSdkUtils.w(TAG, "" + e.getMessage());
            }
        }

        if (hasLocation) {
            try {
                paramsObject.put("location", locationsObject);
            } catch (Exception e) {
                UniSdkUtils.w(TAG, "" + e.getMessage());
            }
        }

        UniSdkUtils.i(TAG, "base loc: " + paramsObject);
        return paramsObject;
    }

    /**
     * 向游戏提交定位信息.
     */
    private
    void
    returnLocation(Location recentLocation, String methodId) {
        // Only getLocation replies straight to the game. Without a valid fix, the reply carries
        // only methodId.
        if (METHOD_GET_LOCATION.equalsIgnoreCase(methodId)) {
            UniSdkUtils.i(TAG, "returnLocation: " + recentLocation);
            JSONObject params = acquireBaseLocationObject(recentLocation, true);

            try {
                params.put("methodId", METHOD_GET_LOCATION);
            } catch (JSONException e) {
                UniSdkUtils.w(TAG, "" + e.getMessage());
            }
            UniSdkUtils.i(TAG, "extendFuncCall: " + params);
            extendFuncCall(params.toString());
        }
    }

    private
    String
    getNearbyQueryParam() {
        // Entries are name/value pairs. Values equal to "0" are dropped and the rest are joined
        // with "&" behind a leading "?". For example, distance 500 and limit 20 with everything
        // else zero give "?distance=500&limit=20", and all zeros give "".
        String[] params = {
                "distance", mDistance + "",
                "period", mPeriod + "",
                "limit", mLimit + "",
                "cursor", mCursor + "",
                "serverid", mServerId + ""
        };
        StringBuilder param = new StringBuilder(128);
        for (int i = 0; i < params.length; i += 2) {
            if (!"0".equals(params[i + 1])) {
                if (0 < param.length()) {
                    param.append("&");
                }

                param.append(params[i]).append("=").append(params[i + 1]);
            }
        }

        String paramString = param.toString();
        if (0 < param.length()) {
            paramString = '?' + paramString;
        }
        return paramString;
    }

    private
    void
    getNearby(Location recentLocation, String methodId) {
        // Later pages, where cursor is non-zero, reuse the previous page's fix so all pages are
        // anchored to one position.
        if (METHOD_GET_NEARBY.equalsIgnoreCase(methodId)) {
            // 当第一页数据请求时候，以新的location请求
            // 否则使用上次的location继续请求
            if (0 != mCursor && null != mPreNearbyLocation) {
                recentLocation = mPreNearbyLocation;
            }
            UniSdkUtils.i(TAG, "getNearby: " + recentLocation);

            // The body is forwarded even without a valid fix. ConnectServTask then skips the
            // server call and replies with only methodId.
            JSONObject params = acquireBaseLocationObject(recentLocation, false);
            appendWifiList(params, true);
            appendOtherInfo(params);

            /*
             * 完成请求提交.
             */
            mPreNearbyLocation = recentLocation;
            // The task starts on the main thread, where the URL is built from the query fields as
            // they stand at that moment.
            Message msg = Message.obtain(mMainHandler, CODE_GET_NEIGHBOUR, params);
            mMainHandler.sendMessage(msg);
        }
    }

    private
    void
    getNearbyReqInfo(Location recentLocation, String methodId) {
        // Contacts no server: the prepared body and reqUrl go back to the game through
        // extendFuncCall, and the fix is remembered only when it was valid.
        if (METHOD_GET_NEARBY_REQ.equalsIgnoreCase(methodId)
                || METHOD_GET_REQ.equalsIgnoreCase(methodId)) {
            // 当第一页数据请求时候，以新的location请求。
            // 否则使用上次的location继续请求
            if (0 != mCursor && null != mPreNearbyLocation) {
                recentLocation = mPreNearbyLocation;
            }

            UniSdkUtils.i(TAG, "getReqInfo: " + recentLocation);
            JSONObject params = acquireBaseLocationObject(recentLocation, false);
            if (params.has("location")) {
                /*
                 * WiFi扫描记录只有在正常返回Location对象时候才有效，否则不添加.
                 */
                appendWifiList(params, true);
                // User info and reqUrl are also added only with a valid fix, so a failed lookup
                // returns just methodId.
                appendOtherInfo(params);
                appendReqUrl(params, methodId);
                mPreNearbyLocation = recentLocation;
            }

            try {
                params.put("methodId", methodId);
            } catch (JSONException e) {
                UniSdkUtils.w(TAG, "" + e.getMessage());
            }
            UniSdkUtils.i(TAG, "extendFuncCall: " + params);
            extendFuncCall(params.toString());
        }
    }

    private
    void
    performOtherExtendMethod(Location recentLocation, String methodId) {
        // 自定义方法处理.
        if (!TextUtils.isEmpty(methodId) && !sMethodSet.contains(methodId)) {
            // Any non-built-in id becomes a server path: the main Handler posts the body to base +
            // "/v1/" + methodId, so "checkin" goes to "/v1/checkin". The reqUrl added here still
            // uses the neighbor path.
            UniSdkUtils.i(TAG, "performOtherExtendMethod: " + recentLocation);
            JSONObject params = acquireBaseLocationObject(recentLocation, false);
            appendWifiList(params, true);
            appendOtherInfo(params);
            appendReqUrl(params, methodId);

            try {
                params.put("methodId", methodId);
            } catch (JSONException e) {
                UniSdkUtils.w(TAG, "" + e.getMessage());
            }

            Message msg = Message.obtain(mMainHandler, CODE_PERFORM_OTHER_METHOD, params);
            mMainHandler.sendMessage(msg);
        }
    }

    private
    String
    getReqUrl() {
        // The global SdkMgr setting wins, then this channel's property, then URL_TEST. One
        // trailing slash is removed before "/v1" is appended, so a base ending in "/" gives
        // "<base>/v1".
        String url = SdkMgr.getInst().getPropStr(
                "UNISDK_LBS_URL",
                /*
                 * {@link SdkBase}支持该参数.
                 */
                getPropStr("UNISDK_LBS_URL", URL_TEST)
        );

        /*
         * 若配置url后面包含"/"符号，去除该符号.
         */
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }

        url += "/" + SERV_API_VERSION;
        return url;
    }

    /**
     * 处理本地化默认配置参数.
     *
     * @param jsonRet 游戏服发送回来的json
     */
    @Override
    protected
    void
    doSepcialConfigVal(JSONObject jsonRet) {
        // Lets server-sent config override UNISDK_LBS_URL, which getReqUrl reads again on every
        // call.
        doConfigVal(jsonRet, "UNISDK_LBS_URL");
    }

    private static
    boolean
    checkValid(Location loc) {
        // Rejects null, zero accuracy, accuracy above 5000 m, and a latitude or longitude of
        // exactly 0.0. For example, accuracy 20 at latitude 0.0 fails.
        return null != loc && 0.0 != loc.getAccuracy()
                && MAX_VALID_ACCURACY >= loc.getAccuracy()
                && 0.0 != loc.getLatitude() && 0.0 != loc.getLongitude();
    }

    private static
    boolean
    isBlackListDeivces() {
        // Joins device, manufacturer, brand, board and model with '#' and upper-cases the result.
        // A blacklist entry found as a substring of any one field marks the device.
        String signKey = (
                        Build.DEVICE + '#'
                        + Build.MANUFACTURER + '#'
                        + Build.BRAND + '#'
                        + Build.BOARD + '#'
                        + Build.MODEL
        ).toUpperCase();
        for (String bKey : DEVICE_BLACK_LIST) {
            if (signKey.contains(bKey)) {
                return true;
            }
        }

        return false;
    }

    /**
     * 获取gameId：优先使用已缓存的值，否则从配置中读取.
     *
     * @param cachedGameId 已经Cache的GameId
     * @return 游戏的ID
     */
    private static
    String
    getMyInnerGameId(String cachedGameId) {
        // Tries the gameid from the request first, then YY_GAMEID, then JF_GAMEID; the result can
        // still be empty.
        if (!TextUtils.isEmpty(cachedGameId)) {
            return cachedGameId;
        } else {
            String targetId = SdkMgr.getInst().getPropStr("YY_GAMEID");
            if (TextUtils.isEmpty(targetId)) {
                targetId = SdkMgr.getInst().getPropStr("JF_GAMEID");
            }
            return targetId;
        }
    }

    // 获取对象key
    private static
    String
    getLocTag(JSONObject json) {
        // Returns "android" only when that nested object exists; callers treat null as having no
        // usable coordinates.
        if (null == json) {
            return null;
        } else if (json.has("android")) {
            return "android";
        } else {
            return null;
        }
    }

    private
    LocationSettingsRequest
    getLocationSettingsRequest() {
        // Before any request this is MODE_BALANCE; afterwards workerExtendFunc has clamped it to
        // 0..2.
        return mLocationSettingsRequests[mModeSelected];
    }

    private
    LocationRequest
    getLocationRequest() {
        return mLocationRequests[mModeSelected];
    }

    /**
     * 主要用于向游戏层返回是否有定位权限.
     */
    private
    void
    returnPermissionEnable(JSONObject json) {
        try {
            // Answers on the JSON the game sent, adding "result" as a boolean and
            // "isLBSAuthorization" as 1 or 0.
            boolean result = verifyPermissions(needPermissions);
            int isLBSAuthorization = 0;
            if (result) {
                isLBSAuthorization = 1;
            }
            json.putOpt("result", result);
            json.putOpt("isLBSAuthorization", isLBSAuthorization); // 1,可以定位;0,不能定位;
            extendFuncCall(json.toString());
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Runs on the shared worker thread: it parses requests, handles the 5000 ms timeout and
     * dispatches fixes to doItDirectly. The weak reference lets the SDK instance be collected
     * while messages wait in the queue.
     */
    private static
    class
    WorkerHandler
    extends android.os.Handler {
        private final WeakReference<SdkGoogleLocationX> mRef;

        WorkerHandler(Looper looper, SdkGoogleLocationX ins) {
            super(looper);
            mRef = new WeakReference<>(ins);
        }

        @Override
        public
        void
        handleMessage(Message msg) {
            SdkGoogleLocationX ins = mRef.get();
            if (null == ins) {
                UniSdkUtils.e(TAG, "null inst");
                return;
            }

            // This also drops messages queued before sdkOnStop, such as a pending timeout or
            // CODE_DO_IT.
            if (ins.mInBackground) {
                UniSdkUtils.w(TAG, "app not in foreground, lbs function will not work");
                return;
            }

            switch (msg.what) {
                case CODE_EXTEND_FUNC:
                    /*
                     * 工作在子线程处理.
                     */
                    ins.workerExtendFunc((String) msg.obj);
                    break;
                case CODE_DIRECT_GET_NEARBY:
                    // Reads mPreNearbyLocation when the message is handled, not when it was
                    // posted.
                    ins.doItDirectly(ins.mPreNearbyLocation, (String) msg.obj);
                    break;
                case CODE_CUT_REQ_UPDATE:
                    ins.doAfterLocationReturn(true);
                    break;
                case CODE_DO_IT:
                    ins.doItDirectly(ins.mDoItLocation, (String) msg.obj);
                    break;
            }
        }
    }

    /**
     * Runs on the main looper and only launches ConnectServTask. getNearby goes to the neighbor
     * endpoint with the current query string, and custom methods go to a path named after the
     * methodId. There is no background check here.
     */
    private static
    class
    MainHandler
    extends android.os.Handler {
        private final WeakReference<SdkGoogleLocationX> mRef;

        MainHandler(Looper looper, SdkGoogleLocationX ins) {
            super(looper);
            mRef = new WeakReference<>(ins);
        }

        @Override
        public
        void
        handleMessage(Message msg) {
            SdkGoogleLocationX ins = mRef.get();
            if (null == ins) {
                UniSdkUtils.e(TAG, "null inst");
                return;
            }

            switch (msg.what) {
                case CODE_GET_NEIGHBOUR:
                    String url = ins.getReqUrl() + "/neighbor"
                            + ins.getNearbyQueryParam();
                    new ConnectServTask(ins, url, METHOD_GET_NEARBY)
                            .execute((JSONObject) msg.obj);
                    break;
                case CODE_PERFORM_OTHER_METHOD:
                    JSONObject json = (JSONObject) msg.obj;
                    String methodId = json.optString("methodId");
                    url = ins.getReqUrl() + "/" + methodId;
                    new ConnectServTask(ins, url, methodId).execute(json);
                    break;
            }
        }
    }

    /**
     * Sends one request body to the location server off the main thread and passes the reply,
     * tagged with methodId, to the game through extendFuncCall.
     */
    private static
    class
    ConnectServTask
    extends AsyncTask<JSONObject, Integer, JSONObject> {
        private String mUrl;
        private final String mMethodId;
        private final String mToken;
        private final WeakReference<SdkGoogleLocationX> mRef;

        ConnectServTask(SdkGoogleLocationX ins, String url, String methodId) {
            UniSdkUtils.i(TAG, "ConnectServTask init");
            mRef = new WeakReference<>(ins);

            mUrl = url;
            // gameid is always appended, so mUrl then contains "?" and doInBackground can add
            // lat/log with "&".
            String joiner = "?";
            if (url.contains(joiner)) {
                joiner = "&";
            }
            mUrl += joiner + "gameid=" + getMyInnerGameId(ins.mCachedGameId);
            // The token is read once when the task is created. getNearby refuses to run without
            // it; other methods send whatever value is set.
            mToken = SdkMgr.getInst().getPropStr("X-LBS-TOKEN");
            mMethodId = methodId;
        }

        private static
        void
        calculateDistances(JSONObject params, JSONObject results) throws Exception {
            // Adds "distance", in metres from Location.distanceTo, to each entry in the server
            // reply, measured from the request's android fix to the entry's location lat/log.
            // Without a source fix, nothing changes.
            if (null != results && results.has("results")) {
                JSONObject location = params.optJSONObject("location");
                String locTag = getLocTag(location);
                Location fromLoc;
                if (TextUtils.isEmpty(locTag)) {
                    UniSdkUtils.w(TAG, "not found src location tag");
                    return;
                } else {
                    JSONObject oloc = location.optJSONObject(locTag);
                    fromLoc = new Location(locTag);
                    fromLoc.setLatitude(oloc.optDouble("lat"));
                    fromLoc.setLongitude(oloc.optDouble("log"));
                }

                JSONArray list = results.optJSONArray("results");
                for (int i = 0; i != list.length(); ++i) {
                    JSONObject obj = list.optJSONObject(i);
                    JSONObject loc = obj.optJSONObject("location");
                    Location toLoc;
                    toLoc = new Location("server");
                    toLoc.setLatitude(loc.optDouble("lat"));
                    toLoc.setLongitude(loc.optDouble("log"));
                    obj.put("distance", fromLoc.distanceTo(toLoc));
                }
            } else {
                UniSdkUtils.w(TAG, "no calculate dist");
            }
        }

        private
        void
        appendOtherParams(JSONObject params) throws JSONException {
            // Only keys missing from the body are added, so values built by the SDK win over game
            // keys with the same name. Clearing the shared map means the extras serve a single
            // server call.
            SdkGoogleLocationX ins = mRef.get();
            if (null != ins) {
                Iterator<Map.Entry<String, Object>> iter = ins.mOtherParams.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, Object> mapEntry = iter.next();
                    if (!params.has(mapEntry.getKey())) {
                        params.put(mapEntry.getKey(), mapEntry.getValue());
                    }
                }
                ins.mOtherParams.clear();
            }
        }

        @Override
        protected
        JSONObject
        doInBackground(JSONObject... params) {
            UniSdkUtils.i(TAG, "ConnectServTask doInBackground");
            JSONObject jsonRet = new JSONObject();
            // An empty object is returned when there is no body, when getNearby has no token, when
            // the body has no location, when the instance is gone, or when the network is down.
            // Each of these still reaches onPostExecute and the game.
            if (null == params || 0 == params.length) {
                UniSdkUtils.e(TAG, "no valid json object passed.");
            } else if (TextUtils.isEmpty(mToken)
                    && METHOD_GET_NEARBY.equalsIgnoreCase(mMethodId)) {
                UniSdkUtils.e(TAG, "no valid X_LBS_TOKEN.");
            } else {
                JSONObject toSend = params[0];
                SdkGoogleLocationX ins = mRef.get();
                if (toSend.has("location") && null != ins
                        && UniSdkUtils.isNetworkAvailable(ins.myCtx)) {
                    // 检查网络状态
                    try {
                        /*
                         * 在此处追加用户附加参数，向子服务器传递参数.
                         */
                        appendOtherParams(toSend);
                        JSONObject location = toSend.optJSONObject("location");
                        String qLocTag = getLocTag(location);
                        String reqUrl;
                        if (TextUtils.isEmpty(qLocTag)) {
                            reqUrl = mUrl;
                        } else {
                            JSONObject targetLoc = location.optJSONObject(qLocTag);
                            reqUrl = mUrl + "&lat=" + targetLoc.optDouble("lat")
                                    + "&log=" + targetLoc.optDouble("log");
                        }

                        // A failed request or an unparsable reply leaves jsonRet empty; a failure
                        // inside calculateDistances keeps the parsed reply as it stands.
                        jsonRet = new JSONObject(HttpReqUtil.doHttpReq(
                                reqUrl,
                                mToken,
                                toSend.toString()
                        ));

                        calculateDistances(toSend, jsonRet);
                    } catch (Exception e) {
                        UniSdkUtils.w(TAG, "" + e.getMessage());
                    }
                }
            }

            return jsonRet;
        }

        @Override
        protected
        void
        onPostExecute(JSONObject jsonRet) {
            UniSdkUtils.i(TAG, "post, config=" + jsonRet);
            // The reply is tagged with methodId so the game can match it, and it is dropped only
            // if the SDK instance has been collected.
            if (!TextUtils.isEmpty(mMethodId)) {
                try {
                    jsonRet.put("methodId", mMethodId);
                } catch (JSONException e) {
                    UniSdkUtils.w(TAG, "" + e.getMessage());
                }

                SdkGoogleLocationX ins = mRef.get();
                if (null != ins) {
                    ins.extendFuncCall(jsonRet.toString());
                }
            }
        }
    }
}
