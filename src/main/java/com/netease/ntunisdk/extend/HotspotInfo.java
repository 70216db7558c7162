/*
 * Tracks whether the device's Wi-Fi hotspot is open or closed and reports the last known state on
 * request. The class is both the extend handler for "HotspotState" and a broadcast receiver.
 * onResume registers the singleton from getInstance on the application context, onReceive updates
 * the static hotspotState, and extendFunc reads that state into a JSON reply. Because the state
 * and the registration flag are static, the instance ExtendFuncManager creates and the singleton
 * share them.
 */
package com.netease.ntunisdk.extend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.UniSdkUtils;

import org.json.JSONObject;

public class HotspotInfo extends BroadcastReceiver implements ExtendFuncManager.ExtendFuncInterface {
    private static final String TAG = "HotspotInfo";
    private static final String WIFI_AP_STATE_CHANGED_ACTION = "android.net.wifi.WIFI_AP_STATE_CHANGED";
    private static final String EXTRA_WIFI_AP_STATE = "wifi_state";
    private static final int WIFI_AP_STATE_ENABLED_CODE = 13;
    private static final int WIFI_AP_STATE_DISABLED_CODE = 11;
    private static final int WIFI_AP_STATE_UNKNOWN_CODE = 14;
    private static final String[] METHODIS = new String[]{"HotspotState"};
    /**
     * Created lazily with double-checked locking; volatile makes the published instance visible to
     * other threads.
     */
    private static volatile HotspotInfo hotspotInfo = null;
    /**
     * Lets registerReceiver and unregisterReceiver act only when the flag is in the opposite
     * state.
     */
    private static volatile boolean isRegister = false;
    /**
     * The state stays unknown until the first matching broadcast arrives, so an early query
     * reports code 14 and "unknown".
     */
    private static volatile HotspotState hotspotState = HotspotState.WIFI_AP_STATE_UNKNOWN;

    public static HotspotInfo getInstance() {
        if (hotspotInfo == null) {
            synchronized (HotspotInfo.class) {
                if (hotspotInfo == null) {
                    hotspotInfo = new HotspotInfo();
                }
            }
        }
        return hotspotInfo;
    }

    /**
     * Maps the hotspot broadcast codes to the "state" number and "state_desc" text sent in the
     * reply.
     */
    private enum HotspotState {
        WIFI_AP_STATE_DISABLED(WIFI_AP_STATE_DISABLED_CODE,"close"),
        WIFI_AP_STATE_ENABLED(WIFI_AP_STATE_ENABLED_CODE,"open"),
        WIFI_AP_STATE_UNKNOWN(WIFI_AP_STATE_UNKNOWN_CODE,"unknown");

        public int code;
        public String describe;
        HotspotState(int code, String describe){
            this.code = code;
            this.describe = describe;
        }
    }

    @Override
    public String[] getMethodIds() {
        return METHODIS;
    }



    @Override
    public void onResume(SdkBase sdkBase, Context context) {
        // Called on every resume; after the first registration, the flag makes later calls only
        // log.
        registerReceiver(context);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data, SdkBase sb, Context context) {
    }

    @Override
    public void extendFunc(String s, JSONObject jsonObject, SdkBase sdkBase, Context context, Object... objects) {
    }

    @Override
    public void extendFunc(String s, JSONObject jsonObject, SdkBase sdkBase, Context context) {
        if(HotspotInfo.METHODIS[0].equalsIgnoreCase(s)) {
            try {
                UniSdkUtils.i(TAG, "extendFunc: " + jsonObject.toString());
                UniSdkUtils.i(TAG, "getHotspotState");
                JSONObject resultObj = new JSONObject();
                resultObj.putOpt("methodId", HotspotInfo.METHODIS[0]);
                // Sends the cached state only; nothing here queries the system.
                resultObj.putOpt("state", hotspotState.code);
                resultObj.putOpt("state_desc", hotspotState.describe);
                UniSdkUtils.i(TAG, "extendFuncCall: " + resultObj);
                sdkBase.extendFuncCall(resultObj.toString());
                UniSdkUtils.i(TAG, "extendFunc: " + jsonObject);
            } catch (Exception e) {
                UniSdkUtils.d(TAG, "Exception: " + e.getMessage());
            }
        }
    }

    public void registerReceiver(Context context) {
        try {
            HotspotInfo hotspotfo = HotspotInfo.getInstance();
            UniSdkUtils.d(TAG, "start register hotpointReceiver");
            if (!isRegister) {
                isRegister = true;
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(WIFI_AP_STATE_CHANGED_ACTION);
                intentFilter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
                // Registers the singleton, not this instance, on the application context, so it is
                // not tied to one Activity. unregisterReceiver must use the same object and
                // context.
                context.getApplicationContext().registerReceiver(hotspotfo, intentFilter);
                UniSdkUtils.d(TAG, "register hotpointReceiver success");
            } else {
                UniSdkUtils.d(TAG, "hotpointReceiver already registered");
            }
        } catch (Exception e) {
            UniSdkUtils.d(TAG, "register hotpointReceiver throw Exception: " + e.getMessage());
        }
    }

    /**
     * Clears the flag before unregistering, so a second call only logs; failures are logged, not
     * thrown.
     */
    public void unregisterReceiver(Context context) {
        try {
            HotspotInfo hotspotfo = HotspotInfo.getInstance();
            UniSdkUtils.d(TAG, "start unregister hotpointReceiver");
            if (isRegister) {
                isRegister = false;
                context.getApplicationContext().unregisterReceiver(hotspotfo);
                UniSdkUtils.d(TAG, "unregister hotpointReceiver success");
            } else {
                UniSdkUtils.d(TAG, "hotpointReceiver already unregistered");
            }
        }  catch (Exception e) {
            UniSdkUtils.d(TAG, "unregister hotpointReceiver throw Exception: " + e.getMessage());
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try{
            String action = intent.getAction();
            if (WIFI_AP_STATE_CHANGED_ACTION.equals(action)) {
                // A missing extra reads as 0, which matches neither code and leaves the state
                // unchanged; any other unmatched value also leaves it as it was.
                int state = intent.getIntExtra(EXTRA_WIFI_AP_STATE, 0);
                UniSdkUtils.i(TAG, "state= " + state);
                if (state == WIFI_AP_STATE_ENABLED_CODE) {
                    hotspotState = HotspotState.WIFI_AP_STATE_ENABLED;
                    UniSdkUtils.i(TAG, "open");
                    return;
                }
                if (state == WIFI_AP_STATE_DISABLED_CODE) {
                    hotspotState = HotspotState.WIFI_AP_STATE_DISABLED;
                    UniSdkUtils.i(TAG, "close");
                }
            }
        } catch (Exception e) {
            UniSdkUtils.d(TAG, "onReceive throw: " + e.getMessage());
        }
    }
}
