/*
 * Gathers device details for reports: the CPU model and top clock speed read from kernel files,
 * the network type from UniBaseUtil, and the Wi-Fi signal strength. Each falls back to a platform
 * value or an empty string when its source cannot be read. A lazily created singleton exposes
 * them, and nothing is cached, so every call reads again.
 */
package com.netease.download.reporter;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.dev.downloader.utils.ContextRef;
import com.dev.downloader.utils.LogUtil;
import com.dev.downloader.utils.UniBaseUtil;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * 旧版上报里的 cpu 和网络信息
 */
public class ReportUtil {
    private static final String TAG = "ReportUtil";
    private static ReportUtil sReportUtil;

    private ReportUtil() {
    }

    public static synchronized ReportUtil getInstances() {
        if (sReportUtil == null) {
            sReportUtil = new ReportUtil();
        }
        return sReportUtil;
    }

    // 读文件中以 prefix 开头的行冒号后的值（prefix 为 null 取第一行），读不到返回 null
    private static String readLine(String path, String prefix) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(path));
            String line;
            while ((line = reader.readLine()) != null) {
                if (prefix == null || line.startsWith(prefix)) {
                    // With a prefix, the text after the first colon is kept, so "Hardware\t: X"
                    // gives "X". A matching line with no colon gives indexOf -1, so the whole
                    // trimmed line is returned. An empty file or no matching line falls through to
                    // null.
                    return prefix == null ? line.trim() : line.substring(line.indexOf(':') + 1).trim();
                }
            }
        } catch (Exception e) {
            // A missing or unreadable file is only logged, so callers see null and apply their own
            // fallback.
            LogUtil.i(TAG, "read " + path + ": " + e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ignored) {
                }
            }
        }
        return null;
    }

    public String getCpuModel() {
        String model = readLine("/proc/cpuinfo", "Hardware");
        // Build.HARDWARE is used when cpuinfo has no Hardware line.
        return model != null ? model : Build.HARDWARE;
    }

    // 最高主频，单位 kHz
    public String getCpuClockspeed() {
        String speed = readLine("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq", null);
        return speed != null ? speed : "";
    }

    public String getNetworkType() {
        return UniBaseUtil.getNetworkType();
    }

    // wifi 下为 rssi（dBm），其他网络取不到返回空串
    public String getNetworkSignal() {
        try {
            Context context = ContextRef.getInstance(null).get();
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi.getConnectionInfo();
            // A network id of -1 means Wi-Fi is not connected to a network, so no RSSI is
            // reported. Any failure, such as a null context, also ends in the empty string.
            if (info != null && info.getNetworkId() != -1) {
                return String.valueOf(info.getRssi());
            }
        } catch (Throwable e) {
            LogUtil.i(TAG, "getNetworkSignal: " + e);
        }
        return "";
    }
}
