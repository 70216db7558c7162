/*
 * Loads the localized UI strings into one static I18nInfo shared by all callers. preGMStrings
 * first copies a strings zip from assets into the app files directory on a background thread, then
 * unpacks it into files/gmbridge. loadData reads string.<language>.json from that directory, falls
 * back to the same name under assets, and parses the JSON into a new I18nInfo. getI18nInfo and
 * setI18nInfo read and replace that shared instance.
 */
package com.netease.unisdk.gmbridge5.data;

import android.content.Context;
import android.text.TextUtils;

import com.netease.unisdk.gmbridge5.log.NgLog;
import com.netease.unisdk.gmbridge5.utils.FileUtil;

import java.io.File;

import org.json.JSONObject;

public class I18nManager {

    /**
     * Stays null until loadData parses some JSON or setI18nInfo is called. It is a plain static
     * with no locking.
     */
    private static I18nInfo sI18nInfo;

    private static final String TAG = "gm_bridge#i18n";

    /**
     * Used both as the asset name and as the name of the copy in the files directory. preGMStrings
     * treats that copy's existence as "already done".
     */
    private static final String ASSETS_ZIP = "gmbridge_strings.zip";

    /**
     * %s is the language passed to loadData, so "en" becomes gmbridge/string.en.json inside
     * assets.
     */
    private static final String ASSETS_STRING_JSON = "gmbridge/string.%s.json";

    /**
     * 后台将assets中的字符串压缩包复制到files目录并解压
     */
    public static void preGMStrings(final Context context) {
        NgLog.d(TAG, "preGMStrings...");
        // The copy and unzip run on a new thread, so this method returns at once. A loadData call
        // made right after it may find no unpacked file and read from assets instead.
        new Thread(new Runnable() {
            @Override
            public void run() {
                File zip = new File(context.getFilesDir(), ASSETS_ZIP);
                NgLog.d(TAG, "zip path : " + zip.getAbsolutePath());
                NgLog.d(TAG, "zip.exists() : " + zip.exists());
                // Only the zip's presence is checked. Once it is copied, later calls skip both the
                // copy and the unzip, even if an earlier unzip failed.
                if (!zip.exists()) { //不存在，copy
                    // Unpacking is attempted only when copyFileFromAssets reports success.
                    if (FileUtil.copyFileFromAssets(context, ASSETS_ZIP, zip.getAbsolutePath())) {
                        File dir = new File(context.getFilesDir(), "gmbridge");
                        NgLog.d(TAG, "dir : " + dir.getPath());
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }
                        // An unzip failure is only printed. The zip remains in place, so later
                        // calls will not retry.
                        try {
                            FileUtil.unZipFolder(zip.getAbsolutePath(), dir.getAbsolutePath());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }).start();

    }

    /**
     * Runs on the caller's thread and, on success, replaces the shared I18nInfo with one built for
     * the given language.
     */
    public static void loadData(Context context, String language) {
        NgLog.d(TAG, "loadData : " + language);
        String freeString = null;
        File dir = new File(context.getFilesDir(), "gmbridge");
        if (dir.exists()) {  //read from file
            // For language "en" this looks for files/gmbridge/string.en.json.
            String name = String.format("string.%s.json", language);
            File file = new File(dir, name);
            NgLog.d(TAG, "read sd card, file path: " + file.getPath());
            NgLog.d(TAG, "read sd card, file isExists: " + file.exists());
            if (file.exists()) {
                NgLog.d(TAG, "load from : " + file.getAbsolutePath());
                freeString = FileUtil.readFile(file.getAbsolutePath(), "UTF-8");
            }
        }
        // Reached when the directory or file is missing, or when readFile gives an empty result.
        if (TextUtils.isEmpty(freeString)) { //兜底：加载assets jsonString
            NgLog.d(TAG, "read Assets");
            freeString = FileUtil.readAssetsFileAsString(context, String.format(ASSETS_STRING_JSON, language));
        }

        // When both sources are empty, the method returns and leaves any previously loaded
        // I18nInfo, or null, untouched.
        if (TextUtils.isEmpty(freeString)) return;
        try {
            // Malformed JSON throws here, before sI18nInfo is reassigned, so the previous instance
            // survives and the catch only logs.
            JSONObject jsonObject = new JSONObject(freeString);
            sI18nInfo = new I18nInfo();
            // optString returns "" for a missing key, so absent entries become empty strings
            // rather than null.
            sI18nInfo.mASButtonTitleCamera = jsonObject.optString("ASButtonTitleCamera");
            sI18nInfo.mASButtonTitleLibrary = jsonObject.optString("ASButtonTitleLibrary");
            sI18nInfo.mFloatAlertTittle1 = jsonObject.optString("float_alert_tittle1");
            sI18nInfo.mFloatAlertTittle2 = jsonObject.optString("float_alert_tittle2");
            sI18nInfo.mFloatAlertCancel = jsonObject.optString("float_alert_cancel");
            sI18nInfo.mFloatAlertOk = jsonObject.optString("float_alert_ok");
            sI18nInfo.mFloatClose = jsonObject.optString("float_view_close");
            sI18nInfo.mSetCameraPermissionInAppTip = jsonObject.optString("android_set_camera_permission_tip");
            // When the Android-specific key is missing or empty, the
            // PHOTOLIBRARY_NOT_AVAILABLE_MSG text is used instead.
            if (TextUtils.isEmpty(sI18nInfo.mSetCameraPermissionInAppTip)) {
                sI18nInfo.mSetCameraPermissionInAppTip = jsonObject.optString("PHOTOLIBRARY_NOT_AVAILABLE_MSG");
            }
            sI18nInfo.mCameraPermissionInAppTip = jsonObject.optString("android_camera_permission_tip");
            sI18nInfo.mStoragePermissionInAppTip = jsonObject.optString("android_storage_permission_tip");
            sI18nInfo.mRecordPermissionInAppTip = jsonObject.optString("android_record_permission_tip");
            sI18nInfo.mNeedCameraPermission = jsonObject.optString("need_camera_permission");
            sI18nInfo.mNeedRecordPermission = jsonObject.optString("need_record_permission");
            sI18nInfo.mNeedStoragePermission = jsonObject.optString("need_storage_permission");
            sI18nInfo.mSetStoragePermissionInAppTip = jsonObject.optString("android_set_storage_permission_tip");
            sI18nInfo.mSetRecordPermissionInAppTip = jsonObject.optString("android_set_record_permission_tip");

            sI18nInfo.mSaveImageTittle = jsonObject.optString("android_need_save_image_tittle");
            sI18nInfo.mSaveImageCancel = jsonObject.optString("android_save_image_cancel");
            sI18nInfo.mSaveImageOk = jsonObject.optString("android_need_save_image_ok");
            sI18nInfo.mSaveImageSuccessTip = jsonObject.optString("android_need_save_image_success_tip");
            sI18nInfo.mSaveImageFailTip = jsonObject.optString("android_need_save_image_fail_tip");
        } catch (Exception e) {
            NgLog.w(TAG, "i18n Exception  : " + e.getMessage());
        }
    }

    /**
     * Returns null if neither loadData nor setI18nInfo has produced an instance yet.
     */
    public static I18nInfo getI18nInfo() {
        return sI18nInfo;
    }

    /**
     * Replaces the shared instance without copying it; passing null makes getI18nInfo return null
     * again.
     */
    public static void setI18nInfo(I18nInfo i18n) {
        I18nManager.sI18nInfo = i18n;
    }
}
