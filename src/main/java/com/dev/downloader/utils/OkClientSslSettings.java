package com.dev.downloader.utils;

import java.util.Arrays;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;

/**
 * TLS 设置：优先现代 TLS，老设备/老 CDN 退回兼容 TLS；other 类型允许 http
 */
public class OkClientSslSettings {

    public static void process(OkHttpClient.Builder builder) {
        builder.connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS, ConnectionSpec.CLEARTEXT));
    }
}
