/*
 * Tracks whether the device is on Wi‑Fi, on mobile data or offline, and stops or restarts the
 * PharosProxy tasks when that changes. A lazily created single instance keeps the last seen
 * status: initialize records the starting value once, and change compares a fresh reading with it
 * and then stores the new one. Both readings come from the "getNetworkType" system parameter.
 */
package com.netease.pharos.network;

import android.content.Context;

import com.netease.pharos.PharosProxy;
import com.netease.pharos.util.LogUtil;
import com.netease.pharos.util.Util;

import java.util.Timer;
import java.util.TimerTask;

public class NetworkStatus {
    /**
     * Private so that instances come only from getInstance; the timer runs the delayed restart in
     * change.
     */
    private NetworkStatus() {
        sIsInit = false;
        sNeedRefresh = false;
        mTimer = new Timer();
    }

    public void initialize(Context context) {
        // Only the first call records a status, so later calls cannot overwrite a value that
        // change has set.
        if (!sIsInit) {
            sPreValidStatus = isConnectedWifi(context)
                    ? STATUS_WIFI
                    : isConnectedMobile(context)
                        ? STATUS_MOBILE
                        : STATUS_NONE;
            LogUtil.i("NetworkStatus",
                    "NetworkStatus [initialize] sPreValidStatus=" + sPreValidStatus);
            sIsInit = true;
        }
    }

    public void change(Context context) {
        LogUtil.i("NetworkStatus", "NetworkStatus [change]");
        // Set on every call, even when the status has not changed.
        Util.isNeedReadIp.set(true);
        int status = STATUS_NONE;
        if (isConnectedWifi(context)) {
            status = STATUS_WIFI;
            LogUtil.i("NetworkStatus", "连接的是WIFI网络");
        } else if (isConnectedMobile(context)) {
            status = STATUS_MOBILE;
            LogUtil.i("NetworkStatus", "连接的是移动网络");
        }

        boolean isNewConnected = status != STATUS_NONE;

        LogUtil.i("NetworkStatus",
                "NetworkStatus [change] 当前网络连接状态=" + isNewConnected +
                ", 之前的网络状态=" + sPreValidStatus);
        // 之前有网络连接，现在没有网络连接
        if (sPreValidStatus != STATUS_NONE && !isNewConnected) {
            LogUtil.i("NetworkStatus", "没有网络连接，停止掉所有任务");
            PharosProxy.getInstance().clean();
        }

        // 之前没有网络连接，现在有网络连接
        if (sPreValidStatus == STATUS_NONE && isNewConnected) {
            LogUtil.i("NetworkStatus", "有网络连接，重新启动所有任务");
            if (mTimer == null) {
                mTimer = new Timer();
            }
            // Going from offline to connected restarts the tasks 2000 ms later on the timer's
            // thread, not inline.
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    PharosProxy.getInstance().start();
                }
            }, 2000);
        }

        // Switching between the two connected types, such as Wi‑Fi (1) to mobile (2), cleans and
        // restarts at once, with no delay, and sets sNeedRefresh.
        if (sPreValidStatus != STATUS_NONE &&
                isNewConnected &&
                status != sPreValidStatus) {
            LogUtil.i("NetworkStatus", "网络状态发生了改变，原来是" + sPreValidStatus + ", 现在是" + status);
            PharosProxy.getInstance().clean();
            PharosProxy.getInstance().start();
            sNeedRefresh = true;
        }

        // Offline is stored too, so the next connection counts as a reconnect.
        sPreValidStatus = status;
    }

    public static NetworkStatus getInstance() {
        if (sNetworkStatus == null) {
            sNetworkStatus = new NetworkStatus();
        }
        return sNetworkStatus;
    }

    private boolean isConnectedWifi(Context context) {
        String netTpe = Util.getSystemParams("getNetworkType");
        // Case is ignored; any other value, including null, gives false.
        if ("wifi".equalsIgnoreCase(netTpe)) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isConnectedMobile(Context context) {
        String netTpe = Util.getSystemParams("getNetworkType");
        if ("mobile".equalsIgnoreCase(netTpe)) {
            return true;
        } else {
            return false;
        }

    }

    private static NetworkStatus sNetworkStatus;
    /**
     * Status codes that initialize and change compare.
     */
    private final int STATUS_NONE = 0;
    private final int STATUS_WIFI = 1;
    private final int STATUS_MOBILE = 2;

    private int sPreValidStatus;

    private boolean sNeedRefresh = false;
    private boolean sIsInit;
    private Timer mTimer;

}
