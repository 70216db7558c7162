package com.netease.unisdk.gmbridge5.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.netease.unisdk.gmbridge5.device.BatteryInfo;

/**
 * 监听 ACTION_BATTERY_CHANGED，把电量与充电状态交给 listener
 */
public class BatteryReceiver extends BroadcastReceiver {
    private final IBatteryChangeListener mListener;

    public BatteryReceiver(IBatteryChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action is ignored.
        if (!Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
            return;
        }
        BatteryInfo info = new BatteryInfo();
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // A missing level leaves batteryLevel unset, and scale > 0 guards the division. Level is
        // scaled to a percent with truncation, e.g. 45 of 50 gives 90, and 1 of 3 gives 33.
        if (level >= 0 && scale > 0) {
            info.batteryLevel = level * 100 / scale;
        }
        // A missing or unlisted status maps to "unknown".
        switch (intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN)) {
            case BatteryManager.BATTERY_STATUS_CHARGING:
                info.batteryStatus = "charging";
                break;
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
                info.batteryStatus = "discharging";
                break;
            case BatteryManager.BATTERY_STATUS_FULL:
                info.batteryStatus = "full";
                break;
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                info.batteryStatus = "not_charging";
                break;
            default:
                info.batteryStatus = "unknown";
                break;
        }
        // With a null listener the intent is still parsed, but nothing is delivered.
        if (mListener != null) {
            mListener.onBatteryChanged(info);
        }
    }
}
