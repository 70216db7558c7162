package com.netease.mpay.oversea.h.time;

public class HttpConfig {
    public static int connectTimeout = 15000;
    public static int readTimeout = 15000;
}
