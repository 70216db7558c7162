/*
 * Reports battery charge level and charging state for the "DeviceBatteryState" method id.
 * extendFunc reads the sticky battery broadcast and turns its level and status extras into a
 * percentage and a BatteryState. It then sends a new JSON object with methodId, level, state and
 * state_desc through sdkBase.extendFuncCall. Any exception is logged and no callback is sent.
 */
package com.netease.ntunisdk.extend;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.UniSdkUtils;

import org.json.JSONObject;

public class BatteryInfo implements ExtendFuncManager.ExtendFuncInterface {

    private static final String TAG = "BatteryInfo";
    private static final String[] METHODIS = new String[]{"DeviceBatteryState"};
    /**
     * Each constant pairs the string code sent as "state" with the text sent as "state_desc".
     */
    private enum BatteryState {
        UNKNOWN("0", "unknown"),
        UNPLUGGED("1", "unplugged"),
        CHARGING("2", "charging"),
        FULL("3", "full");

        public String code;
        public String describe;
        BatteryState(String code, String describe) {
            this.code = code;
            this.describe = describe;
        }
    }

    @Override
    public String[] getMethodIds() {
        return METHODIS;
    }

    @Override
    public void extendFunc(String s, JSONObject jsonObject, SdkBase sdkBase, Context context) {
        // Any other id is ignored; the comparison is case-insensitive.
        if(BatteryInfo.METHODIS[0].equalsIgnoreCase(s)) {
            try {
                UniSdkUtils.i(TAG, "extendFunc: " + jsonObject.toString());
                Intent intent = getBatteryIntent(context);
                // A null sticky intent means no battery broadcast is available, and then nothing
                // is sent back.
                if (null != intent) {
                    UniSdkUtils.i(TAG, "getBatteryInfo");
                    // The level is sent as a string, for example "90" rather than the number 90.
                    String level = String.valueOf(getBatteryLevel(intent));
                    BatteryState batteryState = getBatteryState(intent);
                    JSONObject resultObj = new JSONObject();
                    resultObj.putOpt("methodId", BatteryInfo.METHODIS[0]);
                    resultObj.putOpt("level", level);
                    resultObj.putOpt("state", batteryState.code);
                    resultObj.putOpt("state_desc", batteryState.describe);
                    UniSdkUtils.i(TAG, "extendFuncCall: " + resultObj.toString());
                    sdkBase.extendFuncCall(resultObj.toString());
                }
            } catch (Exception ex) {
                UniSdkUtils.d(TAG, "Exception: " + ex.getMessage());
            }
        }
    }

    @Override
    public void extendFunc(String s, JSONObject jsonObject, SdkBase sdkBase, Context context, Object... objects) {
    }

    @Override
    public void onResume(SdkBase sdkBase, Context context) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data, SdkBase sb, Context context) {
    }

    /**
     * Passing a null receiver registers nothing and just returns the last sticky
     * ACTION_BATTERY_CHANGED intent, or null if there is none.
     */
    private Intent getBatteryIntent(Context context) {
        UniSdkUtils.i(TAG, "getBatteryIntent");
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        return context.registerReceiver(null, ifilter);
    }

    @SuppressLint("WrongConstant")
    private BatteryState getBatteryState(Intent intent) {
        UniSdkUtils.i(TAG, "getBatteryState");
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        BatteryState batteryState;
        // Discharging maps to UNPLUGGED; any status not listed, including not-charging or a
        // missing extra read as -1, becomes UNKNOWN.
        switch (status) {
            case BatteryManager.BATTERY_STATUS_CHARGING:
                batteryState = BatteryState.CHARGING;
                break;
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
                batteryState = BatteryState.UNPLUGGED;
                break;
            case BatteryManager.BATTERY_STATUS_FULL:
                batteryState = BatteryState.FULL;
                break;
            case BatteryManager.BATTERY_STATUS_UNKNOWN:
            default:
                batteryState = BatteryState.UNKNOWN;
                break;
        }
        return batteryState;
    }

    @SuppressLint("WrongConstant")
    private int getBatteryLevel(Intent intent) {
        UniSdkUtils.i(TAG, "getBatteryLevel");
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Scales the raw level to 0-100 and rounds down: level 45 with scale 50 gives floor(4500 /
        // 50) = 90, and level 2 with scale 3 gives floor(66.67) = 66.
        int batteryLevel = (int) Math.floor((level * 100f) / scale);
        return batteryLevel;
    }
}
