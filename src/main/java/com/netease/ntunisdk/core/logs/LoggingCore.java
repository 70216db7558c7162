/*
 * Forwards debug, detail and stack-trace logging to one static Logger created with two tag strings
 * when the class loads.
 */
package com.netease.ntunisdk.core.logs;

public class LoggingCore {

    private static final Logger logger;

    static {
        logger = new Logger("NoahCore", "NoahCoreDetail");
    }

    public static void d(String info) {
        logger.d(info);
    }

    public static void d(String format, Object... args) {
        logger.d(format, args);
    }

    public static void detail(String info) {
        logger.detail(info);
    }

    public static void logStacktrace(Throwable t) {
        logger.logStackTrace(t);
    }
}
