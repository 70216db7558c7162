/*
 * Lets download threads wait for connectivity instead of failing at once. poll blocks a caller on
 * one of two token queues, one for wifi-only and one for any network, and counts waiters in a
 * shared counter. recover schedules a message on the worker handler, which offers one token per
 * counted waiter. delayNetworkCheck feeds that path by deciding, after a short delay, whether the
 * active network is wifi. onDelayNetworkCheckAndCallback rechecks after a pause and reports a lost
 * network for the task.
 */
package com.dev.downloader.utils;

import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.dev.downloader.model.BaseModel;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.thread.Worker;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class NetworkTimeoutRetryUtil {
    /**
     * Tokens carry no value; only their presence wakes a waiter.
     */
    private final LinkedBlockingQueue<Byte> normalQueue = new LinkedBlockingQueue<>();
    private final LinkedBlockingQueue<Byte> wifiOnlyQueue = new LinkedBlockingQueue<>();
    /**
     * These counters are static but created in the constructor, so they exist only after the first
     * getInstance call.
     */
    private static AtomicInteger normalCnt;
    private static AtomicInteger wifiOnlyCnt;
    private static volatile NetworkTimeoutRetryUtil instance;

    private NetworkTimeoutRetryUtil() {
        Worker.registerCallback(Worker.getWorkerInstance(), new NtCallback());
        normalCnt = new AtomicInteger(0);
        wifiOnlyCnt = new AtomicInteger(0);
    }

    public static NetworkTimeoutRetryUtil getInstance() {
        // Double-checked creation. The volatile instance makes the fully built object visible to
        // other threads.
        if (instance == null) {
            synchronized (NetworkTimeoutRetryUtil.class) {
                if (instance == null) {
                    instance = new NetworkTimeoutRetryUtil();
                }
            }
        }
        return instance;
    }

    private boolean offer(boolean wifiOnly) {
        return (wifiOnly ? wifiOnlyQueue : normalQueue).offer((byte) 0);
    }

    public void recover(boolean wifiOnly) {
        // The 1200 ms delay lets the network settle before waiters are released.
        Worker.getWorkerInstance().sendEmptyMessageDelayed(wifiOnly ? -350 : -351, 1200);
    }

    public void delayNetworkCheck(ConnectivityManager connMgr) {
        Message message = Message.obtain(Worker.getWorkerInstance(), -352, connMgr);
        Worker.getWorkerInstance().sendMessageDelayed(message, 300);
    }

    public boolean poll(BaseModel base) {
        boolean ok = true;
        if ((!ConnectivityUtil.isNetworkAvailable(base))
                || (base.wifionly && !ConnectivityUtil.isWifiAvailable(base))) {
            // Below Lollipop no wait happens, and the call reports success.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                LinkedBlockingQueue<Byte> queue = base.wifionly ? wifiOnlyQueue : normalQueue;
                Byte value = null;
                AtomicInteger cnt = base.wifionly ? wifiOnlyCnt : normalCnt;
                try {
                    // The waiter is counted before it blocks, so a recovery arriving during the
                    // wait releases it.
                    cnt.incrementAndGet();
                    value = queue.poll(base.networkTimeout, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // On a timeout or interrupt no token arrived, so the count is lowered and the
                // handler no longer counts this caller.
                if (value == null) {
                    cnt.decrementAndGet();
                }
                ok = value != null;
            }
        }
        return ok;
    }

    public static void onDelayNetworkCheckAndCallback(ItemTask task) {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            LogUtil.e("NetworkTimeoutRetryUtil", "exp delay err: " + e);
        }

        boolean ok = true;
        BaseModel base = task.downFile.base;
        if ((!ConnectivityUtil.isNetworkAvailable(base))
                || (task.downFile.base.wifionly && !ConnectivityUtil.isWifiAvailable(base))) {
            ok = false;
        }
        // Tasks in state 12 are not reported.
        if (!ok && 12 != task.state) {
            Worker.getWorkerInstance().onNetworkLost(task);
        }
    }

    private static class NtCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case -352: {
                    ConnectivityManager connMgr = (ConnectivityManager) msg.obj;
                    String netType = UniBaseUtil.getNetworkType();
                    boolean wificonn = true;
                    // Only a metered link whose type is not "wifi" counts as non-wifi. In that
                    // case only normal waiters are released.
                    if (connMgr.isActiveNetworkMetered() && !TextUtils.equals("wifi", netType)) {
                        wificonn = false;
                    }
                    NetworkTimeoutRetryUtil.getInstance().recover(wificonn);
                    break;
                }
                case -350:
                    // Each loop hands out one token per counted waiter and lowers the count as it
                    // goes. A wifi recovery then continues into the normal case.
                    while (wifiOnlyCnt.get() > 0) {
                        wifiOnlyCnt.decrementAndGet();
                        NetworkTimeoutRetryUtil.getInstance().offer(true);
                    }
                    // falls through: a wifi recovery also wakes the normal waiters
                case -351:
                    while (normalCnt.get() > 0) {
                        normalCnt.decrementAndGet();
                        NetworkTimeoutRetryUtil.getInstance().offer(false);
                    }
                    break;
            }
            // Returning false lets the Handler's own handleMessage see the message too.
            return false;
        }
    }
}
