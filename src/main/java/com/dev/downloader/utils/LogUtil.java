/*
 * Routes log calls to Android logcat and, when file logging is on, to a timestamped log file that
 * is written off the calling thread. init picks a folder and a file name, sets the two switches
 * and registers LogWriteHandler on the logger worker. i, w and e then post each line as a message,
 * and the handler writes it through a lazily opened Okio sink and flushes at most once per ten
 * seconds. The switches, file and sink are static and shared by all callers, so init must run
 * before any file output can happen.
 */
package com.dev.downloader.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dev.downloader.DownloadManager;
import com.dev.downloader.thread.Worker;
import okio.BufferedSink;
import okio.Okio;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class LogUtil {
    private static final String TAG = "DlCompact#";
    private static final String LOG_PREFIX = "[UNISDK ORBIT] ";
    private static boolean logOpen = false;
    private static boolean writeFileOpen = false;
    private static SimpleDateFormat format;
    private static File logBaseFolder;
    private static WeakReference<Context> contextRef;
    private static File logFile;
    private static BufferedSink sink;

    public static void init(Context context) {
        // When the external cache dir is unavailable, an app files subfolder is used instead; if
        // both return null, setWriteFile skips pruning.
        logBaseFolder = context.getExternalCacheDir();
        if (logBaseFolder == null) {
            logBaseFolder = context.getExternalFilesDir("orbit3log");
        }
        // The name holds month, day and time to the second, so sorting names puts files in
        // creation order within a year. The file itself is only created on the first write.
        logFile =  new File(logBaseFolder,"orbit3_" + new SimpleDateFormat("MMdd_HHmmss", Locale.US).format(new Date()) + ".log");

        // logOpen decides whether info lines reach logcat at all, and whether lines of any level
        // go to the file.
        setTerminalLogOpen(UniBaseUtil.isUniSdkDebugOn() || DownloadManager.debugOpen());
        setWriteFile(context, DownloadManager.debugOpen());
        contextRef = new WeakReference<Context>(context);
        // Written lines are handled on the logger handler's thread, so the date format and the
        // sink are only touched there.
        Worker.registerCallback(Worker.getLoggerInstance(), new LogWriteHandler());
    }

    public static void setWriteFile(Context context, boolean open) {
        if (open) {
            if (logBaseFolder != null) {
                // Old logs are pruned when file logging is enabled. With 12 matching files,
                // sorting by name puts the oldest first, and the loop deletes the first 3, leaving
                // 9.
                File[] logfiles = logBaseFolder.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        String fileName = file.getName();
                        return file.isFile() && fileName.startsWith("orbit3_") && fileName.endsWith(".log");
                    }
                });
                // keep only the newest log files
                if (logfiles != null && logfiles.length >= 9) {
                    Arrays.sort(logfiles, new Comparator<File>() {

                        @Override
                        public int compare(File o1, File o2) {
                            return o1.getName().compareTo(o2.getName());
                        }
                    });
                    for (int i = 0; i < logfiles.length - 9; i++) {
                        logfiles[i].delete();
                    }
                }
            }
        } else {
            // Disabling drops any pending flush. Writes that are already queued still reach
            // sinkMsg, which discards them once writeFileOpen is false.
            Worker.getLoggerInstance().removeMessages(-361);
        }

        writeFileOpen = open;
    }

    private static void setTerminalLogOpen(boolean open) {
        // Terminal output stays on whenever file writing is already on, because i, w and e only
        // reach writeFile while logOpen is true.
        logOpen = (open || writeFileOpen);
    }

    public static void setLFOpen() {
        // Forces both outputs on at runtime. File writing is only switched on if the context
        // passed to init is still alive.
        setTerminalLogOpen(true);
        if (contextRef != null && contextRef.get() != null) {
            setWriteFile(contextRef.get(), true);
        }
    }

    /**
     * Unlike w and e, info lines are also dropped from logcat while logOpen is false.
     */
    public static void i(String tag, String msg) {
        if (logOpen) {
            Log.i(TAG + tag, LOG_PREFIX + msg);
            writeFile("Info/", tag, ": ", msg);
        }
    }

    public static void w(String tag, String msg) {
        Log.w(TAG + tag, LOG_PREFIX + msg);
        if (logOpen) {
            writeFile("Warning/", tag, ": ", msg);
        }
    }

    public static void e(String tag, String msg) {
        Log.e(TAG + tag, LOG_PREFIX + msg);
        if (logOpen) {
            writeFile("Error/", tag, ": ", msg);
        }
    }

    private static void writeFile(String level, String tag, String split, String msg) {
        if (writeFileOpen) {
            // The four parts are posted unjoined. The handler writes a timestamp, a space, then
            // level, tag, ": " and the message, then a newline.
            Message.obtain(Worker.getLoggerInstance(), -360, new String[]{level, tag, split, msg}).sendToTarget();
        }
    }

    private static class LogWriteHandler implements Handler.Callback {
        /**
         * True while a flush is scheduled, so a burst of writes schedules only one flush.
         */
        private boolean has = false;
        @Override
        public boolean handleMessage(Message msg) {
            final int LOG_MSG_FLUSH = -361;
            final int LOG_MSG_WRITE = -360;
            switch (msg.what) {
                case LOG_MSG_WRITE:
                    if (format == null) {
                        format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
                    }
                    sinkMsg(format.format(new Date()));
                    sinkMsg(" ");

                    if (msg.obj instanceof String) {
                        sinkMsg((String) msg.obj);
                    } else if (msg.obj instanceof String[]) {
                        String[] strs = (String[]) msg.obj;
                        for (String str : strs) {
                            sinkMsg(str);
                        }
                    }
                    sinkMsg("\n");
                    // The first write after a flush schedules a flush ten seconds later. Later
                    // writes in that window only append to the sink's buffer.
                    if (!has) {
                        has = true;
                        Worker.getLoggerInstance().sendEmptyMessageDelayed(LOG_MSG_FLUSH, 10 * 1000L);
                    }
                    break;
                case LOG_MSG_FLUSH:
                    if (sink != null) {
                        try {
                            sink.emit();
                            has = false;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }
            // Returning false lets the Handler's own handleMessage see the message as well.
            return false;
        }
    }

    private static void sinkMsg(String str) {
        // This check also stops a sink from being opened after file writing has been disabled.
        if (!writeFileOpen) return;

        try {
            if (sink == null && logFile != null) {
                // The sink is opened once per process, on the first write. Okio.sink(File)
                // truncates any existing file with the same name.
                sink = Okio.buffer(Okio.sink(logFile));
            }

            if (sink != null) {
                sink.writeUtf8(str);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch(Throwable e) {
            // Errors are swallowed here, so a failing write never throws back into the handler.
            Log.e(TAG, "" + e);
        }
    }
}
