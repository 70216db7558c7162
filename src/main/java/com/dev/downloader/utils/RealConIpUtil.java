/*
 * Reads the remote IP address that an OkHttp call connected to by walking private fields with
 * reflection: call, retry interceptor, stream allocation, connection, raw socket. The Class and
 * Field lookups are cached in static fields on first use, and the method is synchronized so this
 * caching happens under one lock.
 */
package com.dev.downloader.utils;

import okhttp3.Call;
import okhttp3.internal.connection.RealConnection;
import okhttp3.internal.connection.StreamAllocation;
import okhttp3.internal.http.RetryAndFollowUpInterceptor;

import java.lang.reflect.Field;
import java.net.Socket;

public class RealConIpUtil {

    private static Class realCallClass;
    private static Field rfField;
    private static Field saField;
    private static Field conField;
    private static Field rskField;

    public static synchronized String get(Call call) {
        String ip = "";
        try {
            if (realCallClass == null) {
                realCallClass = Class.forName("okhttp3.RealCall");
            }

            if (rfField == null) {
                rfField = realCallClass.getDeclaredField("retryAndFollowUpInterceptor");
                rfField.setAccessible(true);
            }

            // The call must be the runtime RealCall. A type mismatch, a missing field or a null
            // link anywhere in the chain throws, is caught below, and leaves the result as an
            // empty string.
            RetryAndFollowUpInterceptor rfCli = (RetryAndFollowUpInterceptor) rfField.get(call);

            if (saField == null) {
                // Looked up on the interceptor's runtime class, not on the imported type.
                saField = rfCli.getClass().getDeclaredField("streamAllocation");
                saField.setAccessible(true);
            }
            StreamAllocation streamAllocation = (StreamAllocation) saField.get(rfCli);

            if (conField == null) {
                conField = StreamAllocation.class.getDeclaredField("connection");
                conField.setAccessible(true);
            }
            RealConnection connection = (RealConnection) conField.get(streamAllocation);

            if (rskField == null) {
                rskField = RealConnection.class.getDeclaredField("rawSocket");
                rskField.setAccessible(true);
            }
            ip = ((Socket) rskField.get(connection)).getInetAddress().getHostAddress();

        } catch (Throwable e) {
            LogUtil.e("RealConIpUtil", "" + e);
        }
        return ip;
    }
}
