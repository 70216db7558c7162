/*
 * Copies launch-intent extras into static GmSettings fields and NgLog's debug flag, and installs
 * any I18nInfo passed along, all before the parent activity builds the page. Missing int extras
 * become 0, missing strings null, and a missing debug flag false. On destroy it clears the i18n
 * info and ends its own process.
 */
package com.netease.unisdk.gmbridge5.activity;

import android.content.Intent;
import android.os.Bundle;

import com.netease.unisdk.gmbridge5.GmSettings;
import com.netease.unisdk.gmbridge5.data.I18nInfo;
import com.netease.unisdk.gmbridge5.data.I18nManager;
import com.netease.unisdk.gmbridge5.log.NgLog;

/**
 * 从启动 Intent 读取 GmSettings 参数与 I18n 信息，再创建 GM 网页界面
 */
public class GMWebviewActivityEx3 extends GMWebviewActivity {

    /**
     * Extra key under which a parcelable I18nInfo is passed in the launch intent.
     */
    public static final String GM_I18N_INFO = "GM_I18N_INFO";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // With no intent, each GmSettings field keeps whatever value it already held in this
        // process.
        if (intent != null) {
            GmSettings.ORIENTATION = intent.getIntExtra("ORIENTATION", 0);
            GmSettings.THEME_TRANSLUCENT = intent.getIntExtra("THEME_TRANSLUCENT", 0);
            GmSettings.CUTOUT_MODE_SHORT_EDGES = intent.getIntExtra("CUTOUT_MODE_SHORT_EDGES", 0);
            GmSettings.CUTOUT_MARGIN = intent.getIntExtra("CUTOUT_MARGIN", 0);
            GmSettings.CUTOUT_BLACK_BORDER = intent.getIntExtra("BLACK_BORDER", 0);
            GmSettings.CUTOUT_BLACK_BORDER_COLOR = intent.getStringExtra("BLACK_BORDER_COLOR");
            GmSettings.WEBVIEW_BACKGROUND_COLOR = intent.getStringExtra("WEBVIEW_BACKGROUND_COLOR");
            GmSettings.ENABLE_UNISDK_PERMISSION_TIPS = intent.getIntExtra("ENABLE_UNISDK_PERMISSION_TIPS", 0);
            GmSettings.UNISDK_PERMISSION_TIPS = intent.getStringExtra("UNISDK_PERMISSION_TIPS");
            GmSettings.UNISDK_GM_PERMISSION_RECORD_TIPS = intent.getStringExtra("UNISDK_GM_PERMISSION_RECORD_TIPS");
            GmSettings.USERAGENT_CHANNEL = intent.getStringExtra("USERAGENT_CHANNEL");
            GmSettings.USERAGENT_UDID = intent.getStringExtra("USERAGENT_UDID");
            GmSettings.USERAGENT_EXTEND = intent.getStringExtra("USERAGENT_EXTEND");
            GmSettings.UNISDK_PERMISSION_TIPS2 = intent.getStringExtra("UNISDK_PERMISSION_TIPS2");
            GmSettings.DONT_SHOW_LOADING_DIALOG_WHEN_WAIT_TOKEN = intent.getIntExtra("DONT_SHOW_LOADING_DIALOG_WHEN_WAIT_TOKEN", 0);
            GmSettings.DONT_SET_SCREEN_ORIENTATION_SENSOR_WHEN_PLAY_VIDEO = intent.getIntExtra("DONT_SET_SCREEN_ORIENTATION_SENSOR_WHEN_PLAY_VIDEO", 0);
            GmSettings.GM_WEBVIEW_SINGLE_PROCESS = intent.getIntExtra("GM_WEBVIEW_SINGLE_PROCESS", 0);
            GmSettings.CAMERA_PERMISSION = intent.getIntExtra("CAMERA_PERMISSION", 0);
            GmSettings.GM_SHOW_LOADING = intent.getIntExtra("GM_SHOW_LOADING", 0);
            GmSettings.GM_USE_FONTS = intent.getIntExtra("GM_USE_FONTS", 0);
            NgLog.isDebug = intent.getBooleanExtra("NGLOG_ISDEBUG", false);

            Object object = intent.getParcelableExtra(GM_I18N_INFO);
            if (object != null) {
                // The cast requires the parcelable to be an I18nInfo; any other type throws
                // ClassCastException.
                I18nInfo i18nInfo = (I18nInfo) object;
                I18nManager.setI18nInfo(i18nInfo);
            }
        }
        // The parent's onCreate runs last, so any settings or i18n data it reads while building
        // the page are already in place.
        super.onCreate(savedInstanceState);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        I18nManager.setI18nInfo(null);
        // Ends the whole current process, so the static state set in onCreate is lost along with
        // any other component running in that process.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
