/*
 * Lazily built singleton of device and app fields. The private constructor fills them once, and
 * the getters return the stored strings. A lookup that fails leaves its field at the default given
 * in its declaration.
 */
package com.netease.download.downloader;

import android.os.Build;

import com.dev.downloader.utils.LogUtil;
import com.dev.downloader.utils.UniBaseUtil;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.modules.api.ModulesManager;

/**
 * 旧版上报里设备和应用的信息，首次取用时从 deviceInfo 模块和 UniSDK 读取
 */
public class DownloadInitInfo {
    private static final String TAG = "DownloadInitInfo";
    private static DownloadInitInfo sDownloadInitInfo;

    private String mTransid = "";
    private String mUdid = "";
    /**
     * The OS fields take their values from Build at construction and are not looked up again.
     */
    private String mOsName = "android";
    private String mOsVer = Build.VERSION.RELEASE;
    private String mMobileType = Build.MODEL;
    private String mTimeZone = "";
    private String mAreaZone = "";
    private String mImsi = "LawNotPermitted";
    private String mAppChannel = "";
    private String mProjectId = "";
    private String mUnisdkVersion = "";
    private String mUnisdkChannelVersion = "";

    private DownloadInitInfo() {
        // Device lookups and SDK lookups sit in separate try blocks, so a failure in one still
        // lets the other run. Within a block, a throw leaves the later fields at their defaults: a
        // failing getTimeZone leaves mTimeZone and mAreaZone empty, while mUdid is kept.
        try {
            mTransid = UniBaseUtil.getTransId();
            mUdid = deviceInfo("getUDID");
            mTimeZone = deviceInfo("getTimeZone");
            mAreaZone = deviceInfo("getAreaZone");
        } catch (Throwable e) {
            LogUtil.w(TAG, "" + e);
        }
        try {
            mUnisdkVersion = SdkMgr.getBaseVersion();
            mAppChannel = SdkMgr.getInst().getAppChannel();
            // Both casts go through SdkBase to reach getSdkInstMap. A missing download entry
            // leaves mUnisdkChannelVersion empty, and a failed cast is caught below.
            SdkBase download = (SdkBase) ((SdkBase) SdkMgr.getInst()).getSdkInstMap().get("download");
            if (download != null) {
                mUnisdkChannelVersion = download.getSDKVersion();
            }
        } catch (Throwable e) {
            LogUtil.w(TAG, "" + e);
        }
    }

    /**
     * Builds the argument JSON by string concatenation, e.g. getUDID gives {"methodId":"getUDID"}.
     * methodId is not escaped, so it must be a plain identifier, as the three ids passed here are.
     */
    private static String deviceInfo(String methodId) {
        return ModulesManager.getInst().extendFunc("orbit2.8.2", "deviceInfo", "{\"methodId\":\"" + methodId + "\"}");
    }

    /**
     * The constructor runs once, on the first caller's thread and under the class lock. The values
     * are not refreshed afterwards.
     */
    public static synchronized DownloadInitInfo getInstances() {
        if (sDownloadInitInfo == null) {
            sDownloadInitInfo = new DownloadInitInfo();
        }
        return sDownloadInitInfo;
    }

    public String getmTransid() {
        return mTransid;
    }

    public String getmUdid() {
        return mUdid;
    }

    public String getmOsName() {
        return mOsName;
    }

    public String getmOsVer() {
        return mOsVer;
    }

    public String getmMobileType() {
        return mMobileType;
    }

    public String getmTimeZone() {
        return mTimeZone;
    }

    public String getmAreaZone() {
        return mAreaZone;
    }

    public String getmImsi() {
        return mImsi;
    }

    public String getmAppChannel() {
        return mAppChannel;
    }

    public String getProjectId() {
        return mProjectId;
    }

    public String getmUnisdkVersion() {
        return mUnisdkVersion;
    }

    public String getmUnisdkChannelVersion() {
        return mUnisdkChannelVersion;
    }
}
