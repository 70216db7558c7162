/*
 * Plain holder for a battery percentage and charge-state string; -1 and "unknown" are what it
 * reports when never set.
 */
package com.netease.unisdk.gmbridge5.device;

/**
 * 电量（百分比）与充电状态（charging / discharging / full / not_charging / unknown）
 */
public class BatteryInfo {
    public int batteryLevel = -1;
    public String batteryStatus = "unknown";

    @Override
    public String toString() {
        return "BatteryInfo{batteryLevel=" + batteryLevel + ", batteryStatus=" + batteryStatus + "}";
    }
}
