/*
 * Serves two extend-function ids: one reports whether a cellular and a Wi-Fi network are currently
 * usable, and one binds a socket descriptor supplied by the caller to one of those networks.
 * extendFunc routes calls by method id and by the switch and action fields. Opening the listener
 * registers two long-lived network requests; their callbacks store the current Network in volatile
 * fields and push a report with wwan and wlan booleans through sdk.extendFuncCall. Binding reads
 * those fields, or, when neither listener is registered, makes a one-shot request and binds when
 * its first callback fires. Closing unregisters both requests and clears the fields, so a later
 * open registers them again.
 */
package com.netease.ntunisdk.extend;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;

import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.UniSdkUtils;

import java.io.FileDescriptor;
import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkCardManager implements ExtendFuncManager.ExtendFuncInterface {

    private static final String TAG = "NetworkCardManager";

    /**
     * Ids this handler answers to; extendFunc compares them case-insensitively.
     */
    private static final String[] METHODIS = {
            "monitorNetworkCardState",
            "bindNetworkCard"
    };
    /**
     * DEFAULT covers any type string other than "wwan" or "wlan"; startBindNetworkCard picks no
     * network for it.
     */
    enum NetworkType{
        DEFAULT,
        MOBILE,
        WIFI
    }
    /**
     * Set and cleared from ConnectivityManager callback threads and read by bind and report calls,
     * hence volatile; null means no usable network of that kind is known.
     */
    private volatile Network mobileNetwork = null;
    private volatile Network wifiNetwork = null;

    /**
     * Non-null only while the matching request is registered; these double as the initialized flag
     * checked by readNetworkCardState, startNetworkCardStateListener and startBindNetworkCard.
     */
    private ConnectivityManager.NetworkCallback mobileRequestCallback;
    private ConnectivityManager.NetworkCallback wifiRequestCallback;

    @Override
    public String[] getMethodIds() {
        return METHODIS;
    }

    @Override
    public void extendFunc(String methodid, JSONObject json, SdkBase sdk, Context context) {
        // Any exception escaping the branches below is dropped without a log or reply.
        try {
            if ("monitorNetworkCardState".equalsIgnoreCase(methodid)) {
                String switchString = json.optString("switch", "");
                String action = json.optString("action", "");

                // switch wins over action, so {"switch":"1","action":"readState"} only opens the
                // listener; readState runs only when switch is neither "1" nor "0", for example
                // when it is missing and defaults to "".
                if (switchString.equals("1")) {
                    openNetworkCardStateListener(json, sdk, context);
                } else if (switchString.equals("0")) {
                    closeNetworkCardListener(json, context);
                }else if(action.equals("readState")){
                    readNetworkCardState(sdk, json);
                }
            } else if ("bindNetworkCard".equalsIgnoreCase(methodid)) {
                bindNetworkCard(json, sdk, context);
            }
        } catch (Exception e) {
        }
    }
    private void openNetworkCardStateListener(JSONObject json, SdkBase sdk, Context context) {
        try {
            UniSdkUtils.i(TAG, "openNetworkCardStateListener extendFunc: " + json.toString());
            // startNetworkCardStateListener also needs API 23, so on 21 and 22 nothing is
            // registered.
            if (Build.VERSION.SDK_INT >= 21) {
                startNetworkCardStateListener(context, sdk);
            }
        } catch (Exception e) {
            UniSdkUtils.d(TAG, "openNetworkCardStateListener Exception: " + e.getMessage());
        }
    }

    private void bindNetworkCard(JSONObject json, SdkBase sdk, Context context) {
        try {
            UniSdkUtils.i(TAG, "bindNetworkCard extendFunc: " + json.toString());
            // getString and getInt throw when "type" or "fd" is missing, which lands in the catch
            // below and replies with result false.
            String type = json.getString("type");
            int fd = json.getInt("fd");
            NetworkType networkType = NetworkType.DEFAULT;

            if (type.equals("wwan")) {
                networkType = NetworkType.MOBILE;
            } else if (type.equals("wlan")) {
                networkType = NetworkType.WIFI;
            }

            // On older releases no reply is sent; startBindNetworkCard also returns silently below
            // API 23.
            if (Build.VERSION.SDK_INT >= 21) {
                startBindNetworkCard(networkType, fd, json, sdk, context);
            }
        } catch (Exception e) {
            try {
                // The reply is the request JSON with result added, so fields such as type and fd
                // are echoed back to the caller.
                json.put("result", false);
                UniSdkUtils.i(TAG, "bindNetworkCard return: " + json);
                sdk.extendFuncCall(json.toString());
            } catch (JSONException e1) {
                UniSdkUtils.d(TAG, "bindNetworkCard extendFuncCall Exception: " + e1.getMessage());
            }
            UniSdkUtils.d(TAG, "bindNetworkCard Exception: " + e.getMessage());
        }
    }

    /**
     * Registers the cellular and Wi-Fi requests once; every later availability change sends a
     * state report through callbackNetworkCardState.
     */
    private void startNetworkCardStateListener(Context context, SdkBase sdk) {
        try {
            // 避免重复注册
            if (mobileRequestCallback != null || wifiRequestCallback != null) {
                UniSdkUtils.i(TAG, "startNetworkCardStateListener: Initialized");
                return;
            }

            if (Build.VERSION.SDK_INT >= 23) {
                ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                // Asks for an internet-capable, non-VPN, unrestricted network on cellular
                // transport with Wi-Fi removed; the Wi-Fi request below mirrors it with the
                // transports swapped.
                NetworkRequest mobileNetWorkRequest = new NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
                        .removeTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                        .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                        .build();

                NetworkRequest wifiNetWorkRequest = new NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
                        .removeTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                        .build();

                // onAvailable stores the network, onLosing clears it at once without waiting for
                // the loss, and onLost clears it only when the lost network is the stored one, so
                // losing an older network does not wipe a newer one; each event sends a fresh
                // report.
                mobileRequestCallback = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        super.onAvailable(network);
                        mobileNetwork = network;

                        UniSdkUtils.i(TAG, "MobileNetwork: onAvailable");
                        callbackNetworkCardState(sdk,null);
                    }

                    @Override
                    public void onLosing(Network network, int maxMsToLive) {
                        super.onLosing(network, maxMsToLive);
                        mobileNetwork = null;
                        UniSdkUtils.i(TAG, "MobileNetwork: onLosing");
                        callbackNetworkCardState(sdk,null);
                    }

                    @Override
                    public void onLost(Network network) {
                        super.onLost(network);
                        if (network.equals(mobileNetwork)) {
                            mobileNetwork = null;
                        }
                        UniSdkUtils.i(TAG, "MobileNetwork: onLost");
                        callbackNetworkCardState(sdk,null);
                    }
                };
                // The request stays active, and its callbacks keep firing, until
                // closeNetworkCardListener unregisters it.
                cm.requestNetwork(mobileNetWorkRequest, mobileRequestCallback);

                wifiRequestCallback = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        super.onAvailable(network);
                        wifiNetwork = network;

                        UniSdkUtils.i(TAG, "WifiNetwork: onAvailable");
                        callbackNetworkCardState(sdk,null);
                    }

                    @Override
                    public void onLosing(Network network, int maxMsToLive) {
                        super.onLosing(network, maxMsToLive);
                        wifiNetwork = null;

                        UniSdkUtils.i(TAG, "WifiNetwork: onLosing");
                        callbackNetworkCardState(sdk,null);
                    }

                    @Override
                    public void onLost(Network network) {
                        super.onLost(network);
                        if (network.equals(wifiNetwork)) {
                            wifiNetwork = null;
                        }

                        UniSdkUtils.i(TAG, "WifiNetwork: onLost");
                        callbackNetworkCardState(sdk,null);
                    }
                };
                // If this call throws, the cellular request is already registered while
                // wifiRequestCallback is set but unregistered; the catch only logs.
                cm.requestNetwork(wifiNetWorkRequest, wifiRequestCallback);

            }
        } catch (Exception e) {
            UniSdkUtils.d(TAG, "startNetworkCardStateListener Exception: " + e.getMessage());
        }
    }

    /**
     * Replies to a readState query with the current wwan and wlan flags plus a string result,
     * unlike the boolean result used by binding.
     */
    private void readNetworkCardState(SdkBase sdk, JSONObject json){
        try{
            // "success" needs both requests registered; a single one reports "failed" even though
            // its flag may still be true.
            if (mobileRequestCallback != null && wifiRequestCallback != null) {
                json.put("result","success");
                callbackNetworkCardState(sdk,json);
                UniSdkUtils.i(TAG, "readNetworkCardState: Initialized");
            }else{
                json.put("result","failed");
                callbackNetworkCardState(sdk,json);
                UniSdkUtils.i(TAG, "readNetworkCardState: Not Initialized");
            }
        }catch (Exception e){
            UniSdkUtils.d(TAG, "readNetworkCardState Exception: " + e.getMessage());
        }
    }
    /**
     * Adds methodId, wwan and wlan to the given JSON, or to a new object for callback events,
     * keeping any fields already there; with only cellular up this sends
     * {"methodId":"monitorNetworkCardState","wwan":true,"wlan":false}.
     */
    private void callbackNetworkCardState(SdkBase sdk,JSONObject json) {
        try {
            UniSdkUtils.d(TAG, "callbackNetworkCardState, json: "+json);
            if (json == null){
                json = new JSONObject();
            }
            json.put("methodId", "monitorNetworkCardState");
            json.put("wwan", mobileNetwork != null);
            json.put("wlan", wifiNetwork != null);

            UniSdkUtils.d(TAG, "callbackNetworkCardState return: " + json);
            // sdk comes from the call that opened the listener; a null sdk skips the reply but
            // still logs.
            if (sdk != null) {
                sdk.extendFuncCall(json.toString());
            }
        } catch (JSONException e) {
            UniSdkUtils.d(TAG, "callbackNetworkCardState Exception: " + e.getMessage());
        }
    }

    /**
     * Binds using the network already tracked by the listener when there is one, fails fast when
     * the listener is on but that network is absent, and otherwise requests the network on the
     * spot.
     */
    private void startBindNetworkCard(NetworkType networkType, int fd, final JSONObject json, final SdkBase sdk, final Context context) {
        UniSdkUtils.d(TAG, "startBindNetworkCard: networkType " + networkType.name() + " fd: " + fd);

        if (Build.VERSION.SDK_INT >= 23) {
            Network network = null;
            try {
                NetworkType curNetworkType = NetworkType.DEFAULT;
                switch (networkType) {
                    case MOBILE:
                        curNetworkType = NetworkType.MOBILE;
                        network = mobileNetwork;
                        break;
                    case WIFI:
                        curNetworkType = NetworkType.WIFI;
                        network = wifiNetwork;
                        break;
                    default:
                        break;
                }
                // A non-null network is the value read once above, so a callback clearing the
                // field afterwards does not stop this bind.
                if (network != null) {
                    handleBindNetworkCard(fd, network, sdk, json);
                } else {
                    // With a listener registered, a null network means it is currently down, so
                    // the caller gets result false right away instead of waiting.
                    if (mobileRequestCallback != null || wifiRequestCallback != null) {
                        UniSdkUtils.d(TAG, "startBindNetworkCard: network is null");
                        json.putOpt("result", false);
                        UniSdkUtils.d(TAG, "startBindNetworkCard return: " + json);
                        sdk.extendFuncCall(json.toString());
                    } else {
                        UniSdkUtils.d(TAG, "startBindNetworkCard: not init, force bind");
                        // 未开启监听时，临时请求对应网络后再绑定
                        if (curNetworkType == NetworkType.MOBILE) {
                            directBindMobileNetworkCard(fd, sdk, json, context);
                        } else if (curNetworkType == NetworkType.WIFI) {
                            directBindWifiNetworkCard(fd, sdk, json, context);
                        }
                    }
                }
            } catch (Exception e) {
                try {
                    json.putOpt("result", false);
                    UniSdkUtils.i(TAG, "startBindNetworkCard return: " + json);
                    sdk.extendFuncCall(json.toString());
                } catch (JSONException e1) {
                    UniSdkUtils.d(TAG, "startBindNetworkCard Exception: " + e1.getMessage());
                }
                UniSdkUtils.d(TAG, "startBindNetworkCard Exception: " + e.getMessage());
            }
        }
    }

    /**
     * Wraps the raw descriptor number in a FileDescriptor and binds it to the network, replying
     * with result true on success and false on any failure.
     */
    private void handleBindNetworkCard(int fd, Network network, SdkBase sdk, JSONObject json) {
        try {
            UniSdkUtils.d(TAG, "handleBindNetworkCard: network is not null. start bind , json: " + json.toString());
            // FileDescriptor has no public setter for the number, so its non-public setInt$ method
            // is called by reflection; if that method is missing or not accessible the catch
            // replies false.
            FileDescriptor fileDescriptor = new FileDescriptor();
            Object fdInt = fd;
            Method setInt = fileDescriptor.getClass().getDeclaredMethod("setInt$", int.class);
            setInt.setAccessible(true);
            setInt.invoke(fileDescriptor, fdInt);
            // bindSocket throws an IOException when the descriptor is not a usable socket or the
            // network can no longer be bound, which also ends in result false.
            network.bindSocket(fileDescriptor);
            json.putOpt("result", true);
            UniSdkUtils.i(TAG, "handleBindNetworkCard return: " + json);
            sdk.extendFuncCall(json.toString());
        } catch (Exception e) {
            try {
                json.putOpt("result", false);
                UniSdkUtils.i(TAG, "handleBindNetworkCard return: " + json);
                sdk.extendFuncCall(json.toString());
            } catch (Exception e1) {
                UniSdkUtils.d(TAG, "handleBindNetworkCard extendFuncCall Exception: " + e1.getMessage());
            }
            UniSdkUtils.d(TAG, "handleBindNetworkCard Exception: " + e.getMessage());
        }
    }
    /**
     * Unregisters whichever requests exist and clears their networks; no state report is sent on
     * close.
     */
    private void closeNetworkCardListener(JSONObject json, Context context) {
        try {
            UniSdkUtils.i(TAG, "closeNetworkCardListener extendFunc: " + json.toString());
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (Build.VERSION.SDK_INT >= 21) {

                // Clearing the callback field is what lets a later open pass the
                // duplicate-registration check and register again.
                if (mobileRequestCallback != null) {
                    connectivityManager.unregisterNetworkCallback(mobileRequestCallback);
                    mobileRequestCallback = null;
                    if (mobileNetwork != null) {
                        mobileNetwork = null;
                    }
                }

                if (wifiRequestCallback != null) {
                    connectivityManager.unregisterNetworkCallback(wifiRequestCallback);
                    wifiRequestCallback = null;
                    if (wifiNetwork != null) {
                        wifiNetwork = null;
                    }
                }
            }
        } catch (Exception e) {
            UniSdkUtils.d(TAG, "closeNetworkCardListener Exception: " + e.getMessage());
        }
    }

    /**
     * One-shot cellular request used when no listener is running; whichever callback fires first
     * binds the descriptor to the network it receives and unregisters the request, so exactly one
     * bind attempt and one reply follow.
     */
    private void directBindMobileNetworkCard(final int fd, final SdkBase sdk, final JSONObject json, final Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkRequest mobileNetWorkRequest = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
                .removeTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .build();
        ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);
                UniSdkUtils.i(TAG, "direct MobileNetwork: onAvailable");
                handleBindNetworkCard(fd, network, sdk, json);
                // Unregistering inside the callback ends the request; without it the network
                // request would stay active and later events would bind and reply again.
                cm.unregisterNetworkCallback(this);
            }

            @Override
            public void onLosing(Network network, int maxMsToLive) {
                super.onLosing(network, maxMsToLive);
                UniSdkUtils.i(TAG, "direct MobileNetwork: onLosing");
                handleBindNetworkCard(fd, network, sdk, json);
                cm.unregisterNetworkCallback(this);
            }

            @Override
            public void onLost(Network network) {
                super.onLost(network);
                UniSdkUtils.i(TAG, "direct MobileNetwork: onLost");
                handleBindNetworkCard(fd, network, sdk, json);
                cm.unregisterNetworkCallback(this);
            }
        };
        // Until a matching network appears none of these callbacks runs, so the caller's reply
        // waits on the system.
        cm.requestNetwork(mobileNetWorkRequest, networkCallback);
    }

    /**
     * Wi-Fi counterpart of directBindMobileNetworkCard, with the same one-shot
     * bind-then-unregister flow and the transports swapped.
     */
    private void directBindWifiNetworkCard(final int fd, final SdkBase sdk, final JSONObject json, final Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkRequest wifiNetWorkRequest = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
                .removeTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build();
        ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);
                UniSdkUtils.i(TAG, "direct WifiNetwork: onAvailable");
                handleBindNetworkCard(fd, network, sdk, json);
                cm.unregisterNetworkCallback(this);
            }

            @Override
            public void onLosing(Network network, int maxMsToLive) {
                super.onLosing(network, maxMsToLive);
                UniSdkUtils.i(TAG, "direct WifiNetwork: onLosing");
                handleBindNetworkCard(fd, network, sdk, json);
                cm.unregisterNetworkCallback(this);
            }

            @Override
            public void onLost(Network network) {
                super.onLost(network);
                UniSdkUtils.i(TAG, "direct WifiNetwork: onLost");
                handleBindNetworkCard(fd, network, sdk, json);
                cm.unregisterNetworkCallback(this);
            }
        };
        cm.requestNetwork(wifiNetWorkRequest, networkCallback);
    }

    /**
     * Only the four-argument extendFunc handles calls; this variadic form ignores them.
     */
    @Override
    public void extendFunc(String methodid, JSONObject json, SdkBase sdk, Context context, Object... args) {

    }

    /**
     * Neither lifecycle hook affects the listeners; they stay registered until a close call.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data, SdkBase sdk, Context context) {

    }

    @Override
    public void onResume(SdkBase sdk, Context context) {

    }
}
