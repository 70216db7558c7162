/*
 * Collects diagnostics around an app-not-responding stall. The singleton, created on first use,
 * starts main-looper message logging when the config enables it. start() can run a watchdog that
 * writes the watchdog's error stack to crashhunter.anr in the upload directory.
 * storageAnrContextInfo() works only on its first call, on a background thread: it drains the
 * recorded handled messages, collects pending ones, and writes both as JSON to
 * messageContext.message. It then polls the system for a process error report and finally calls
 * finish on the storage proxy.
 */
package com.netease.androidcrashhandler.anr;

import android.app.ActivityManager;
import android.content.Context;

import com.netease.androidcrashhandler.NTCrashHunterKit;
import com.netease.androidcrashhandler.anr.messageQueue.HandleMessage;
import com.netease.androidcrashhandler.anr.messageQueue.HookMessage;
import com.netease.androidcrashhandler.anr.messageQueue.LooperMessageLoggingManager;
import com.netease.androidcrashhandler.anr.messageQueue.NonHandleMessage;
import com.netease.androidcrashhandler.config.ConfigCore;
import com.netease.androidcrashhandler.init.InitProxy;
import com.netease.androidcrashhandler.javacrash.JavaCrashCallBack;
import com.netease.androidcrashhandler.util.CUtil;
import com.netease.androidcrashhandler.util.LogUtils;
import com.netease.androidcrashhandler.util.StorageToFileProxy;

import com.github.anrwatchdog.ANRError;
import com.github.anrwatchdog.ANRWatchDog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 这个类用于手机抓取与Anr相关的信息
 */
public class AnrProxy {

    private static final String TAG = "AnrProxy";

    /**
     * Created lazily by getInstance; message monitoring is started only at that moment.
     */
    private static AnrProxy sAnrProxy;

    /**
     * Held here for other code to read back; nothing in this class invokes it.
     */
    private JavaCrashCallBack mJavaCrashCallBack = null;

    /**
     * Once set, later calls to storageAnrContextInfo return at once, even if the first background
     * run threw.
     */
    private boolean hasStorageAnrContextInfo = false;

    private AnrProxy() {
    }

    public static AnrProxy getInstance() {
        // Monitoring is started inside this branch, so it starts once when the singleton is
        // created rather than on every getInstance call.
        if (sAnrProxy == null) {
            sAnrProxy = new AnrProxy();
            LogUtils.i("trace", "AnrProxy [getInstance] MessageEnabled = " + ConfigCore.getInstance().ismMessageEnabled());
            //判断是否需要监控 message
            if (ConfigCore.getInstance().ismMessageEnabled()) {
                LogUtils.i("trace", "AnrProxy [getInstance] 启动Message监控");
                LooperMessageLoggingManager.getInstance().start();
            } else {
                LogUtils.i("trace", "AnrProxy [getInstance] 无需启动Message监控");
            }
        }
        return sAnrProxy;
    }

    public void start() {
        LogUtils.i("trace", "AnrProxy [start] start");
        //如果允许 watchDog, 就启动 watchDog
        if (ConfigCore.getInstance().isWacthDogEnabled()) {
            LogUtils.i("trace", "AnrProxy [start] 开启WacthDog监控机制");
            // Timeout in milliseconds: if the main thread has not handled the watchdog's tick
            // within 5000 ms, onAppNotResponding is called.
            ANRWatchDog watchDog = new ANRWatchDog(5000);
            watchDog.setANRListener(new ANRWatchDog.ANRListener() {

                @Override
                public void onAppNotResponding(ANRError error) {
                    LogUtils.i("trace", "AnrProxy [start] 发生了anr");
                    try {
                        String uploadFilePath = InitProxy.getInstance().sUploadFilePath;
                        // The name is fixed and FileOutputStream truncates, so each new ANR
                        // overwrites the previous report.
                        File anrFile = new File(uploadFilePath, "crashhunter.anr");
                        FileOutputStream fos = new FileOutputStream(anrFile);
                        PrintStream ps = new PrintStream(fos);
                        // ANRError carries the stack traces captured by the watchdog; printing
                        // them into the stream is the whole report.
                        error.printStackTrace(ps);
                        ps.flush();
                        LogUtils.i("trace", "AnrProxy [start] anr日志写入到 crashhunter.anr");
                    } catch (FileNotFoundException ex) {
                        LogUtils.i("trace", "AnrProxy [start] FileNotFoundException=" + ex.toString());
                        ex.printStackTrace();
                    }
                }
            });
            watchDog.start();
        } else {
            LogUtils.i("trace", "AnrProxy [start] 不开启WacthDog监控机制");
        }
    }

    public JavaCrashCallBack getJavaCrashCallBack() {
        return mJavaCrashCallBack;
    }

    public void setJavaCrashCallBack(JavaCrashCallBack mJavaCrashCallBack) {
        this.mJavaCrashCallBack = mJavaCrashCallBack;
    }

