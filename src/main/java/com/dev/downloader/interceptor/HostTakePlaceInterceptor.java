/*
 * Sends download requests to a mirror host chosen from the file's ConfigModel2. First the file's
 * mirror index is advanced with pickIndex. Then pickHost maps the original host to a replacement,
 * which is stored as lastHost, and the rebuilt request goes down the chain. If no replacement
 * applies, the original request proceeds unchanged.
 */
package com.dev.downloader.interceptor;

import android.text.TextUtils;

import com.dev.downloader.model.ConfigModel2;
import com.dev.downloader.model.DownFile;
import com.dev.downloader.utils.DownloadTypeUtil;
import com.dev.downloader.utils.LogUtil;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

public class HostTakePlaceInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request original = chain.request();

        // Stays null whenever no replacement host is used, so the fallback at the end sends the
        // original request.
        Response res = null;

        DownFile downFile = original.tag(DownFile.class);

        if (downFile != null) {

            if (DownloadTypeUtil.shouldUseHostConfig(downFile)) {

                String originHost = original.url().host();

                if (!TextUtils.isEmpty(originHost)) {

                    ConfigModel2 config = downFile.base.config;

                    // pickIndex runs only while the index is non-negative; if it returns a
                    // negative index, the next check takes the else branch and lastHost is
                    // cleared.
                    if (config != null && downFile.getMirrorIndex() >= 0) {

                        downFile.setMirrorIndex(config.pickIndex(originHost, downFile.getMirrorIndex(), downFile.mirrorBit));
                    }

                    if (config != null && downFile.getMirrorIndex() >= 0) {

                        String takePlaceHost = config.pickHost(originHost, downFile.getMirrorIndex());

                        // An empty replacement host leaves lastHost as it was and lets the
                        // original request through.
                        if (!TextUtils.isEmpty(takePlaceHost)) {

                            downFile.lastHost = takePlaceHost;

                            res = hostTakePlace(chain, original, originHost, takePlaceHost, config);
                        }

                    } else {

                        downFile.lastHost = null;
                    }
                }
            }
        }

        if (res == null) {
            res = chain.proceed(original);
        }

        return res;
    }

    /**
     * Only the replacement host is used here; originHost and config are passed in but not read.
     */
    private Response hostTakePlace(Chain chain, Request original, String originHost, String takePlaceHost, ConfigModel2 config) throws IOException {
        Request rebuild = rebuild(original, takePlaceHost);

        Response response = chain.proceed(rebuild);

        return response;
    }

    private Request rebuild(Request original, String takePlaceHost) {

        boolean containsPort = takePlaceHost.contains(":");
        boolean hasOnePort = takePlaceHost.indexOf(":") == takePlaceHost.lastIndexOf(":");

        if (containsPort && !hasOnePort) {
            return original;
        }

        HttpUrl.Builder urlBuilder = original.url().newBuilder();

        // On failure the builder keeps whatever was already set. "mirror:" throws on tmp[1] before
        // any change, so the original URL is kept. "mirror:abc" sets the host and then fails in
        // parseInt, so the original port is kept.
        try {

            if (containsPort) {
                String[] tmp = takePlaceHost.split(":");
                String host = tmp[0];
                String port = tmp[1];
                urlBuilder.host(host).port(Integer.parseInt(port));
            } else {
                urlBuilder.host(takePlaceHost);
            }

        } catch (Throwable throwable) {

            throwable.printStackTrace();

            LogUtil.e("HostTakePlaceInterceptor", "" + throwable);
        }

        HttpUrl newHttpUrl = urlBuilder.build();

        Request.Builder builder = original.newBuilder();

        Request request = builder.url(newHttpUrl).build();

        return request;
    }
}
