/*
 * Tells whether the device has an active network, and whether that network is a connected Wi-Fi or
 * mobile link, through one shared instance. init must be given a Context first, or every query
 * sees no network info and answers false. All three checks call getNetworkInfo, which asks
 * ConnectivityManager for the active network and logs and swallows any exception.
 */
package com.netease.androidcrashhandler.wifi4g;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.netease.androidcrashhandler.util.LogUtils;

public class WifiCore {

    private static final String TAG = "WifiCore";
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static WifiCore sWifiCore;
    /**
     * Stays null until init, and getNetworkInfo returns null while it is.
     */
    private Context mContext = null;

    private WifiCore() {
    }

    public static WifiCore getInstance() {
        if (sWifiCore == null) {
            sWifiCore = new WifiCore();
        }
        return sWifiCore;
    }

    public void init(Context context) {
        mContext = context;
    }

    public NetworkInfo getNetworkInfo() {
        if (mContext == null) {
            return null;
        }
        NetworkInfo info = null;
        try {
            ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connManager != null) {
                info = connManager.getActiveNetworkInfo();
            }
        } catch (Exception e) {
            LogUtils.w(TAG, "NetworkStatus [getNetworkInfo]= " + e);
        }
        return info;
    }

    public boolean isConnectedWifi() {
        NetworkInfo networkInfo = getNetworkInfo();
        if (networkInfo == null) {
            LogUtils.i("trace", "WifiCore [isConnectedWifi] NetworkInfo is null");
            return false;
        }
        LogUtils.i("trace", "WifiCore [isConnectedWifi] info.isConnected=" + networkInfo.isConnected() + ", info.getType=" + networkInfo.getType());
        // An active Wi-Fi network that is not yet connected still gives false.
        return networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public boolean isConnectedMobile() {
        NetworkInfo networkInfo = getNetworkInfo();
        if (networkInfo == null) {
            LogUtils.i("trace", "WifiCore [isConnectedMobile] NetworkInfo is null");
            return false;
        }
        LogUtils.i("trace", "WifiCore [isConnectedMobile] info.isConnected=" + networkInfo.isConnected() + ", info.getType=" + networkInfo.getType());
        return networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public boolean isConnectNet() {
        // Checks only that an active network exists, not isConnected as the two methods above do.
        return getNetworkInfo() != null;
    }


}