    /**
     * Queries ActivityManager for processes in error state about once a second. The first non-null
     * entry's longMsg goes to ProcessState.message and the method returns true. It returns false
     * once the tries run out. At least one query is always made, even for timeOut of 0 or less.
     */
    private boolean storageProcessErrorStateInfo(int timeOut) throws Exception {
        LogUtils.i("trace", "AnrProxy [storageProcessErrorStateInfo] start");
        ActivityManager am = (ActivityManager) NTCrashHunterKit.sharedKit().getContext().getSystemService(Context.ACTIVITY_SERVICE);
        boolean isDataKeyOK = false;
        List<ActivityManager.ProcessErrorStateInfo> iprocessErrorStateInfoList;
        while (true) {
            iprocessErrorStateInfoList = am.getProcessesInErrorState();
            if (null != iprocessErrorStateInfoList) {
                for (ActivityManager.ProcessErrorStateInfo stateInfo : iprocessErrorStateInfoList) {
                    if (null != stateInfo) {
                        LogUtils.i("trace", "AnrProxy [storageProcessErrorStateInfo] longMsg= " + stateInfo.longMsg);
                        // Blank lines on both sides keep the system's message apart from any other
                        // text in the file.
                        String str = "\n\n\n" + stateInfo.longMsg + "\n\n\n";
                        CUtil.str2File(str, InitProxy.getInstance().sUploadFilePath, "ProcessState.message", false);
                        isDataKeyOK = true;
                        // Only the first non-null entry is stored; other processes in the list are
                        // ignored.
                        break;
                    }
                }
            } else {
                LogUtils.i("trace", "AnrProxy [storageProcessErrorStateInfo] iprocessErrorStateInfoList is null");
            }
            if (isDataKeyOK) {
                LogUtils.i("trace", "AnrProxy [storageProcessErrorStateInfo] 获取cpu信息成功");
                return isDataKeyOK;
            } else if (--timeOut > 0) {
                LogUtils.i("trace", "AnrProxy [storageProcessErrorStateInfo] 等待获取cpu信息，还剩超时时间：" + timeOut + "s");
                Thread.sleep(1000);
            } else {
                LogUtils.i("trace", "AnrProxy [storageProcessErrorStateInfo] 获取cpu信息失败，且超时时间已到");
                return isDataKeyOK;
            }
        }
    }

    public void storageAnrContextInfo() {
        // Guard against a second run; the flag is set before the thread starts, so overlapping
        // calls also return here.
        if (hasStorageAnrContextInfo == true) {
            LogUtils.i("trace", "AnrProxy [storageAnrContextInfo] 任务已执行");
            return;
        }
        LogUtils.i("trace", "AnrProxy [storageAnrContextInfo] start");
        hasStorageAnrContextInfo = true;

        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    ActivityManager am = (ActivityManager) NTCrashHunterKit.sharedKit().getContext().getSystemService(Context.ACTIVITY_SERVICE);
                    LogUtils.i("trace", "AnrProxy [storageAnrContextInfo] 第一次获取 ProcessErrorStateInfo");
                    LooperMessageLoggingManager.getInstance().getAnrMeessage();
                    //获取当前队列中的消息
                    JSONObject contextJsonObject = new JSONObject();
                    JSONArray handleMessageJSONArray = new JSONArray();
                    JSONArray nonHandleMessageJSONArray = new JSONArray();
                    // Static queue filled by the looper logging manager, shared between that
                    // manager and this thread.
                    BlockingQueue<HandleMessage> handleQueue = LooperMessageLoggingManager.mHandleQueue;
                    LogUtils.i("trace", "AnrProxy [storageAnrContextInfo] handleQueue size = " + handleQueue.size());

                    //记录handle消息
                    if (handleQueue.size() > 0) {
                        ArrayList<HandleMessage> tmpList = new ArrayList<HandleMessage>();
                        // Removing each element empties the shared queue, so these handled
                        // messages are written once and not again by a later capture.
                        while (!handleQueue.isEmpty()) {
                            tmpList.add(handleQueue.remove());
                        }
                        for (int i = 0; i < tmpList.size(); i++) {
                            HandleMessage message = tmpList.get(i);
                            handleMessageJSONArray.put(message.parse2Json());
                        }
                    }
                    //记录nonhandle消息
                    HookMessage.getAllMessageFromMessageQueue(false);
                    ArrayList<NonHandleMessage> nonHandleMessageArrayList = HookMessage.getNonHandleMessageArrayList();
                    for (int i = 0; i < nonHandleMessageArrayList.size(); i++) {
                        NonHandleMessage message = nonHandleMessageArrayList.get(i);
                        nonHandleMessageJSONArray.put(message.parse2Json());
                    }

                    // Output shape is {"handle_message":[...],"nonhandle_message":[...]}, each
                    // element built by the message's parse2Json.
                    contextJsonObject.put("handle_message", handleMessageJSONArray);
                    contextJsonObject.put("nonhandle_message", nonHandleMessageJSONArray);
                    String messageContext = contextJsonObject.toString();
                    CUtil.str2File(messageContext, InitProxy.getInstance().sUploadFilePath, "messageContext.message", false);
                    LogUtils.i("trace", "AnrProxy [storageAnrContextInfo] 第二次获取 ProcessErrorStateInfo");
                    // Up to 20 tries, about 19 seconds at most, blocking only this worker thread.
                    // finish runs whether or not a report was found, but not if something above
                    // threw.
                    storageProcessErrorStateInfo(20);
                    StorageToFileProxy.getInstances().finish();
                } catch (Exception e) {
                    // Any failure in the worker, including a JSON error or an interrupted sleep,
                    // is only logged here, and finish is skipped.
                    LogUtils.i("trace", "AnrProxy [storageAnrContextInfo] Exception = " + e.toString());
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
