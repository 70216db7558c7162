package com.netease.mpay.oversea.config2;

import android.os.Bundle;
import android.text.TextUtils;

import com.netease.mpay.oversea.GameLanguage;
import com.netease.mpay.oversea.link.LinkAccount;
import com.netease.mpay.oversea.widget.log.Logger;

public class AppSettings {
    public boolean permissionRequestEnabled = false;
    public boolean permissionRetryEnabled = true;
    public boolean permissionRequested = false;
    public boolean debugEnabled;
    public String skinPath = null;
    public String host = "https://api.service.example";
    public boolean hasMinor = false;
    public String defaultHost = "https://api.service.example";
    public GameLanguage language = GameLanguage.EN;
    public String extraInfo = "";
    public int retryCount = 3;
    public boolean saveImage = true;

    private boolean firstLogin = true;
    private boolean firstOpen = true;

    public int getRetryCount() {
        return retryCount;
    }

    public synchronized void setFirstOpen(boolean firstOpen) {
        Logger.log("setFirstOpen:" + firstOpen);
        this.firstOpen = firstOpen;
    }

    public synchronized boolean isFirstOpen() {
        Logger.log("isFirstOpen:" + firstOpen);
        return firstOpen;
    }

    public void resetHost() {
        host = defaultHost;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setHost(String host) {
        if (!TextUtils.isEmpty(host)) {
            defaultHost = host;
            this.host = host;
        }
    }

    public void saveState(Bundle outState) {
        if (null == outState) {
            return;
        }

        outState.putBoolean("enableRequestPermission", permissionRequestEnabled);
        outState.putBoolean("enableRequestPermissionRetry", permissionRetryEnabled);
        outState.putBoolean("hasRequestPermission", permissionRequested);
        outState.putString("skinPath", skinPath);
        outState.putBoolean("isFirstLogin", firstLogin);
        outState.putString("default_host", defaultHost);
        outState.putString("host", host);
        outState.putInt("language", language.index());
        outState.putBoolean("save_image", saveImage);
        outState.putBoolean("has_minor", hasMinor);
        outState.putBoolean("is_first_open", firstOpen);
    }

    public void restoreState(Bundle savedInstanceState) {
        if (null == savedInstanceState) {
            return;
        }

        permissionRequestEnabled = savedInstanceState.getBoolean("enableRequestPermission");
        permissionRetryEnabled = savedInstanceState.getBoolean("enableRequestPermissionRetry", true);
        permissionRequested = savedInstanceState.getBoolean("hasRequestPermission", true);
        skinPath = savedInstanceState.getString("skinPath", "");
        firstLogin = savedInstanceState.getBoolean("isFirstLogin", false);
        defaultHost = savedInstanceState.getString("default_host", "https://api.service.example");
        host = savedInstanceState.getString("host", "https://api.service.example");
        int langIdx = savedInstanceState.getInt("language", GameLanguage.EN.index());
        language = GameLanguage.getInstance(langIdx);
        saveImage = savedInstanceState.getBoolean("save_image", true);
        hasMinor = savedInstanceState.getBoolean("has_minor");
        firstOpen = savedInstanceState.getBoolean("is_first_open", false);
    }

    public synchronized boolean isFirstLogin() {
        return firstLogin;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public synchronized void setFirstLogin(boolean firstLogin) {
        this.firstLogin = firstLogin;
        LinkAccount.getInstance().updateCouldRestore(this.firstLogin);
    }

}
