/*
 * Reports whether a network, or an unmetered one, is usable. It relies on the system
 * ConnectivityManager cached by init, and for models that are not oversea it first checks a JSON
 * network snapshot from UniBaseUtil. On API 21 and later, init also registers a callback. When a
 * network appears, the callback passes the manager to NetworkTimeoutRetryUtil. When link
 * properties change, it sends an empty message to the client Worker.
 */
package com.dev.downloader.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.text.TextUtils;

import com.dev.downloader.model.BaseModel;
import com.dev.downloader.thread.Worker;

import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class ConnectivityUtil {

    private static final String TAG = ConnectivityUtil.class.getSimpleName();

    /**
     * Set once by init. Until then isNetworkAvailable treats the network as up and both Wi-Fi
     * checks return false.
     */
    private static ConnectivityManager manager = null;

    public static void init(Context context) {
        if (null == manager) {
            manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        } else {
            // Later calls return here, so the callback is registered only once.
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // An empty request matches any network, so the callback fires for every network the
            // system reports.
            NetworkRequest request = new NetworkRequest.Builder().build();

            manager.registerNetworkCallback(request, new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);
                    LogUtil.i(TAG, "network onAvailable: " + network + ", " + manager.isActiveNetworkMetered());
                    NetworkTimeoutRetryUtil.getInstance().delayNetworkCheck(manager);
                }

                @Override
                public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
                    super.onLinkPropertiesChanged(network, linkProperties);
                    LogUtil.i(TAG, "network onLinkPropertiesChanged: " + network + "," + linkProperties);
                    // Worker does nothing for this code itself, so the message only reaches the
                    // callbacks registered on the client Worker.
                    Worker.getClientInstance().sendEmptyMessage(-206);
                }
            });
        }
    }

    public static boolean isNetworkAvailable(BaseModel baseModel) {
        // A null model takes the snapshot path.
        if (null != baseModel && baseModel.isOversea()) {
            return isNetworkAvailable();
        }
        return isNetworkAvailableFrequently();
    }

    // Treated as available while the manager is not initialized.
    private static boolean isNetworkAvailable() {
        if (null == manager) {
            return true;
        }
        NetworkInfo activeNetworkInfo = manager.getActiveNetworkInfo();
        return null != activeNetworkInfo && activeNetworkInfo.isAvailable();
    }

    private static boolean isNetworkAvailableFrequently() {
        try {
            // Empty snapshot text falls through to return true. A parse error, or a null string
            // from getNetworkInfoJson failing on trim, falls back to the manager.
            String json = UniBaseUtil.getNetworkInfoJson().trim();
            if (!TextUtils.isEmpty(json)) {
                JSONObject jsonObject = new JSONObject(json);
                // A missing isConnected key defers to the manager; only an explicit false returns
                // false without asking it.
                if (!jsonObject.has("isConnected") || jsonObject.optBoolean("isConnected")) {
                    return isNetworkAvailable();
                }
                return false;
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "isNetworkAvailableFrequently: " + e);
            return isNetworkAvailable();
        }
        return true;
    }

    public static boolean isWifiAvailable(BaseModel baseModel) {
        if (null != baseModel && baseModel.isOversea()) {
            return isWifiAvailable();
        }
        return isWifiAvailableFrequently();
    }

    private static boolean isWifiAvailable() {
        if (!isNetworkAvailable()) {
            return false;
        }
        if (null == manager) {
            return false;
        }
        // Being unmetered stands in for Wi-Fi here, so any unmetered active network passes.
        return !manager.isActiveNetworkMetered();
    }

    private static boolean isWifiAvailableFrequently() {
        if (!isNetworkAvailableFrequently()) {
            return false;
        }
        if (null == manager) {
            return false;
        }
        return !manager.isActiveNetworkMetered();
    }
}
