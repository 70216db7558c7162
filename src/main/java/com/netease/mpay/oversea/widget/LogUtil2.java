package com.netease.mpay.oversea.widget;

import android.util.Log;

public class LogUtil2 {
    private static final String TAG = "NeteaseMpay";
    // logcat cuts a single entry at about 4k characters
    private static final int MAX_LENGTH = 3000;

    /**
     * Logs a long text (e.g. a http request with its response) in pieces, only in debug mode.
     */
    public static void log(String msg) {
        if (!Logger.debug || msg == null) {
            return;
        }
        try {
            for (int start = 0; start < msg.length(); start += MAX_LENGTH) {
                Log.d(TAG, msg.substring(start, Math.min(msg.length(), start + MAX_LENGTH)));
            }
        } catch (Throwable ignore) {
        }
    }

    public static class Logger {
        private static boolean debug = false;

        public static void setDebug(boolean debug) {
            Logger.debug = debug;
        }

        public static void log(String msg) {
            if (debug && msg != null) {
                try {
                    Log.i(TAG, msg);
                } catch (Throwable ignore) {
                }
            }
        }

        public static void log(String tag, String msg) {
            log("[" + tag + "] " + msg);
        }

        public static void log(Throwable t) {
            if (debug && t != null) {
                try {
                    Log.i(TAG, t.toString(), t);
                } catch (Throwable ignore) {
                }
            }
        }

        public static void debug(String msg) {
            if (debug && msg != null) {
                try {
                    Log.d(TAG, msg);
                } catch (Throwable ignore) {
                }
            }
        }

        public static void debug(String tag, String msg) {
            debug("[" + tag + "] " + msg);
        }

        public static void warn(String msg) {
            try {
                Log.w(TAG, String.valueOf(msg));
            } catch (Throwable ignore) {
            }
        }

        public static void error(String msg) {
            try {
                Log.e(TAG, String.valueOf(msg));
            } catch (Throwable ignore) {
            }
        }

        /**
         * An exception that was handled; the stack trace is logged in debug mode only.
         */
        public static void logException(Throwable t) {
            if (t == null) {
                return;
            }
            try {
                if (debug) {
                    Log.w(TAG, t.toString(), t);
                } else {
                    Log.w(TAG, t.toString());
                }
            } catch (Throwable ignore) {
            }
        }

        /**
         * An unexpected error, always logged with its stack trace.
         */
        public static void logError(Throwable t) {
            if (t == null) {
                return;
            }
            try {
                Log.e(TAG, t.toString(), t);
            } catch (Throwable ignore) {
            }
        }
    }

    /**
     * Account state changes (login results, switched accounts), logged in debug mode under their own tag.
     */
    public static class Alert {
        private static final String ALERT_TAG = TAG + "_Alert";

        public static void log(String msg) {
            if (Logger.debug && msg != null) {
                try {
                    Log.i(ALERT_TAG, msg);
                } catch (Throwable ignore) {
                }
            }
        }
    }
}
