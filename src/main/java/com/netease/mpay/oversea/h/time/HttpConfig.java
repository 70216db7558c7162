package com.netease.mpay.oversea.h.time;

public class HttpConfig {
    /**
     * Timeouts are in milliseconds; 15000 is 15 seconds.
     */
    public static int connectTimeout = 15000;
    public static int readTimeout = 15000;
    // NTP server asked when an SSL error may come from a wrong clock (e.g. "time.google.com");
    // unset, the clock is not checked and no time server is contacted.
    public static String ntpServer = null;
}
