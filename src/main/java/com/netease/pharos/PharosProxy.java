/*
 * Singleton holding a running flag and a cached local IPv4 address. start does nothing if already
 * running until clean resets the flag. It rereads the address only when Util.isNeedReadIp is set,
 * clearing it in the same step so that one start does the read. start and clean are synchronized
 * on the instance.
 */
package com.netease.pharos;

import com.netease.pharos.util.LogUtil;
import com.netease.pharos.util.Util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * 探测任务的入口：start 启动任务（网络变化后先重新读取本机 ip），clean 停止任务
 */
public class PharosProxy {
    private static final String TAG = "PharosProxy";
    private static PharosProxy sPharosProxy;
    private boolean mRunning = false;
    private String mLocalIp = null;

    private PharosProxy() {
    }

    public static synchronized PharosProxy getInstance() {
        if (sPharosProxy == null) {
            sPharosProxy = new PharosProxy();
        }
        return sPharosProxy;
    }

    public synchronized void start() {
        if (mRunning) {
            LogUtil.i(TAG, "PharosProxy [start] 任务已在运行");
            return;
        }
        mRunning = true;
        // getAndSet clears the flag as it reads it, so later starts reuse mLocalIp until the flag
        // is set true again.
        if (Util.isNeedReadIp.getAndSet(false)) {
            mLocalIp = readLocalIp();
        }
        LogUtil.i(TAG, "PharosProxy [start] 本机ip=" + mLocalIp);
    }

    public synchronized void clean() {
        LogUtil.i(TAG, "PharosProxy [clean]");
        mRunning = false;
    }

    /**
     * Returns the first non-loopback IPv4 address in interface enumeration order, or null when
     * none is found or enumeration fails.
     */
    private static String readLocalIp() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            LogUtil.i(TAG, "PharosProxy [readLocalIp] SocketException=" + e);
        }
        return null;
    }
}
