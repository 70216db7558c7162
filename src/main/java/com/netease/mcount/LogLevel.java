package com.netease.mcount;

/**
 * 日志级别
 *
 * Log Level
 */
public enum LogLevel {
    /**
     * The default parseConfig uses when no log_level is sent.
     */
    DISABLED,
    FATAL,
    ERROR,
    WARNING,
    INFO
}
