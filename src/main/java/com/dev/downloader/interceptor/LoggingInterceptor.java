/*
 * For GET requests tagged with a DownFile, records a time mark through TimeRecordUtil just before
 * the request goes further, so response time can be measured later; every request passes on
 * unchanged.
 */
package com.dev.downloader.interceptor;

import android.text.TextUtils;

import com.dev.downloader.model.DownFile;
import com.dev.downloader.utils.TimeRecordUtil;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

public class LoggingInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        DownFile downFile = request.tag(DownFile.class);

        // count response time
        boolean download = (downFile != null && TextUtils.equals(request.method(), "GET"));

        if (download) {
            TimeRecordUtil.mark(downFile);
        }

        return chain.proceed(request);
    }
}
