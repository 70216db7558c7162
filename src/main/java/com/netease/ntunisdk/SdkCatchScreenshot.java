/*
 * Detects system screenshots taken while the app is in the foreground and reports each
 * screenshot's file path to the game as JSON through extendFuncCall. The game drives it through
 * extendFunc. A register call installs a pre-permission MediaStore observer. Once read permission
 * is held, startAllObs adds the real watchers: a MediaStore content observer, a
 * screenshot-finished broadcast receiver and, below API 29, file observers on fixed folders. All
 * watchers end in mHandler on the main looper: what 1 carries a raw path that may get a watermark,
 * what 2 delivers the final path after a size check, and what -1 reports a query error. Lifecycle
 * callbacks flip the foreground and delayFinish flags and start or stop the watchers. A static set
 * of seen names keeps a screenshot from being reported twice.
 */
package com.netease.ntunisdk;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.catchscreen.RespUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class SdkCatchScreenshot extends SdkBase {

    private static final String TAG = "SdkCatchScreenshot";

    /**
     * The remainder keeps the code below 65536, the range that ActivityCompat.requestPermissions
     * accepts. sdkOnRequestPermissionsResult only acts on results that carry this same value.
     */
    private static final int REQ_CODE = Math.abs(TAG.hashCode()) % 65536;

    /**
     * shouldConsider lowercases the image path and searches it for these substrings. Any single
     * match marks the image as a screenshot candidate.
     */
    private static final String[] KEYWORDS = {"screenshot", "snapshot", "screenrecord", "imagecapture", "截屏", "截图"};

    /**
     * Stays false until read permission is confirmed. Every watcher callback returns early while
     * it is false, even if its observer is still registered.
     */
    private boolean enable;
    /**
     * Cleared by sdkOnStop, or by losing window focus on the focus-driven devices, so that
     * watchers ignore events while the app is in the background.
     */
    private boolean foreground = true;
    /**
     * Cleared on stop and set again delayIntervalMilSec after restart. Any media change that
     * arrives during that gap is ignored.
     */
    private boolean delayFinish = true;

    /**
     * Guards startAllObs and stopAllObs, so each registration happens once per start and each
     * unregistration once per stop.
     */
    private boolean mObsStarted = false;

    /**
     * Registered at register time, before permission is known, so that a screenshot taken without
     * permission can still trigger the enable path and later be replayed.
     */
    private ContentObserver preObserver;
    private ContentObserver observer;
    private BroadcastReceiver receiver;
    /**
     * Allocated in init only below API 29. startAllObs fills it with fresh observers each time it
     * starts.
     */
    private ScreenshotFileObserver[] screenshotFileObservers;

    /**
     * Main-looper handler that turns what codes 1, 2 and -1 into callbacks to the game. The tasks
     * post to it from worker threads.
     */
    private Handler mHandler;
    /**
     * Debounces MediaStore change notifications before ObserverTask queries the database.
     */
    private Handler mPipeHandler;

    private File waterMaskFile = null;
    /**
     * Corner for the watermark: 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right. Any other
     * value draws no watermark.
     */
    private int positionMode = 3;
    private int padding = 0;
    private boolean replaceOriginal = false;
    /**
     * Maximum output size in bytes, compared against File.length(). A value of 0 or less disables
     * the size check.
     */
    private int limitSize;

    private static final String SDK_VER = "2.0";
    /**
     * Set only by setDelayMilsec with a positive value. The default of 0 makes delayFinish return
     * on the next main-loop pass after restart.
     */
    private long delayIntervalMilSec = 0;

    private static final String METHOD_REGISTER = "registerSystemScreenshot";
    private static final String METHOD_CALLBACK = "systemScreenshot";
    private static final String METHOD_REQUEST_4_CHECK = "request4check";
    private static final String METHOD_UNREGISTER = "unregisterSystemScreenshot";
    private static final String METHOD_SETDELAY_MILSEC = "setDelayMilsec";
    private static final String METHOD_ON_CHANGE = "onChange";
    private static final String CHANNEL = "catch_screenshot";

    /**
     * Static and shared by every watcher. It holds MediaStore display names from the tasks and
     * folder-relative file names from ScreenshotFileObserver. Nothing in this class removes
     * entries, so each name is reported at most once per process.
     */
    private static HashSet<String> sSet = new HashSet<>();
    /**
     * Set by a register call. request4check answers with error code 3 until this flag is true.
     */
    private boolean registered;
    private boolean isSdkInit = false;

    private static final String[] OBSERVER_PATHS = new String[]{
        "/mnt/sdcard/Pictures/Screenshots",
        "/mnt/sdcard2/Pictures/Screenshots",
        "/mnt/sdcard/quicknote/snapshot",
    };

    /**
     * On HUAWEI devices whose model starts with one of these prefixes, window focus changes drive
     * the watchers instead of stop and restart.
     */
    private static final String[] REDICULOUS_MODELS = {"NEM", "CAM", "KIW", "RIO"};

    /**
     * Cache for getTargetSdkVersion. A value of 0 means not read yet, or the lookup failed.
     */
    private int mTargetSdkVersion = 0;

    private static boolean laterThanQ = false;

    /**
     * The register request object, kept so later permission outcomes can reply on it. enableResult
     * writes enable, respCode and respMsg into it in place each time.
     */
    private JSONObject cachedJsonObject;

    /**
     * URI of the last preObserver notification. It drops repeated notifications and is replayed by
     * handleLastUri once permission is granted.
     */
    private String lastUri = "";

    /**
     * Picks the permission pair before any other call. When both the target and the device are API
     * 33 or higher, READ_MEDIA_IMAGES is both requested and checked. Otherwise
     * WRITE_EXTERNAL_STORAGE is requested and READ_EXTERNAL_STORAGE is checked. The field
     * initializers have already run at this point, so getTargetSdkVersion caches its answer here.
     */
    public SdkCatchScreenshot(Context ctx) {
        super(ctx);
        setFeature("INNER_MODE_SECOND_CHANNEL", true);
        setFeature("INNER_MODE_NO_PAY", true);
        boolean needRequestMedia = getTargetSdkVersion(ctx) >= 33 && Build.VERSION.SDK_INT >= 33; // android 13
        toReqPermissions = new String[]{needRequestMedia ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.WRITE_EXTERNAL_STORAGE};
        toCheckPermission = needRequestMedia ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
    }

    /**
     * Returns true when the caller may report imagePath right away. It returns false after handing
     * an oversized image to CompressImage, and then the caller sends nothing itself. Example:
     * limitSize 204800 with a 300000-byte file and arg1 0 starts compression and returns false.
     * The same file with limitSize 0, or of 150000 bytes, returns true. Messages built in this
     * class leave arg1 at 0.
     */
    private boolean handleImageOutputSize(int bmpSourceType, String imagePath) {
        if (limitSize <= 0) {
            return true;
        }
        File imageFile = new File(imagePath);
        if (imageFile.length() <= limitSize) {
            return true;
        }
        // source type 101 is passed through without compression
        if (bmpSourceType == 101) {
            return true;
        }
        CompressImage comp = new CompressImage(limitSize, mHandler);
        comp.handle(imagePath);
        return false;
    }

    @Override
    public void init(OnFinishInitListener cb) {
        UniSdkUtils.d(TAG, "SdkCatchScreenshot init");
        // Static, so the tasks can read it without an instance. From API 29 on, paths come from
        // getAndroidQPath instead of the DATA column.
        laterThanQ = Build.VERSION.SDK_INT >= 29;
        mPipeHandler = new PipeHandler(this);

        // All callbacks to the game leave from this main-thread handler, whichever thread found
        // the screenshot.
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                UniSdkUtils.i(TAG, "handleMessage: " + msg);
                switch (msg.what) {
                case 1:
                    // With no watermark configured, the same message is relabelled as what 2 and
                    // handled again at once. The raw path then goes straight to the size check and
                    // callback.
                    if (null == waterMaskFile) {
                        msg.what = 2;
                        handleMessage(msg);
                    } else {
                        // The task decodes and draws off the main thread, then posts what 2 back
                        // to this handler with either the watermarked path or the original path.
                        WaterMaskTask task = new WaterMaskTask(SdkCatchScreenshot.this, this);
                        File screenshotFile = new File(String.valueOf(msg.obj));
                        try {
                            // THREAD_POOL_EXECUTOR lets tasks run in parallel instead of queuing
                            // behind other AsyncTasks on the serial executor.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                        screenshotFile, waterMaskFile, positionMode, padding, replaceOriginal);
                            } else {
                                task.execute(screenshotFile, waterMaskFile, positionMode, padding, replaceOriginal);
                            }
                        } catch (Exception e) {
                            UniSdkUtils.w(TAG, "" + e.getMessage());
                            // If the AsyncTask cannot be started, the same doInBackground runs on
                            // a plain new thread, so the screenshot is still handled.
                            new TaskOperator<>(task)
                                    .processInBackground(screenshotFile, waterMaskFile, positionMode, padding, replaceOriginal);
                        }
                    }
                    break;
                // The final success report. When handleImageOutputSize returns false, no callback
                // is sent from here.
                case 2:
                    String imgPath = (String) msg.obj;
                    if (handleImageOutputSize(msg.arg1, imgPath)) {
                        try {
                            JSONObject tmpObj = new JSONObject();
                            tmpObj.putOpt("channel", CHANNEL);
                            tmpObj.putOpt("methodId", METHOD_CALLBACK);
                            tmpObj.putOpt("file", msg.obj);
                            tmpObj.putOpt("respCode", 0);
                            tmpObj.putOpt("respMsg", RespUtil.parseCode(0));
                            extendFuncCall(tmpObj.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                // Query failures still carry respCode 0. The failure is signalled through
                // errorCode 1, and the throwable text is appended to the message.
                case -1:
                    try {
                        JSONObject tmpObj = new JSONObject();
                        tmpObj.putOpt("channel", CHANNEL);
                        tmpObj.putOpt("methodId", METHOD_CALLBACK);
                        tmpObj.putOpt("respCode", 0);
                        tmpObj.putOpt("respMsg", RespUtil.parseCode(0));
                        tmpObj.putOpt("errorCode", 1);
                        tmpObj.putOpt("errorMsg", RespUtil.parseErrorCode(1) + "; " + msg.obj);
                        extendFuncCall(tmpObj.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
                }
            }
        };

        // Joins the permissions with commas. The builder puts a comma before each entry, and
        // substring(1) drops the leading one, so {"a"} gives "a". The constructor always supplies
        // exactly one entry, so the builder is never empty here.
        StringBuilder permissionBuilder = new StringBuilder();
        for (String permission : toReqPermissions) {
            permissionBuilder.append(",");
            permissionBuilder.append(permission);
        }
        toReqPermissionsString = permissionBuilder.substring(1);

        // Active from register until unregister, whatever the permission state. With permission it
        // enables the real watchers; without it, it only tells the game that images changed.
        preObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                super.onChange(selfChange, uri);
                // The one-argument onChange form can reach here with no URI, and there is nothing
                // to remember in that case.
                if (uri == null) {
                    return;
                }
                // The same URI can be reported several times for a single image. Only the first
                // report is kept.
                if (lastUri.equals(uri.toString())) {
                    // ignore repeat uri
                    return;
                }
                UniSdkUtils.d(TAG, "init -> preObserver -> onChange " + uri.toString());
                lastUri = uri.toString();
                // ignore result when not on foreground / delayFinish, or already enabled.
                if (!foreground || !delayFinish || enable) {
                    return;
                }

                // Permission may have been granted outside the request flow, for example in system
                // settings. This check turns the watchers on and replays the URI just seen.
                if (ContextCompat.checkSelfPermission(myCtx, toCheckPermission)
                        == PackageManager.PERMISSION_GRANTED) {
                    enable = true;
                    startAllObs();
                    enableResult((JSONObject) cachedJsonObject);
                    handleLastUri();
                } else {
                    // Without permission the change is only announced to the game with methodId
                    // onChange. The URI stays in lastUri for a later replay.
                    try {
                        JSONObject jo = new JSONObject();
                        jo.put("channel", CHANNEL);
                        jo.put("methodId", METHOD_ON_CHANGE);
                        jo.put("respCode", 0);
                        jo.put("respMsg", RespUtil.parseCode(0));
                        extendFuncCall(jo.toString());
                    } catch (JSONException je) {
                        je.printStackTrace();
                        UniSdkUtils.e(TAG, "init -> preObserver -> onChange -> e: " + je.getMessage());
                    }
                }
            }

        };

        observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                UniSdkUtils.d(TAG, "onChange " + uri.toString());
                UniSdkUtils.i(TAG, "enable: " + enable + ", foreground: " + foreground + ", delayFinish: " + delayFinish);
                // Ignores changes while disabled, in the background, or during the restart delay.
                if (!enable || !foreground || !delayFinish) {
                    return;
                }

                // in case the onChange is called for many times.
                int what = uri.hashCode();
                mPipeHandler.removeMessages(what);
                Message msg = Message.obtain(mPipeHandler, what, uri);
                mPipeHandler.sendMessageDelayed(msg, 200);

                super.onChange(selfChange, uri);
            }
        };

        // Reacts to the system screenshot-finished broadcast by reading the newest MediaStore
        // image in ReceiverTask.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                UniSdkUtils.d(TAG, "onReceive: " + intent);
                UniSdkUtils.i(TAG, "enable: " + enable + ", foreground: " + foreground + ", delayFinish: " + delayFinish);
                if (!enable || !foreground || !delayFinish) {
                    return;
                }
                ReceiverTask receiverTask = new ReceiverTask(SdkCatchScreenshot.this, mHandler);
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        receiverTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        receiverTask.execute();
                    }
                } catch (Exception e) {
                    UniSdkUtils.w(TAG, "" + e.getMessage());
                    new TaskOperator<>(receiverTask).processInBackground();
                }
            }
        };

        // Path-based watching is only set up below API 29. From API 29 on, startAllObs and
        // stopAllObs skip the file observers entirely.
        if (Build.VERSION.SDK_INT < 29) {
            screenshotFileObservers = new ScreenshotFileObserver[OBSERVER_PATHS.length];
        }

        // Lifecycle callbacks and focus changes check this flag, because they can arrive before
        // init has created the handlers.
        isSdkInit = true;
        if (cb != null) {
            cb.finishInit(0);
        }
    }

    /**
     * Decides whether an image counts as a screenshot. The path must contain a keyword, or on MuMu
     * the name must start with "mumu" followed by the twelve-digit minute of its modification
     * time. Any hidden path segment then vetoes it. Example:
     * "/storage/emulated/0/Pictures/Screenshots/a.png" matches "screenshot", and no segment starts
     * with ".", so it passes. "/sdcard/.cache/screenshot.png" matches, but ".cache" vetoes it.
     */
    private static boolean shouldConsider(String path, String imgName, long fileModifyTime) {
        boolean fromStorage = false;
        if (null != path) {
            path = path.toLowerCase();
            for (String kw : KEYWORDS) {
                if (path.contains(kw)) {
                    fromStorage = true;
                    break;
                }
            }
        }

        // MuMu 模拟器的截图按文件名识别：mumu + 修改时间(yyyyMMddHHmm)
        try {
            // Only tried when no keyword matched and the modification time is known. A zero time
            // means the file could not be read, which would give a meaningless date.
            if (!fromStorage && UniSdkUtils.isMuMu() && 0 != fileModifyTime) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);
                String date = sdf.format(new Date(fileModifyTime));
                if (imgName.toLowerCase().startsWith("mumu" + date)) {
                    fromStorage = true;
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        // Walks from the file up through each parent. The walk stops at the root, whose name is
        // empty, or at a "." segment of a relative path. The first name that starts with a dot
        // forces the result to false.
        if (path != null) {
            File file = new File(path);
            while (file != null && !TextUtils.isEmpty(file.getName()) && !".".equals(file.getName())) {
                if (file.getName().startsWith(".")) {
                    UniSdkUtils.w(TAG, "ignore hidden file or folder");
                    fromStorage = false;
                    break;
                }
                file = file.getParentFile();
            }
        }
        return fromStorage;
    }

    @Override
    public void checkOrder(OrderInfo od) {
    }

    @Override
    public String getChannel() {
        return CHANNEL;
    }

    @Override
    public String getSDKVersion() {
        return SDK_VER;
    }

    @Override
    public String getLoginSession() {
        // Reports a session or UIN only after login has been recorded. Otherwise it returns fixed
        // placeholders.
        if (hasLogin()) {
            return getPropStr("SESSION");
        } else {
            return "not_login";
        }
    }

    @Override
    public String getLoginUid() {
        if (!hasLogin()) {
            return "";
        } else {
            return getPropStr("UIN");
        }

    }

    @Override
    protected String getUniSDKVersion() {
        return getSDKVersion();
    }

    @Override
    public void setFloatBtnVisible(boolean isVisible) {
    }

    @Override
    public void login() {
    }

    @Override
    public void logout() {
    }

    @Override
    public void upLoadUserInfo() {
    }

    @Override
    public void openManager() {
    }

    /**
     * Does nothing unless enable is true and the watchers are not already running. Callers can
     * therefore invoke it on every permission or focus event without registering twice.
     */
    private void startAllObs() {
        UniSdkUtils.i(TAG, "startAllObs");
        if (mObsStarted) {
            return;
        }
        if (!enable) {
            return;
        }
        UniSdkUtils.i(TAG, "startAllObs indeed");
        mObsStarted = true;
        // The true flag also delivers changes for item URIs under the images collection.
        // ObserverTask filters on that collection prefix.
        myCtx.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer);
        // On HUAWEI devices below API 23, the broadcast path is skipped, and receiver is dropped
        // so stopAllObs does not try to unregister it.
        if (!isHw5Device()) {
            IntentFilter broadcastFilter = new IntentFilter("android.intent.action.SCREENSHOT_FINISHED");
            if (Build.VERSION.SDK_INT >= 33) { // the broadcast comes from another app (Android 14+ throws without the flag)
                myCtx.registerReceiver(receiver, broadcastFilter, Context.RECEIVER_EXPORTED);
            } else {
                myCtx.registerReceiver(receiver, broadcastFilter);
            }
        } else {
            receiver = null;
        }
        if (Build.VERSION.SDK_INT < 29) {
            // Builds new observers on every start, one per folder in OBSERVER_PATHS. stopAllObs
            // stops the previous set.
            for (int i = 0; i != OBSERVER_PATHS.length; i++) {
                screenshotFileObservers[i] = new ScreenshotFileObserver(OBSERVER_PATHS[i], mHandler);
                screenshotFileObservers[i].startWatching();
            }
        }
    }

    /**
     * Undoes startAllObs only when it actually ran. The receiver unregistration is wrapped because
     * unregisterReceiver throws for a receiver that is not registered.
     */
    private void stopAllObs() {
        UniSdkUtils.i(TAG, "stopAllObs");
        if (!mObsStarted) {
            return;
        }
        UniSdkUtils.i(TAG, "stopAllObs indeed");
        mObsStarted = false;
        // observer is created in init. The null check covers a stop that comes before init.
        if (null != observer) {
            myCtx.getContentResolver().unregisterContentObserver(observer);
        }
        if (null != receiver) {
            try {
                myCtx.unregisterReceiver(receiver);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        if (Build.VERSION.SDK_INT < 29) {
            if (null != screenshotFileObservers && screenshotFileObservers.length > 0) {
                for (ScreenshotFileObserver obs : screenshotFileObservers) {
                    if (null != obs) {
                        obs.stopWatching();
                    }
                }
            }
        }
    }

    @Override
    public void exit() {
        // Stops watchers before the base class tears down. preObserver is removed only by
        // unregister.
        stopAllObs();
        super.exit();
    }

    /**
     * Marks the app as in the background and drops pending what 1 and -1 messages, so nothing
     * queued is reported while hidden. A what 2 message already posted by WaterMaskTask is not
     * removed.
     */
    @Override
    public void sdkOnStop() {
        if (isRediculousDevices()) {
            // handled in sdkOnWindowFocusChanged for these devices
            return;
        }
        if (!isSdkInit) {
            return;
        }
        foreground = false;
        delayFinish = false;
        if (null != mHandler) {
            UniSdkUtils.i(TAG, "handler removeMessages");
            mHandler.removeMessages(1);
            mHandler.removeMessages(-1);
        }
        stopAllObs();
    }

    /**
     * Sets the foreground flag at once, but delays two steps. delayFinish returns after
     * delayIntervalMilSec, and the watchers restart after getDelayMilSec, which is 600 ms below
     * API 21 and 0 otherwise. mHandler exists here because isSdkInit is only true after init.
     */
    @Override
    public void sdkOnRestart() {
        if (isRediculousDevices()) {
            // handled in sdkOnWindowFocusChanged for these devices
            return;
        }
        if (!isSdkInit) {
            return;
        }
        foreground = true;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                delayFinish = true;
            }
        }, delayIntervalMilSec);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startAllObs();
            }
        }, getDelayMilSec());
    }

    @Override
    public void sdkOnWindowFocusChanged(boolean hasFocus) {
        UniSdkUtils.i(TAG, "sdkOnWindowFocusChanged: " + hasFocus);
        if (!isSdkInit) {
            // 可能先于init被调用
            return;
        }
        try {
            // On MuMu, focus only controls the foreground flag and the pending messages. The
            // watchers stay registered.
            if (UniSdkUtils.isMuMu()) {
                foreground = hasFocus;

                if (!foreground && null != mHandler) {
                    UniSdkUtils.i(TAG, "handler removeMessages");
                    mHandler.removeMessages(1);
                    mHandler.removeMessages(-1);
                }
            }
            // On the listed HUAWEI models this method replaces sdkOnStop and sdkOnRestart. Gaining
            // focus starts the watchers and losing it stops them. There is no delay step, so
            // delayFinish keeps its current value.
            if (isRediculousDevices()) {
                foreground = hasFocus;
                if (foreground) {
                    startAllObs();
                } else {
                    if (null != mHandler) {
                        UniSdkUtils.i(TAG, "handler removeMessages");
                        mHandler.removeMessages(1);
                        mHandler.removeMessages(-1);
                    }
                    stopAllObs();
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Matches the manufacturer without regard to case, and the model by prefix against
     * REDICULOUS_MODELS.
     */
    private boolean isRediculousDevices() {
        if (Build.MANUFACTURER.equalsIgnoreCase("HUAWEI")) {
            String model = Build.MODEL;
            for (String rediculousModel : REDICULOUS_MODELS) {
                if (model.startsWith(rediculousModel)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * HUAWEI devices below API 23. startAllObs skips the screenshot broadcast receiver on these.
     */
    private boolean isHw5Device() {
        return Build.MANUFACTURER.equalsIgnoreCase("HUAWEI") && Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    }

    /**
     * Rechecks the one permission that matters instead of reading result, so a grant that arrives
     * any other way also counts.
     */
    @Override
    public void sdkOnRequestPermissionsResult(int requestCode, String[] toReqPermissions, int[] result) {
        if (REQ_CODE == requestCode) {
            if (ContextCompat.checkSelfPermission(myCtx, toCheckPermission)
                    == PackageManager.PERMISSION_GRANTED) {
                enable = true;
                startAllObs();
                enableResult((JSONObject) cachedJsonObject);
                handleLastUri();
            } else {
                doWhenPermissionDenied(toReqPermissions);
            }
        }
    }

    /**
     * Reports enable false on the cached register object, then has ScrPermissionUtil show its
     * failure hint. myCtx must be an Activity for the cast.
     */
    private void doWhenPermissionDenied(String[] toReqPermissions) {
        enable = false;
        enableResult((JSONObject) cachedJsonObject);
        ScrPermissionUtil.showFailureHint((Activity) myCtx, mHandler, getChannel(), toReqPermissions);
    }

    /**
     * Does nothing before a register call has cached an object. Otherwise it stamps the current
     * enable state and respCode 0 into the given object and sends it to the game.
     */
    private void enableResult(JSONObject cachedJsonObject) {
        try {
            if (cachedJsonObject != null) {
                cachedJsonObject.putOpt("enable", enable);
                cachedJsonObject.putOpt("respCode", 0);
                cachedJsonObject.putOpt("respMsg", RespUtil.parseCode(0));
                extendFuncCall(cachedJsonObject.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the remembered URI through the same 200 ms debounce as observer, so a screenshot taken
     * before permission is still processed. Clearing lastUri first also resets the preObserver
     * duplicate check.
     */
    private void handleLastUri() {
        if (!TextUtils.isEmpty(lastUri)) {
            Uri uri = Uri.parse(lastUri);
            lastUri = "";

            // in case the onChange is called for many times.
            int what = uri.hashCode();
            mPipeHandler.removeMessages(what);
            Message msg = Message.obtain(mPipeHandler, what, uri);
            mPipeHandler.sendMessageDelayed(msg, 200);
        }
    }

    /**
     * Routes commands on the catch_screenshot channel. Every branch except requestPermission
     * answers through extendFuncCall. Any exception, including a bad JSON string or a non-numeric
     * status, is answered with respCode 998 by createExceptionJsonStr.
     */
    @Override
    public void extendFunc(final String jsonObj) {
        UniSdkUtils.i(TAG, "extendFunc: " + jsonObj);
        JSONObject jo;
        try {
            jo = new JSONObject(jsonObj);
            String channel = jo.optString("channel");
            String methodId = jo.optString("methodId");
            if (!"catch_screenshot".equals(channel)) { // 本渠道
                return;
            }
            // Result sent back by the permission kit. result is a comma-separated list of status
            // codes. Any -1 or -2 returns without a reply, and the watchers stay off. Example:
            // "0,0" enables the watchers and replays lastUri, while "0,-1" does nothing.
            if ("requestPermission".equals(methodId)) {
                String result = jo.optString("result");
                int respCode = jo.optInt("respCode", -1);
                if (0 == respCode && !TextUtils.isEmpty(result)) {
                    String[] splits = result.split(",");
                    if (splits.length > 0) {
                        for (String status : splits) {
                            int resCode = Integer.parseInt(status);
                            if (-1 == resCode || -2 == resCode) {
                                return;
                            }
                        }
                        enable = true;
                        startAllObs();
                        enableResult((JSONObject) cachedJsonObject);
                        handleLastUri();
                    }
                }
            } else if (METHOD_REGISTER.equalsIgnoreCase(methodId)) { // 注册
                registered = true;
                String str = jo.optString("limitSize", "");
                if (!TextUtils.isEmpty(str)) {
                    try {
                        limitSize = Integer.parseInt(str);
                    } catch (Exception e) {
                        limitSize = 0;
                        UniSdkUtils.e(TAG, "failed to parse limitSize. e: " + e.getMessage());
                    }
                } else {
                    limitSize = 0;
                }
                if (!TextUtils.isEmpty(jo.optString("waterMask"))) {
                    waterMaskFile = new File(jo.optString("waterMask"));
                    positionMode = jo.optInt("positionMode", 3);
                    padding = jo.optInt("padding", 0);
                    replaceOriginal = jo.optBoolean("replaceOriginal");
                } else {
                    waterMaskFile = null;
                }
                // Registered again on every register call. unregister removes it.
                myCtx.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, preObserver);
                // Below API 23, or for apps targeting below 23, permissions are granted at install
                // time, so the watchers start at once.
                if (getTargetSdkVersion(myCtx) < 23 || Build.VERSION.SDK_INT < 23 || ContextCompat.checkSelfPermission(myCtx, toCheckPermission)
                        == PackageManager.PERMISSION_GRANTED) {
                    enable = true;
                    startAllObs();
                }
                // Cached before the reply, so later permission results go back on this same
                // object.
                cachedJsonObject = jo;
                enableResult((JSONObject) jo);
            } else if (METHOD_REQUEST_4_CHECK.equalsIgnoreCase(methodId)) { // 请求权限
                if (registered) {
                    if (ContextCompat.checkSelfPermission(myCtx, toCheckPermission)
                            == PackageManager.PERMISSION_GRANTED) {
                        if (!enable) {
                            enable = true;
                            startAllObs();
                            enableResult((JSONObject) cachedJsonObject);
                            handleLastUri();
                        }
                    } else {
                        if (!SdkMgr.getInst().hasFeature("ENABLE_UNISDK_PERMISSION_TIPS")) {
                            ActivityCompat.requestPermissions((Activity) myCtx, toReqPermissions, REQ_CODE);
                        } else {
                            boolean hasNPK = true;
                            // Probes for the permission kit class by name. If it is missing, the
                            // reply carries error code 2 instead.
                            try {
                                Class.forName("com.netease.ntunisdk.SdkPermissionKit");
                            } catch (ClassNotFoundException e) {
                                e.printStackTrace();
                                hasNPK = false;
                            }
                            if (hasNPK) {
                                JSONObject npJson = new JSONObject();
                                npJson.put("methodId", "requestPermission");
                                npJson.put("channel", "netease_permission_kit");
                                npJson.put("requestChannel", CHANNEL);
                                npJson.put("permissionName", toReqPermissionsString);
                                npJson.put("positiveText", myCtx.getString(android.R.string.ok));
                                npJson.put("negativeText", myCtx.getString(android.R.string.cancel));
                                npJson.put("firstText", SdkMgr.getInst().getPropStr("UNISDK_CSCR_PERMISSION_TIPS", ScrPermissionUtil.getString(myCtx, "unisdk_scr_permission_tips")));
                                npJson.put("isCallGame", true);
                                npJson.put("shouldRetry", false);
                                npJson.put("gotoSetting", true);
                                npJson.put("gotoSettingReason", ScrPermissionUtil.getString(myCtx, "unisdk_scr_permission_deny_more"));
                                SdkMgr.getInst().ntExtendFunc(npJson.toString());
                            } else {
                                jo.put("errorCode", 2);
                                jo.put("errorMsg", RespUtil.parseErrorCode(2));
                            }
                        }
                    }
                } else {
                    jo.put("errorCode", 3);
                    jo.put("errorMsg", RespUtil.parseErrorCode(3));
                }
                // The reply goes out at once, with any error code set above. The permission
                // outcome arrives later by another route.
                jo.put("respCode", 0);
                jo.put("respMsg", RespUtil.parseCode(0));
                extendFuncCall(jo.toString());
            } else if (METHOD_UNREGISTER.equalsIgnoreCase(methodId)) { // 取消注册
                myCtx.getContentResolver().unregisterContentObserver(preObserver);
                enable = false;
                waterMaskFile = null;
                enableResult(jo);
            } else if (METHOD_SETDELAY_MILSEC.equalsIgnoreCase(methodId)) { // 设置延时
                long delayMilSec = jo.optLong("value");
                if (delayMilSec > 0) {
                    delayIntervalMilSec = delayMilSec;
                } else {
                    UniSdkUtils.i(TAG, "value for setDelayMilsec must be larger than 0");
                }
                jo.put("respCode", 0);
                jo.put("respMsg", RespUtil.parseCode(0));
                extendFuncCall(jo.toString());
            } else {
                // Unknown methods on this channel are echoed back with respCode 1.
                jo.putOpt("respCode", 1);
                jo.putOpt("respMsg", RespUtil.parseCode(1));
                extendFuncCall(jo.toString());
            }
        } catch (Exception e) {
            UniSdkUtils.w(TAG, "extendFunc: " + e.getMessage());
            extendFuncCall(createExceptionJsonStr(jsonObj, e));
        }
    }

    /**
     * Echoes the request with respCode 998 and the exception message. If the input itself is not
     * valid JSON, the raw string is returned unchanged.
     */
    private String createExceptionJsonStr(String jsonObj, Exception e) {
        try {
            JSONObject jo = new JSONObject(jsonObj);
            jo.putOpt("respCode", 998);
            jo.putOpt("respMsg", "exception(" + e.getMessage() + ")");
            return jo.toString();
        } catch (JSONException e1) {
            e1.printStackTrace();
            return jsonObj;
        }
    }

    private long getDelayMilSec() {
        long delay = 0;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            delay = 600;
        }
        return delay;
    }

    /**
     * Caches the target SDK after the first successful lookup. If the package is not found it
     * returns 0, and the next call tries again.
     */
    private int getTargetSdkVersion(Context ctx) {
        if (mTargetSdkVersion > 0) {
            return mTargetSdkVersion;
        } else {
            try {
                mTargetSdkVersion = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).applicationInfo.targetSdkVersion;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            return mTargetSdkVersion;
        }
    }

    /**
     * Fallback runner used when AsyncTask execution throws. It calls the task's
     * processInBackground, which calls doInBackground directly on a new thread.
     * onPostExecute-style steps do not run, which these tasks do not rely on.
     */
    private static final class TaskOperator<TYPE> {
        private TaskInterface<TYPE> task;

        TaskOperator(TaskInterface<TYPE> task) {
            this.task = task;
        }

        void processInBackground(final TYPE... params) {
            new Thread(new Runnable() {
                @SuppressWarnings("unchecked")
                @Override
                public void run() {
                    task.processInBackground(params);
                }
            }).start();
        }
    }

    interface TaskInterface<TYPE> {
        Object processInBackground(TYPE... params);
    }

    /**
     * Debounce handler on the main looper. It holds the SDK only weakly, so queued messages do not
     * keep it alive after release.
     */
    private static final class PipeHandler extends Handler {
        private final WeakReference<SdkCatchScreenshot> ref;

        @SuppressWarnings("ConstantConditions")
        public PipeHandler(SdkCatchScreenshot catchScreenShot) {
            super(Looper.getMainLooper());
            ref = new WeakReference<SdkCatchScreenshot>(catchScreenShot);
        }

        @Override
        public void handleMessage(Message msg) {
            // The weak reference can be cleared while the 200 ms debounce is still pending. The
            // message is then dropped.
            if (null == ref.get()) {
                UniSdkUtils.w(TAG, "null ref");
                return;
            }
            Uri uri = (Uri) msg.obj;
            ObserverTask observerTask = new ObserverTask(ref.get(), ref.get().mHandler);
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    observerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uri);
                } else {
                    observerTask.execute(uri);
                }
            } catch (Exception e) {
                UniSdkUtils.w(TAG, "" + e.getMessage());
                new TaskOperator<>(observerTask).processInBackground(uri);
            }
        }
    }

    /**
     * Resolves a changed MediaStore URI to the newest image, checks it with shouldConsider and the
     * seen set, and posts its path to mHandler as what 1.
     */
    private static final class ObserverTask extends AsyncTask<Uri, Void, String> implements TaskInterface<Uri> {
        private final WeakReference<SdkCatchScreenshot> mRef;
        private final Handler handler;

        ObserverTask(SdkCatchScreenshot catchScreenShot, Handler handler) {
            mRef = new WeakReference<SdkCatchScreenshot>(catchScreenShot);
            this.handler = handler;
        }

        /**
         * From API 29 on, a new image can stay pending while it is being written. This queries
         * is_pending up to three times and sleeps 1 s after each pending answer, so at most 3 s,
         * then returns the path that AQFileCopyUtil produces for the URI.
         */
        private String getAndroidQPath(Context context, Uri uri, String imgName) throws InterruptedException {
            int retryTimes = 3;
            boolean pending;
            do {
                ContentResolver contentResolver = context.getContentResolver();
                Cursor cursor = contentResolver.query(uri, new String[]{"is_pending"}, null, null, null);
                // A missing row counts as not pending, so the loop ends and the copy is tried
                // anyway.
                pending = cursor != null && cursor.moveToFirst() && (1 == cursor.getInt(0));
                if (null != cursor) {
                    cursor.close();
                }
                --retryTimes;
                if (pending) {
                    UniSdkUtils.i(TAG, "isPending now, wait for a second then try again");
                    Thread.sleep(1000);
                }
            } while (pending && retryTimes > 0);

            return AQFileCopyUtil.getPathFromInputStreamUri(context, uri, imgName);
        }

        @Override
        public Object processInBackground(Uri... params) {
            return doInBackground(params);
        }

        @Override
        protected String doInBackground(Uri... params) {
            UniSdkUtils.i(TAG, "ObserverTask's doInBackground: " + Arrays.toString(params));
            SdkCatchScreenshot instance = mRef.get();
            if (null != params && params.length != 0 && null != instance && null != handler) {
                Uri uri = params[0];
                // Only URIs under the external images collection are queried. Other change URIs
                // are ignored without a callback.
                if (uri.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString())) {
                    Cursor cursor = null;
                    try {
                        String[] projection = {
                            MediaStore.Images.ImageColumns.DISPLAY_NAME,
                            MediaStore.Images.ImageColumns.DATA,
                            MediaStore.Images.ImageColumns.DATE_ADDED,
                            MediaStore.Images.ImageColumns._ID,
                        };
                        cursor = instance.myCtx.getContentResolver().query(uri, projection,
                                null, null, MediaStore.Images.ImageColumns.DATE_ADDED + " DESC");
                        // Sorting by DATE_ADDED descending makes the first row the newest image
                        // the URI returns.
                        if (cursor != null && cursor.moveToFirst()) {
                            String displayName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME));
                            String data = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
                            long modified = new File(data).lastModified();
                            UniSdkUtils.d(TAG, "1-got " + displayName + " " + data + " " + modified + " " + System.currentTimeMillis());

                            // note that shouldConsider checks img name as well!
                            if (shouldConsider(data, displayName, modified) && !sSet.contains(displayName)) {
                                sSet.add(displayName);

                                // The DATA path may not be readable from API 29 on. The image's
                                // own item URI, built from _ID, is used to get a readable path
                                // instead. If that fails, the DATA path is kept.
                                if (laterThanQ) {
                                    try {
                                        int idIdx = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
                                        int id = cursor.getInt(idIdx);
                                        Uri deUri = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + File.separator + id);
                                        data = getAndroidQPath(instance.myCtx, deUri, displayName);
                                    } catch (Throwable t) {
                                        t.printStackTrace();
                                        // ignore and keep going
                                    }
                                }

                                // Replaces any pending what 1 message, so among results that
                                // arrive within 100 ms only the latest is reported.
                                Message msg = Message.obtain(handler, 1, data);
                                handler.removeMessages(1);
                                handler.sendMessageDelayed(msg, 100);
                            }
                        }
                    } catch (Throwable t) {
                        UniSdkUtils.w(TAG, "get cursor error: " + t);
                        // 打印并回调
                        Message msg = Message.obtain(handler, -1, t.toString());
                        handler.removeMessages(-1);
                        handler.sendMessageDelayed(msg, 100);
                    } finally {
                        if (null != cursor) {
                            cursor.close();
                        }
                    }
                }
            }
            return null;
        }
    }

    /**
     * Handles the screenshot-finished broadcast. It always reads the newest image in the whole
     * external collection and does not check it with shouldConsider. It only checks it against the
     * seen set before posting what 1.
     */
    private static final class ReceiverTask extends AsyncTask<Void, Void, String> implements TaskInterface<Void> {
        private final WeakReference<SdkCatchScreenshot> mRef;
        private final Handler handler;

        ReceiverTask(SdkCatchScreenshot catchScreenShot, Handler handler) {
            mRef = new WeakReference<SdkCatchScreenshot>(catchScreenShot);
            this.handler = handler;
        }

        @Override
        public Object processInBackground(Void... params) {
            return doInBackground(params);
        }

        @Override
        protected String doInBackground(Void... params) {
            UniSdkUtils.i(TAG, "ReceiverTask's doInBackground");
            SdkCatchScreenshot instance = mRef.get();
            if (null != instance && null != handler) {
                Cursor cursor = null;
                try {
                    String[] projection = {
                        MediaStore.Images.ImageColumns.DISPLAY_NAME,
                        MediaStore.Images.ImageColumns.DATA,
                        MediaStore.Images.ImageColumns.DATE_ADDED,
                    };
                    cursor = instance.myCtx.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                            null, null, MediaStore.Images.ImageColumns.DATE_ADDED + " DESC");
                    if (cursor != null && cursor.moveToFirst()) {
                        String displayName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME));
                        String data = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
                        UniSdkUtils.d(TAG, "2-got " + displayName + " " + data + " " + new File(data).lastModified() + " " + System.currentTimeMillis());
                        if (!sSet.contains(displayName)) {
                            sSet.add(displayName);

                            Message msg = Message.obtain(handler, 1, data);
                            handler.removeMessages(1);
                            handler.sendMessageDelayed(msg, 100);
                        }
                    }
                } catch (Throwable t) {
                    UniSdkUtils.w(TAG, "get cursor error: " + t);
                    // 打印并回调
                    Message msg = Message.obtain(handler, -1, t.toString());
                    handler.removeMessages(-1);
                    handler.sendMessageDelayed(msg, 100);
                } finally {
                    if (null != cursor) {
                        cursor.close();
                    }
                }
            }
            return null;
        }
    }

    /**
     * Arguments must come in the order image, watermark, position, padding, replace. Either way
     * the task posts what 2: with the watermarked path on success, or with the original path when
     * a file is missing or drawing fails.
     */
    private static final class WaterMaskTask extends AsyncTask<Object, Void, String> implements TaskInterface<Object>{
        private final WeakReference<SdkCatchScreenshot> mRef;
        private final Handler handler;
        WaterMaskTask(SdkCatchScreenshot catchScreenShot, Handler handler) {
            mRef = new WeakReference<SdkCatchScreenshot>(catchScreenShot);
            this.handler = handler;
        }

        @Override
        public Object processInBackground(Object... params) {
            return doInBackground(params);
        }

        @Override
        protected String doInBackground(Object... params) {
            SdkCatchScreenshot instance = mRef.get();
            if (null != instance && null != handler && null != params && params.length > 0) {
                File image = (File) params[0];
                File waterMask = (File) params[1];
                int positionMode = (int) params[2];
                int padding = (int) params[3];
                boolean replaceOriginal = (boolean) params[4];

                Message msg = Message.obtain(handler, 2);
                if (!image.exists() || !waterMask.exists()) {
                    msg.obj = image.getPath();
                } else {
                    String finalPic = addWaterMask(instance.myCtx, image, waterMask, positionMode, padding, replaceOriginal);
                    if (!TextUtils.isEmpty(finalPic)) {
                        msg.obj = finalPic;
                    } else {
                        msg.obj = image.getPath();
                    }
                }
                msg.sendToTarget();
            }
            return null;
        }

        /**
         * Draws the watermark onto a copy of the screenshot and saves it as PNG. It returns the
         * saved path, or null when either image cannot be decoded.
         */
        private static String addWaterMask(Context ctx, File image, File waterMask, int mode, int padding, boolean replaceOriginal) {
            Bitmap screenshot = BitmapFactory.decodeFile(image.getPath());
            int i = 5;
            // A new screenshot file may not be complete yet. Decoding is retried up to six more
            // times, 500 ms apart, so for about 3 s, before giving up.
            while (i >= 0 && null == screenshot) { // fail to load, sleep, then retry
                try {
                    Thread.sleep(500);
                } catch (Throwable ignored) {
                }
                UniSdkUtils.e(TAG, "Retry to decode image: " + image + "(" + i + ")");
                screenshot = BitmapFactory.decodeFile(image.getPath());
                i--;
            }
            if (null == screenshot) {
                UniSdkUtils.e(TAG, "Image cannot be decoded: " + image);
                return null;
            }
            int sWidth = screenshot.getWidth();
            int sHeight = screenshot.getHeight();
            UniSdkUtils.i(TAG, "原截图宽: " + sWidth);
            UniSdkUtils.i(TAG, "原截图高: " + sHeight);
            // The watermark is limited to half the screenshot's width and height.
            sWidth = sWidth >> 1;
            sHeight = sHeight >> 1;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true; // 不加载图片，只获取图片尺寸
            BitmapFactory.decodeFile(waterMask.getPath(), opts);
            // 得到水印图片的尺寸
            int mWidth = opts.outWidth;
            int mHeight = opts.outHeight;
            UniSdkUtils.i(TAG, "水印原图宽: " + mWidth);
            UniSdkUtils.i(TAG, "水印原图高: " + mHeight);
            opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = false; // 记得要重置为false
            opts.inSampleSize = 1;
            // Halves the watermark bounds, doubling inSampleSize each time, until it fits half the
            // height, then does the same for width. Example: screenshot 1080x2400 gives limits
            // 540x1200. A 2000x800 watermark passes the height check, then width 2000 becomes 1000
            // and then 500, so inSampleSize ends at 4.
            while (mHeight > sHeight) {
                mWidth = mWidth >> 1;
                mHeight = mHeight >> 1;
                opts.inSampleSize = opts.inSampleSize << 1;
            }
            while (mWidth > sWidth) {
                mWidth = mWidth >> 1;
                opts.inSampleSize = opts.inSampleSize << 1;
            }
            Bitmap waterBmp = BitmapFactory.decodeFile(waterMask.getPath(), opts);
            if (null == waterBmp) {
                UniSdkUtils.e(TAG, "Water image cannot be decoded: " + waterMask);
                return null;
            }
            // The decoder may round the sampled size, so the real bitmap size is read back before
            // positioning.
            mWidth = waterBmp.getWidth();
            mHeight = waterBmp.getHeight();
            UniSdkUtils.i(TAG, "实际水印图宽: " + mWidth);
            UniSdkUtils.i(TAG, "实际水印图高: " + mHeight);
            Bitmap saveBmp = Bitmap.createBitmap(screenshot.getWidth(), screenshot.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(saveBmp);
            canvas.drawBitmap(screenshot, 0, 0, null); // 绘制原图背景
            switch (mode) {
            case 0:
                // 左上角
                canvas.drawBitmap(waterBmp, padding, padding, null);
                break;
            case 1:
                // 右上角
                canvas.drawBitmap(waterBmp, screenshot.getWidth() - mWidth - padding, padding, null);
                break;
            case 2:
                // 左下角
                canvas.drawBitmap(waterBmp, padding, screenshot.getHeight() - mHeight - padding, null);
                break;
            case 3:
                // 右下角
                canvas.drawBitmap(waterBmp, screenshot.getWidth() - mWidth - padding, screenshot.getHeight() - mHeight - padding, null);
                break;
            default:
                break;
            }
            canvas.save();
            canvas.restore();
            // When the original is kept, the output is a new PNG named with the current
            // millisecond in the app's external files directory. Otherwise the screenshot file
            // itself is overwritten.
            if (!replaceOriginal) {
                image = new File(ctx.getExternalFilesDir(null), "save_" + System.currentTimeMillis() + ".png");
            }
            save(saveBmp, image, Bitmap.CompressFormat.PNG, true);
            if (!screenshot.isRecycled()) {
                screenshot.recycle();
            }
            if (!waterBmp.isRecycled()) {
                waterBmp.recycle();
            }
            return image.getPath();
        }

        /**
         * 保存图片
         */
        private static boolean save(Bitmap curBmp, File file, Bitmap.CompressFormat format, boolean recycle) {
            boolean success = false;
            try {
                OutputStream stream = new BufferedOutputStream(new FileOutputStream(file));
                success = curBmp.compress(format, 100, stream);
                stream.flush();
                stream.close();
                if (recycle) {
                    if (!curBmp.isRecycled()) {
                        curBmp.recycle();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return success;
        }
    }

    /**
     * Inner class, so it can read the SDK's enable and foreground flags. It reports files that
     * were closed after writing in one fixed folder.
     */
    class ScreenshotFileObserver extends android.os.FileObserver {
        private final String mPath;
        private final Handler handler;

        ScreenshotFileObserver(String path, Handler handler) {
            super(path, android.os.FileObserver.CLOSE_WRITE);
            this.handler = handler;
            mPath = path;
        }

        @Override
        public void onEvent(int event, String path) {
            UniSdkUtils.i(TAG, "onEvent event:" + event + " path:" + path);
            if (!enable) {
                return;
            }
            if (!foreground || !delayFinish) { // 只响应前台事件
                return;
            }
            if (android.os.FileObserver.CLOSE_WRITE != event) { // 只响应写入事件
                return;
            }
            // path is the name relative to the watched folder. That relative name is the seen-set
            // key, and it is joined with mPath to give the full path that is posted.
            if (!sSet.contains(path)) {
                sSet.add(path);

                Message msg = Message.obtain(handler);
                msg.what = 1;
                msg.obj = new File(mPath, path).getPath();
                handler.removeMessages(1);
                handler.sendMessageDelayed(msg, 100);
            }
        }
    }

    /**
     * Comma-joined form of toReqPermissions, built in init and sent as permissionName to the
     * permission kit.
     */
    private String toReqPermissionsString;
    /**
     * Assigned in the constructor. It always holds the single permission that is requested.
     */
    private final String[] toReqPermissions;
    /**
     * The permission tested before enabling. It is READ_EXTERNAL_STORAGE or READ_MEDIA_IMAGES,
     * depending on the device and target API level.
     */
    private final String toCheckPermission;
}
