/*
 * Network interceptor that logs each request's host next to the socket address actually connected,
 * then passes the request on unchanged.
 */
package com.dev.downloader.interceptor;

import com.dev.downloader.utils.LogUtil;

import java.io.IOException;

import okhttp3.Connection;
import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * 备用（httpdns）客户端的网络拦截器：记录实际连接的地址
 */
public class ExtraHttpDnsInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Connection connection = chain.connection();
        // OkHttp gives a connection only to network interceptors; in an application interceptor
        // this is null and the log is skipped.
        if (connection != null) {
            LogUtil.i("ExtraHttpDnsInterceptor", chain.request().url().host() + " via " + connection.route().socketAddress());
        }
        return chain.proceed(chain.request());
    }
}
