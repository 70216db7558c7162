/*
 * Hosts a media picker flow. At startup it reads a JSON request from the launching intent into an
 * activity-scoped view model, checks storage or camera permission, and then either shows the album
 * fragment or opens the system camera. Fragments talk back through LiveData fields on the view
 * model: newFragment pushes pages or triggers commands, sendSelected starts result processing or
 * goes back, and loadingCover toggles an overlay. Permission results arrive later through
 * extendFunc, and camera or external-picker results through onActivityResult; both hand off to
 * background tasks. When sending, oversized images are rescaled in parallel tasks tagged with a
 * timestamp, and once every slot is filled the list is returned and the activity finishes.
 */
package com.netease.ntunisdk.piclib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProvider;

import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.piclib.constant.ConstLegacy;
import com.netease.ntunisdk.piclib.dataholder.MediaInfoEntity;
import com.netease.ntunisdk.piclib.dataholder.ViewModelPicLib;
import com.netease.ntunisdk.piclib.fragment.ShowMediaFragment;
import com.netease.ntunisdk.piclib.loader.LoadMediaFromOtherTask;
import com.netease.ntunisdk.piclib.loader.PhotographTask;
import com.netease.ntunisdk.piclib.loader.ScaleImageLoadTask;
import com.netease.ntunisdk.piclib.thread.TaskExecutor;
import com.netease.ntunisdk.piclib.utils.BitmapCache;
import com.netease.ntunisdk.piclib.utils.FormatUtil;
import com.netease.ntunisdk.piclib.utils.FragmentControl;
import com.netease.ntunisdk.piclib.utils.FragmentSysStatusMap;
import com.netease.ntunisdk.piclib.utils.HandlerUtils;
import com.netease.ntunisdk.piclib.utils.OtherUtils;
import com.netease.ntunisdk.piclib.utils.PermissionManager;
import com.netease.ntunisdk.piclib.utils.PermissionRequest;
import com.netease.ntunisdk.piclib.utils.ResUtil;
import com.netease.ntunisdk.piclib.utils.ScreenAdaptation;
import com.netease.ntunisdk.piclib.utils.SysStatusController;
import com.netease.ntunisdk.piclib.utils.ThreadUtils;
import com.netease.ntunisdk.piclib.utils.UniExtendFuncHandler;
import com.netease.ntunisdk.piclib.view.ChooseDialog;
import com.netease.ntunisdk.piclib.view.LoadingCover;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PicLibActivity extends FragmentActivity implements UniExtendFuncHandler.IExtendFuncListener {

    /**
     * Timestamp of the current compression batch. Callbacks that carry any other tag are ignored,
     * and resetting it to 0 on cancel makes late callbacks from cancelled tasks drop out.
     */
    private long scaleImageLoadTasksTag;
    private static final String TAG = "PicLibActivity";
    // 指定 activity 的布局
    private final String theLayout = "activity_us_pic_lib";

    private FragmentManager fragmentManager;
    private FragmentControl fragmentControl;
    private ViewModelPicLib viewModelPicLib;

    /**
     * Passed as the result code to every setResult call. Success and failure are told apart by the
     * "code" extra, not by this value; the mask keeps it within 0..65535.
     */
    public static final int RES_CODE = Math.abs(2048371574) & 0xFFFF;

    /**
     * Request code for the camera intent. FragmentActivity only accepts startActivityForResult
     * request codes that fit in the lower 16 bits, which is why the value is masked with 0xFFFF.
     */
    private final int REQ_CODE = Math.abs(740093162) & 0xFFFF;

    /**
     * Request codes for permission requests, echoed back in the JSON given to extendFunc. Only
     * REQUEST_STORAGE asks for media permissions; the two camera codes both ask for the camera
     * permission set.
     */
    public static final int REQUEST_STORAGE = Math.abs(1430575697) & 0xFFFF;
    public static final int REQUEST_CAMERA = Math.abs(-290989937) & 0xFFFF;
    public static final int REQUEST_CAMERA_STORAGE = Math.abs(63554251) & 0xFFFF;

    /**
     * Absolute path of the file the camera app is asked to write. It is saved and restored with
     * the instance state so the path survives if this activity is recreated while the camera is
     * open.
     */
    private String fromCameraPath;

    /**
     * FileProvider URI for the same file as fromCameraPath; onActivityResult only starts
     * PhotographTask when it is non-null and non-empty.
     */
    private Uri uriFromCamera;
    private ChooseDialog chooseDialog;

    /**
     * Output paths of the current compression batch. It is cleared at the start of every
     * processMedia, so a cancel sends a copy to the handler instead of the list itself.
     */
    private final List<String> compressedImageFilePaths = new LinkedList<>();
    private LoadingCover loadingCover;

    /**
     * Compression tasks still running. A non-empty list makes the next back press cancel them
     * instead of navigating.
     */
    private final List<ScaleImageLoadTask> scaleImageLoadTasks = new LinkedList<>();

    private Activity mContext;

    private int picLibContainerId;

    /**
     * Set in onStop so that onResume refreshes the status bar only when returning from the
     * background, not on the first resume.
     */
    private boolean hasStopped;

    private ScaleImageLoadTask.OnScaleCallbackListener onScaleCallbackListener;

    /**
     * Static so it can be set before the activity starts and read in attachBaseContext, which runs
     * before onCreate; it is shared by every instance.
     */
    private static String language;

    public static void setLanguage(String lang) {
        language = lang;
    }

    public static String getLanguage() {
        return language;
    }

    @Override
    protected void attachBaseContext(Context context) {
        // Clears the string cache and then wraps the base context with the chosen locale before
        // the framework attaches it, so resource lookups in this activity use the switched
        // language.
        ResUtil.clearStringCache();
        context = switchLanguage(context);
        super.attachBaseContext(context);
    }

    private Context switchLanguage(Context context) {
        // Only a language accepted by OtherUtils.checkLanguage changes anything. A copy of the
        // current Configuration gets the new locale so the original is left untouched, and on any
        // exception the unchanged context is returned.
        if(OtherUtils.checkLanguage(language)){
            try {
                Locale locale = OtherUtils.createLocal(language);
                Configuration config = new Configuration(context.getResources().getConfiguration());
                config.setLocale(locale);
                context = context.createConfigurationContext(config);
            } catch (Exception e) {
                UniSdkUtils.e(TAG,"switchLanguage -> e: " + e.getMessage());
            }
        }
        return context;

    }

    // 记录当前语言是否为阿拉伯语
    private void  recordArab(){
        // Without a language override, reads the first system locale (LocaleList on API 24+, the
        // older locale field below that). With an override, compares it to "ar" directly. The flag
        // stays false when no locale can be read.
        viewModelPicLib.arabFlag = false;
        if (TextUtils.isEmpty(language)) {
            Locale locale = null;
            if (Build.VERSION.SDK_INT >= 24) {
                LocaleList localeList = getResources().getConfiguration().getLocales();
                if (localeList != null && localeList.size() > 0) {
                    locale = localeList.get(0);
                }
            } else {
                locale = getResources().getConfiguration().locale;
            }
            if (locale != null) {
                viewModelPicLib.arabFlag = "ar".equals(locale.getLanguage());
            }
        } else {
            viewModelPicLib.arabFlag = "ar".equals(language);
        }
    }

    /**
     * 横竖屏切换
     * @param newConfig
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Writes the new orientation into the configuration object held by the resources, so later
        // reads of getResources().getConfiguration().orientation see the rotated value.
        getResources().getConfiguration().orientation = newConfig.orientation;
        viewModelPicLib.sysStatusController.refreshCurrentState();
        // ORIENTATION_LANDSCAPE is a static constant reached through the instance. For landscape
        // and portrait alike, the screen cache is reset and the new configuration is posted to
        // observers; any other orientation value posts nothing.
        if (newConfig.ORIENTATION_LANDSCAPE == newConfig.orientation){
            UniSdkUtils.d(TAG,"onConfigurationChanged -> landscape");
            ThreadUtils.ScreenRelative.resetCache();
            if (null != viewModelPicLib){
                viewModelPicLib.configuration.setValue(newConfig);
            }
        }else if (newConfig.ORIENTATION_PORTRAIT == newConfig.orientation){
            UniSdkUtils.d(TAG,"onConfigurationChanged -> portrait");
            ThreadUtils.ScreenRelative.resetCache();
            if (null != viewModelPicLib){
                viewModelPicLib.configuration.setValue(newConfig);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResUtil.getLayoutId(this, theLayout));

        UniSdkUtils.d(TAG,"onCreate");
        ScreenAdaptation.reset();
        UniExtendFuncHandler.register(this);
        mContext = this;
        // Restores the capture target so an onActivityResult that arrives after recreation still
        // finds the file written by the camera app.
        if (savedInstanceState != null) {
            fromCameraPath = savedInstanceState.getString("fromCameraPath");
            uriFromCamera = savedInstanceState.getParcelable("uriFromCamera");
        }
        loadingCover = new LoadingCover(this, (ViewGroup) getWindow().getDecorView());
        picLibContainerId = ResUtil.getIdId(this, "fl_pic_lib_container");

        // Scoped to this activity through the ConstLegacy factory, so the view model and its
        // fields (fragmentControl, selections, options) outlive a recreation of the activity.
        viewModelPicLib = new ViewModelProvider(this, ConstLegacy.VMPFactory).get(ViewModelPicLib.class);
        viewModelPicLib.currentActivity = hashCode();
        // Must run before the observe calls below. It builds new LiveData objects on every
        // onCreate, including after recreation, so values held by the previous objects are not
        // carried over.
        initLiveData();
        // Must come before setMaxSize below, which reads the maxNum that initRequestOptions fills
        // in from the intent JSON.
        initRequestOptions();
        recordArab();
        viewModelPicLib.sysStatusController = new SysStatusController(this);
        int ori = getResources().getConfiguration().orientation;
        if (ori == Configuration.ORIENTATION_LANDSCAPE){
            viewModelPicLib.sysStatusController.setLandscapeStatusWhite(getWindow());
        } else if (ori == Configuration.ORIENTATION_PORTRAIT){
            viewModelPicLib.sysStatusController.setPortraitStatusWhite(getWindow());
        }
        viewModelPicLib.selectedHolder.setMaxSize(viewModelPicLib.mediaRequestOptions.maxNum);
        viewModelPicLib.density = getResources().getDisplayMetrics().density;

        fragmentManager = getSupportFragmentManager();
        fragmentControl = viewModelPicLib.fragmentControl;
        // fragmentControl lives in the view model, so after recreation it is rebound to this
        // instance's fragment manager and container.
        fragmentControl.setManager(getSupportFragmentManager());
        fragmentControl.setContainer(picLibContainerId);

        // The value is a fully qualified class name, and its simple name after the last dot picks
        // the error text. For example, "com.netease.ntunisdk.piclib.fragment.ShowMediaFragment"
        // becomes "ShowMediaFragment". The TakeMediaFragment and FinishCurrentFragment names are
        // commands that return early and never add a fragment.
        viewModelPicLib.newFragment.observe(this, fragmentName -> {
            UniSdkUtils.d(TAG, "observe " + fragmentName);
            String name = fragmentName.substring(fragmentName.lastIndexOf('.') + 1);
            String errorMsg = ResUtil.getString(mContext,"picedit_unknown_mistake");
            switch (name) {
                case "ShowMediaFragment":
                    errorMsg = ResUtil.getString(mContext,"picedit_display_page_error");
                    break;
                case "PreviewMediaFragment":
                    errorMsg = ResUtil.getString(mContext,"picedit_preview_page_error");
                    break;
                case "EditMediaFragment":
                    errorMsg = ResUtil.getString(mContext,"picedit_edit_page_error");
                    break;
                case "TakeMediaFragment":
                    // checkCameraAgain runs first. In album mode an unsupported camera just
                    // returns false silently, and a missing permission starts an asynchronous
                    // request that continues in extendFunc.
                    if (checkCameraAgain() && handlePermission(REQUEST_CAMERA, false)) {
                        toCamera();
                    }
                    return;
                case "FinishCurrentFragment":
                    PicLibActivity.this.onBackPressed();
                    return;
                default:
            }
            // A fragment that cannot be added shows the toast chosen above. On success, the status
            // bar style mapped for that fragment is pushed onto the controller.
            if (!fragmentControl.addFragment(fragmentName)) {
                Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
            }else{
                viewModelPicLib.sysStatusController.updateState(fragmentName, FragmentSysStatusMap.oriIsWhite(fragmentName));
            }
        });

        // true starts processing the selection; false behaves like a back press, going through the
        // same chain of steps that each consume one press.
        viewModelPicLib.sendSelected.observe(this, send -> {
            if (send) {
                processMedia();
            } else {
                onBackPressed();
            }
        });

        viewModelPicLib.loadingCover.observe(this, show -> {
            if (show) {
                loadingCover.show();
            } else {
                loadingCover.dismiss();
            }
        });

        // methodType is the raw methodId from the JSON. Any value other than "openAlbum",
        // including null when parsing failed, takes the camera branch.
        String methodType = viewModelPicLib.mediaRequestOptions.methodType;
        if ("openAlbum".equals(methodType)) {
            // finishWhenFailed is true at launch, so a denial closes the activity. If permission
            // is not yet granted, this returns false and the album page is opened later from
            // extendFunc.
            if (handlePermission(REQUEST_STORAGE, true)) {
                // A null savedInstanceState means this is the first creation; after recreation the
                // fragment manager restores the pages on its own, so adding one here would
                // duplicate it.
                if (savedInstanceState == null) {
                    //横竖屏切换不会走这里。
                    viewModelPicLib.newFragment.setValue("com.netease.ntunisdk.piclib.fragment.ShowMediaFragment");
                }
            }
        } else {
            if (checkCameraAgain() && handlePermission(REQUEST_CAMERA_STORAGE, true)) {
                if (savedInstanceState == null) {
                    //横竖屏切换不会走这里。
                    toCamera();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        //最小化再回到主界面也会走这个函数
        if (hasStopped) {
            hasStopped = false;
            // The status bar state is refreshed on return from the background only below Android
            // 11 (API 30).
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                viewModelPicLib.sysStatusController.refreshCurrentState();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        hasStopped = true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore in onCreate; without it a recreated activity would lose the
        // capture path and URI and drop the camera result.
        outState.putString("fromCameraPath", fromCameraPath);
        outState.putParcelable("uriFromCamera", uriFromCamera);
    }

    private boolean handlePermission(int requestCode, boolean finishWhenFailed) {
        // For REQUEST_STORAGE, asks for the media permissions that match the requested media type;
        // any other code asks for the camera permissions. Returns true only when they are already
        // granted; otherwise it starts an asynchronous request and returns false.
        UniSdkUtils.i(TAG, "handlePermission");
        String[] permissions;
        if (requestCode == REQUEST_STORAGE) {
            permissions = PermissionManager.getMediaPermissions(this, viewModelPicLib.mediaRequestOptions.type);
        } else {
            permissions = PermissionManager.getCameraPermission();
        }
        boolean result = OtherUtils.checkPermission(this, permissions);
        if (!result) {
            doRequestPermission(requestCode, permissions, finishWhenFailed);
            UniSdkUtils.i(TAG, "checkPermission result: false");
            return false;
        } else {
            UniSdkUtils.i(TAG, "checkPermission result: true");
            return true;
        }
    }

    @Override
    public void extendFunc(JSONObject functionData) {
        try {
            UniSdkUtils.d(TAG, "extendFunc -> json: " + functionData.toString());
            // Receives the permission result JSON through UniExtendFuncHandler. When "requestCode"
            // is absent, optInt yields 0, which matches no branch, so a grant with an unknown code
            // does nothing.
            boolean result = PermissionRequest.handleRequestResult(functionData);
            int requestCode = functionData.optInt("requestCode");
            if (result) {
                if (requestCode == REQUEST_CAMERA || requestCode == REQUEST_CAMERA_STORAGE) {
                    if (checkCameraAgain()) {
                        toCamera();
                    }
                } else if (requestCode == REQUEST_STORAGE) {
                    viewModelPicLib.newFragment.setValue("com.netease.ntunisdk.piclib.fragment.ShowMediaFragment");
                }
            } else {
                // The "finish" key carries the flag that doRequestPermission passed to
                // requestPermission under the same key name. On denial with that flag set, the
                // caller gets code -1 and the activity closes; without it the activity stays open.
                boolean finish = functionData.optBoolean("finish");
                if(finish){
                    Intent intent = new Intent();
                    intent.putExtra("code", -1);
                    setResult(RES_CODE, intent);
                    finish();
                }
            }

        } catch (Exception e) {
            UniSdkUtils.e(TAG, "extendFunc -> e: " + e.getMessage());
        }
    }

    private void doRequestPermission(int requestCode, String[] permissions, boolean finishWhenFailed) {
        // The dialog texts come from string resources, and SDK properties can override them
        // separately for storage and camera. A JSONException is only logged, so no request is
        // shown and extendFunc is never called for this attempt.
        String notHintContent = ResUtil.getString(this,"picedit_got_it");
        String cancelTexts = ResUtil.getString(this,"picedit_cancel");
        String tipsTexts;
        String rejectTips;
        if (requestCode == REQUEST_STORAGE) {
            tipsTexts = ResUtil.getString(this,"picedit_need_permission_of_read_media");
            tipsTexts = SdkMgr.getInst().getPropStr("UNISDK_PIC_EDIT_RW_PERMISSION_TIPS",tipsTexts);
            rejectTips = ResUtil.getString(this,"picedit_reject_permission_of_storage_tip");
            rejectTips =  SdkMgr.getInst().getPropStr("UNISDK_PIC_EDIT_REJECT_RW_PERMISSION_TIPS",rejectTips);
        } else {
            tipsTexts = ResUtil.getString(this,"picedit_need_permission_of_camera");
            tipsTexts =  SdkMgr.getInst().getPropStr("UNISDK_PIC_EDIT_C_PERMISSION_TIPS",tipsTexts);
            rejectTips = ResUtil.getString(this,"picedit_reject_permission_of_camera_tip");
            rejectTips = SdkMgr.getInst().getPropStr("UNISDK_PIC_EDIT_REJECT_C_PERMISSION_TIPS",rejectTips);
        }

        try {
            PermissionRequest.requestPermission(this, requestCode, permissions, notHintContent, cancelTexts, tipsTexts, rejectTips, "finish",finishWhenFailed);
        } catch (JSONException e) {
            UniSdkUtils.e(TAG, "doRequestPermission -> e: " + e.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        UniSdkUtils.d(TAG,"onDestroy");
        // Unregisters first so no permission callback reaches a destroyed activity. Background
        // tasks are then cancelled and cached bitmaps released, and nulling the listener drops
        // callbacks from any task that still finishes.
        UniExtendFuncHandler.unregister(this);
        TaskExecutor.cancel();
        BitmapCache bitmapCache = BitmapCache.getBitmapCache(this);
        bitmapCache.release();
        onScaleCallbackListener = null;
        fragmentControl.clear();
        super.onDestroy();
    }

    private void initLiveData() {
        // Every LiveData channel shared with the fragments is recreated here, so fragments must
        // read these fields from the view model after onCreate has run.
        viewModelPicLib.newFragment = new MutableLiveData<>();
        viewModelPicLib.notifyShowingDataUpdate = new MutableLiveData<>();
        viewModelPicLib.showBucket = new MutableLiveData<>();
        viewModelPicLib.sendSelected = new MutableLiveData<>();
        viewModelPicLib.processing = new MutableLiveData<>();
        viewModelPicLib.loadingCover = new MutableLiveData<>();
        viewModelPicLib.configuration = new MutableLiveData<>();
        viewModelPicLib.editState = new MutableLiveData<>();
    }

    // 唤起系统相机拍照或录像
    public void takeMedia(ConstLegacy.MediaType mediaType) {
        // The output file goes in the external cache directory, named by capture type and current
        // millis. Its URI comes from FileProvider with the authority package name plus
        // ".piclib.OtherWayFileProvider", which must match a provider the app declares. The
        // write-grant flag lets the camera app write to that URI.
        UniSdkUtils.d(TAG, "takeMedia, type: " + mediaType);
        Intent in = new Intent();
        String fileName;
        if (mediaType == ConstLegacy.MediaType.VIDEO) {
            in.setAction(MediaStore.ACTION_VIDEO_CAPTURE);
            fileName = "VID_" + System.currentTimeMillis() + ".mp4";
        } else {
            in.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
            fileName = "IMG_" + System.currentTimeMillis() + ".jpg";
        }
        File file = new File(getExternalCacheDir(), fileName);
        fromCameraPath = file.getAbsolutePath();
        uriFromCamera = FileProvider.getUriForFile(this, getPackageName() + ".piclib.OtherWayFileProvider", file);
        UniSdkUtils.d(TAG, "uriFromCamera: " + uriFromCamera);
        in.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        in.putExtra(MediaStore.EXTRA_OUTPUT, uriFromCamera);
        startActivityForResult(in, REQ_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        UniSdkUtils.d(TAG, "onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
        // A successful capture with a known URI shows the overlay and hands the URI and file path
        // to PhotographTask, then returns so the branches below are skipped.
        if (requestCode == REQ_CODE && Activity.RESULT_OK == resultCode) {
            if (uriFromCamera != null && !TextUtils.isEmpty(uriFromCamera.toString())) {
                viewModelPicLib.loadingCover.setValue(true);
                TaskExecutor.execute(new PhotographTask(mContext, uriFromCamera.toString(),
                        viewModelPicLib, fromCameraPath));
                return;
            }
        }
        // A cancelled capture closes the activity only in camera mode; in album mode the user
        // stays on the picker.
        if (requestCode == REQ_CODE && Activity.RESULT_CANCELED == resultCode) {
            if(viewModelPicLib.mediaRequestOptions.methodType.equals("openCamera")){
                finish();
            }
        } else if (requestCode == ShowMediaFragment.TO_OTHER && Activity.RESULT_OK == resultCode) {
            if(data != null){
                // 开启 loading
                viewModelPicLib.loadingCover.setValue(true);
                TaskExecutor.execute(new LoadMediaFromOtherTask(data, mContext,
                        viewModelPicLib, loadingCover));
            }else{
                Toast.makeText(this,ResUtil.getString(mContext,"picedit_add_failed"),Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void initRequestOptions() {
        // Local defaults hold only if parsing fails before a value is read, for example when the
        // "json" extra is missing, which makes the JSONObject constructor throw. Once parsing
        // succeeds, absent keys give optString "" and optInt/optBoolean 0/false, so maxNum becomes
        // 0 instead of 9.
        List<String> mIgnoredImageFormat = new LinkedList<>();
        List<String> mIgnoredVideoFormat = new LinkedList<>();
        String methodId = null;
        String type = null;
        boolean supportCamera = false;
        boolean supportGif = false;
        int maxNum = 9;
        String folder = null;
        int quality = 3;
        boolean selectTogether = false;
        boolean singleSelected = false;
        boolean supportImageEdit = false;
        String clipRatio = null;
        boolean singleJumpClip = false;
        // 解析失败时，已读出的值保留，其余使用默认值
        try {
            String json = getIntent().getStringExtra("json");
            JSONArray ignoredFormat;
            JSONObject jsonObject = new JSONObject(json);
            methodId = jsonObject.optString("methodId"); //调用浏览图库时 openAlbum 标识，当调用相机时，这里为 openCamera。
            type = jsonObject.optString("type"); //传递的是 image 或者video
            // Any type other than "video" or "image", including the "" returned for a missing key,
            // becomes null, which means both kinds are shown.
            if (!type.equals("video") && !type.equals("image")) {
                type = null;
            }
            supportCamera = jsonObject.optBoolean("supportCamera");
            supportGif = jsonObject.optBoolean("supportGif");
            maxNum = jsonObject.optInt("maxNum");
            folder = jsonObject.optString("folder");
            quality = jsonObject.optInt("quality", 3); // 默认质量 3。
            selectTogether = jsonObject.optBoolean("selectTogether");
            singleSelected = jsonObject.optBoolean("singleSelected");
            supportImageEdit = jsonObject.optBoolean("supportImageEdit");
            clipRatio = jsonObject.optString("clipRatio");
            // singleJumpClip alone defaults to true when the key is absent; every other flag
            // defaults to false.
            singleJumpClip = jsonObject.optBoolean("singleJumpClip",true);

            ignoredFormat = jsonObject.optJSONArray("ignoredFormat");
            if (ignoredFormat != null) {
                for (int i = 0; i < ignoredFormat.length(); i++) {
                    String format = ignoredFormat.getString(i);
                    // Each entry goes into the image or video ignore list according to which
                    // supported set contains it; entries in neither set are dropped.
                    if (ConstLegacy.SUPPORT_IMAGE.contains(format)) { //忽略图片和视频的格式应该和相册的格式保存一致。
                        mIgnoredImageFormat.add(format); //过滤掉不需要的图片和视频格式。
                    } else if (ConstLegacy.SUPPORT_VIDEO.contains(format)) {
                        mIgnoredVideoFormat.add(format);
                    }
                }
            }
        } catch (Exception e) {
            if (UniSdkUtils.isDebug) {
                e.printStackTrace();
            }
            UniSdkUtils.e(TAG, "initRequestOptions -> e: " + e.getMessage());
        }
        FormatUtil.setIgnoredImageFormat(mIgnoredImageFormat);
        FormatUtil.setIgnoredVideoFormat(mIgnoredVideoFormat);
        // 选择着类型
        if ("image".equals(type)) {
            // A null type leaves mediaRequestOptions.type as the view model already held it.
            viewModelPicLib.mediaRequestOptions.type = ConstLegacy.MediaType.SINGLE_FRAME_IMAGE; //只显示图片
        } else if ("video".equals(type)) {
            viewModelPicLib.mediaRequestOptions.type = ConstLegacy.MediaType.VIDEO; //只显示视频
        }
        // 选择图片的质量
        viewModelPicLib.mediaRequestOptions.quality = quality;
        // Quality must be 0..3; anything outside falls back to 3. For example, 5 becomes 3 and -1
        // becomes 3.
        if (viewModelPicLib.mediaRequestOptions.quality > 3 ||
                viewModelPicLib.mediaRequestOptions.quality < 0) {
            viewModelPicLib.mediaRequestOptions.quality = 3;
        }
        // 是否支持相机：1.判断硬件支持。2.根据需求选
        viewModelPicLib.mediaRequestOptions.supportCamera = checkCameraHardware();
        viewModelPicLib.mediaRequestOptions.methodType = methodId;
        // In album mode the camera entry needs both hardware support and the caller's flag, while
        // in camera mode only hardware counts. singleSelected comes after maxNum, so it wins:
        // maxNum 9 with singleSelected gives 1. A maxNum of 0 or below keeps the existing value.
        if ("openAlbum".equals(methodId)) { //浏览图库
            if (maxNum > 0) {  //限制相册选择照片的数目。
                viewModelPicLib.mediaRequestOptions.maxNum = maxNum;
            }
            if (selectTogether) { //如果可以视频和图片同款同选，那么取消选择类型。
                viewModelPicLib.mediaRequestOptions.type = null;
            }
            if (singleSelected) {
                //只能选择一张图片
                viewModelPicLib.mediaRequestOptions.maxNum = 1;
            }
            if (viewModelPicLib.mediaRequestOptions.supportCamera) {
                viewModelPicLib.mediaRequestOptions.supportCamera = supportCamera;  //取决于外面要不要
            }
            viewModelPicLib.mediaRequestOptions.supportGif = supportGif;// 取决于外面是否支持 GIF
        }
        //用于设置相册的属性值
        if (folder != null && !"".equals(folder.trim()) && !folder.startsWith("/")) {
            viewModelPicLib.mediaRequestOptions.folder = folder;
        }
        // 是否支持图片编辑功能。
        viewModelPicLib.supportImageEdit = supportImageEdit;
        //剪裁
        if (!TextUtils.isEmpty(clipRatio)) {
            // Expects "W:H". For "16:9", scaleX becomes 16 and scaleY 9. For "16:x", the second
            // parse fails after 16 was stored, the catch resets width to 0, and height stays 0, so
            // both are 0. For "4:3:2", the split length is 3 and nothing is set.
            String[] split = clipRatio.split(":");
            if (split.length == 2) {
                int ratioWidth = 0;
                int ratioHeight = 0;
                try {
                    ratioWidth = Integer.parseInt(split[0]);
                    ratioHeight = Integer.parseInt(split[1]);
                } catch (Exception e) {
                    ratioWidth = 0;
                }
                viewModelPicLib.scaleX = ratioWidth;
                viewModelPicLib.scaleY = ratioHeight;
            }
        }
        // True only for image-only requests with editing enabled and the caller's flag on, plus
        // either a single-pick limit or camera mode. For example, openAlbum with type "image",
        // singleSelected and supportImageEdit gives maxNum 1, so the result is true.
        viewModelPicLib.singleJumpClip = viewModelPicLib.mediaRequestOptions.type == ConstLegacy.MediaType.SINGLE_FRAME_IMAGE &&
                viewModelPicLib.supportImageEdit && ((viewModelPicLib.mediaRequestOptions.maxNum == 1 && singleJumpClip)||("openCamera".equals(methodId)&& singleJumpClip));
    }

    //是不是支持拍照
    protected boolean checkCameraHardware() {
        // Requires any camera feature and at least one activity for both ACTION_IMAGE_CAPTURE and
        // ACTION_VIDEO_CAPTURE. If either query finds nothing, the camera counts as unsupported.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            Intent in = new Intent();
            boolean result = false;
            in.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
            List<ResolveInfo> listResponds = getPackageManager()
                    .queryIntentActivities(in,
                            PackageManager.MATCH_DEFAULT_ONLY);
            if (listResponds != null && listResponds.size() != 0) {
                in.setAction(MediaStore.ACTION_VIDEO_CAPTURE);
                listResponds = getPackageManager()
                        .queryIntentActivities(in,
                                PackageManager.MATCH_DEFAULT_ONLY);
                if (listResponds != null && listResponds.size() != 0) {
                    result = true;
                }
            }
            return result;
        } else {
            UniSdkUtils.d(TAG, "has no camera");
            return false;
        }
    }

    private boolean checkCameraAgain() {
        // Returns false whenever the camera is unsupported. In camera mode it also shows a toast
        // and finishes, so callers must not continue after a false result.
        if (!viewModelPicLib.mediaRequestOptions.supportCamera) {
            if ("openCamera".equals(viewModelPicLib.mediaRequestOptions.methodType)) {
                String content = ResUtil.getString(mContext,"picedit_not_support_camera");
                Toast.makeText(getApplicationContext(), content, Toast.LENGTH_SHORT).show();
                finish();
            }
            return false;
        }
        return true;
    }

    private void toCamera() {
        // A null type means mixed media, so a dialog lets the user choose photo or video. The
        // dialog is created once and reused on later calls.
        if (viewModelPicLib.mediaRequestOptions.type == null) {
            if (chooseDialog == null) {
                chooseDialog = new ChooseDialog(this, true, clickedButton -> {
                    if (clickedButton == ChooseDialog.ChooseClickListener.ClickType.IMAGE) {
                        takeMedia(ConstLegacy.MediaType.SINGLE_FRAME_IMAGE); //照相只能照片
                    } else if (clickedButton == ChooseDialog.ChooseClickListener.ClickType.VIDEO) {
                        takeMedia(ConstLegacy.MediaType.VIDEO); //摄像只能视频
                    }
                });
            }
            chooseDialog.show();
        } else {
            takeMedia(viewModelPicLib.mediaRequestOptions.type);
        }
    }

    @Override  //点击手机的后退键
    public void onBackPressed() {
        // Each step returns false when it used up the press, so one press undoes one layer, in
        // this order: external load, compression, edit state, fragment stack, bucket list. Only
        // when none is active does the system back run.
        if (!cancelLoadMediaFromOtherTask()) {
            return;
        }
        if (!cancelImageCompressionTask()) {
            return;
        }
        if (!handleEditState()) {
            return;
        }
        if(!quitFragment()){
            return;
        }
        if(!hideBucket()){
            return;
        }
        super.onBackPressed();
    }

    private boolean handleEditState() {
        // In single-jump-clip mode, edit state never blocks back. Otherwise a non-zero state is
        // reset to 0 and the press is consumed.
        if (viewModelPicLib.singleJumpClip) {
            return true;
        }
        Integer state = viewModelPicLib.editState.getValue();
        boolean result = true;
        if (state != null && state != 0) {
            result = false;
            viewModelPicLib.editState.setValue(0);
        }
        return result;
    }

    private boolean cancelLoadMediaFromOtherTask() {
        // A non-null static reference means an external load is in progress; it is cancelled and
        // the press is consumed.
        if (LoadMediaFromOtherTask.loadMediaFromOtherTask != null) {
            LoadMediaFromOtherTask.loadMediaFromOtherTask.cancel();
            return false;
        }
        return true;
    }

    private boolean cancelImageCompressionTask() {
        // Nulls the listener and zeroes the tag so results from cancelled tasks are dropped, then
        // hides the overlay. A copy of the planned output paths is posted with what = 1 after 4000
        // ms, a copy because the live list is cleared by the next processMedia.
        if (scaleImageLoadTasks.size() > 0) {
            onScaleCallbackListener = null;
            scaleImageLoadTasksTag = 0;
            viewModelPicLib.loadingCover.setValue(false);
            viewModelPicLib.processing.setValue(false);
            for (ScaleImageLoadTask task : scaleImageLoadTasks) {
                task.cancel();
            }
            scaleImageLoadTasks.clear();
            Message message = Message.obtain();
            message.obj = new LinkedList<>(compressedImageFilePaths);
            message.what = 1;
            HandlerUtils.PicHandler.getInstance().sendMessageDelayed(message, 4000);
            return false;
        }
        return true;
    }

    private boolean quitFragment() {
        // The last remaining fragment is never removed here, so back falls through to hideBucket
        // and the system. The returned pair feeds removeState with its first entry and
        // refreshState with its second.
        if (fragmentControl.getSize() > 1) {
            String[] states = fragmentControl.removeFragment();
            if(states != null ){
                viewModelPicLib.sysStatusController.removeState(states[0]);
                viewModelPicLib.sysStatusController.refreshState(states[1]);
            }
            return false;
        }
        return true;
    }

    private boolean hideBucket() {
        // An unset value counts as hidden; only an explicit true is reset and the press consumed.
        if (viewModelPicLib.showBucket.getValue() != null && viewModelPicLib.showBucket.getValue()) {
            viewModelPicLib.showBucket.setValue(false);
            return false;
        }
        return true;
    }

    private void processMedia() {
        viewModelPicLib.loadingCover.setValue(true);
        // Slots are indexed by selectedIndex - 1, so selected entries must carry 1-based indices
        // 1..n with no gaps. An index outside that range throws an ArrayIndexOutOfBoundsException.
        MediaInfoEntity[] results = new MediaInfoEntity[viewModelPicLib.selectedHolder.selectedList.size()];
        boolean[] processed = new boolean[viewModelPicLib.selectedHolder.selectedList.size()];
        Arrays.fill(processed, false);
        int[] maxSize = OtherUtils.getShowSize(this, viewModelPicLib.mediaRequestOptions.quality);
        UniSdkUtils.d(TAG, "showSize: " + maxSize[0] + " " + maxSize[1]);
        // Stale tags are ignored. Each result fills its slot, and the completing callback,
        // whichever task finishes last, sends the whole list.
        onScaleCallbackListener = (entity, tag) ->{
            if(tag != scaleImageLoadTasksTag){
                return;
            }
            results[entity.selectedIndex - 1] = entity;
            processed[entity.selectedIndex - 1] = true;
            if (processCompleted(processed)) {
                sendMedia(results);
            }
        };
        compressedImageFilePaths.clear();
        // A fresh tag per batch separates this run from any earlier cancelled one whose tasks
        // might still call back.
        scaleImageLoadTasksTag = System.currentTimeMillis();
        for (MediaInfoEntity mediaInfoEntity : viewModelPicLib.selectedHolder.selectedList) {
            int selectIndex = mediaInfoEntity.selectedIndex - 1;
            // 有的经过了编辑，并保存送过来，也可以直接送过来。
            MediaInfoEntity toSendOut = (mediaInfoEntity.editedEntity != null) ? mediaInfoEntity.editedEntity : mediaInfoEntity;
            // 视频和尺寸不超限的图片直接发出
            if (viewModelPicLib.mediaRequestOptions.quality == 0 ||
                    toSendOut.mediaType != ConstLegacy.MediaType.SINGLE_FRAME_IMAGE ||
                    toSendOut.width != 0 && toSendOut.height != 0
                            && toSendOut.width <= maxSize[0]
                            && toSendOut.height <= maxSize[1]) {
                // Sends the item as-is when quality is 0, when it is not a single-frame image, or
                // when both dimensions are known and within bounds (&& binds tighter than ||).
                // With bounds 1080x1920, a 1000x1500 image is sent directly, while a width of 0
                // (unknown) goes to compression.
                UniSdkUtils.d(TAG, "no process width: " + toSendOut.width + " height: " + toSendOut.height);
                results[selectIndex] = toSendOut;
                processed[selectIndex] = true;
            } else {
                //需要对图片再压一次。为了防止图片名称冲突，其名字末尾加上当前时间。
                String[] preAndSuf = OtherUtils.getPreSufFix(toSendOut.name, ".");
                // If getPreSufFix splits "photo.jpg" into "photo" and "jpg", the output is
                // "photo_uni_sdk_thumb_<millis>.jpg", so repeated sends never overwrite an earlier
                // file.
                String fileName = preAndSuf[0] + "_uni_sdk_thumb_" + System.currentTimeMillis() + "." + preAndSuf[1];
                //缓存到外部缓存目录
                compressedImageFilePaths.add(getExternalCacheDir() + File.separator + fileName);
                ScaleImageLoadTask task = new ScaleImageLoadTask(this, toSendOut, onScaleCallbackListener, maxSize, fileName,scaleImageLoadTasksTag);
                TaskExecutor.execute(task);
                scaleImageLoadTasks.add(task);
            }
        }
        // Covers the case where no compression was needed, including an empty selection: a
        // zero-length array counts as complete and an empty list is sent.
        if (processCompleted(processed)) {
            sendMedia(results);
        }
    }

    private boolean processCompleted(boolean[] processed) {
        // Only when every slot is filled does it clear the task list and hide the overlay; until
        // then it has no side effects.
        for (boolean b : processed) {
            if (!b) {
                return false;
            }
        }
        scaleImageLoadTasks.clear();
        viewModelPicLib.loadingCover.setValue(false);
        return true;
    }

    //返回给外面的数据
    private void sendMedia(MediaInfoEntity[] mediaInfoEntities) {
        // Results keep their selection order, since slot i holds selectedIndex i + 1. Code 1 marks
        // success, as opposed to -1 in extendFunc, and the activity finishes right after.
        Intent intent = new Intent();
        ArrayList<MediaInfoEntity> toSend = new ArrayList<>(mediaInfoEntities.length);
        Collections.addAll(toSend, mediaInfoEntities);
        intent.putParcelableArrayListExtra("result", toSend);
        intent.putExtra("code", 1);
        setResult(RES_CODE, intent);
        finish();
    }
}
