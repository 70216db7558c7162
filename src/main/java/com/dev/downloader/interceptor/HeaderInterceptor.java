/*
 * Prepares every outgoing request before it is sent. A User-Agent header is always set. When the
 * request carries both an ItemTask tag and a DownFile tag, the interceptor adds the orbit ID
 * header when the task has a group. It asks for uncompressed bytes when needed, adds a Range
 * header, and forces a network fetch for list-type files. Requests without those two tags get only
 * the User-Agent.
 */
package com.dev.downloader.interceptor;

import com.dev.downloader.constant.MultiRangeState;
import com.dev.downloader.constant.Version;
import com.dev.downloader.model.DownFile;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.utils.DownloadTypeUtil;
import okhttp3.CacheControl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

public class HeaderInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request original = chain.request();
        Request.Builder requestBuilder = original.newBuilder();
        requestBuilder.header("User-Agent", Version.UA);

        // Both tags must be attached when the request is built; if either is missing, every
        // download-specific header below is skipped.
        ItemTask ref = original.tag(ItemTask.class);
        DownFile downFile = original.tag(DownFile.class);

        if (downFile != null && ref != null) {

            if (ref.groupRef.get() != null) {
                //优化线网 orbitId
                requestBuilder.addHeader("X-Ntes-Orbit-ID", ref.groupRef.get().orbitId.value());
            }

            boolean shouldContinueFromBreakPoint = DownloadTypeUtil.shouldContinueFromBreakPoint(downFile);
            boolean shouldFirstLast = DownloadTypeUtil.shouldFirstLast(downFile);

            // no gzip
            if (original.method().equalsIgnoreCase("HEAD") || shouldFirstLast || shouldContinueFromBreakPoint || downFile.base.acceptIdentity()) {
                requestBuilder.addHeader("Accept-Encoding", "identity");
            }

            if ((downFile.isOtherType() || downFile.isPatchType()) && downFile.base.noAcceptEncodingType()) {
                requestBuilder.addHeader("Accept-Encoding", "identity");
            }

            boolean isGet = original.method().equalsIgnoreCase("GET");

            // A multi-range parent sends its precomputed range list as is, for any method; single
            // ranges below are added only for GET.
            if (MultiRangeState.Parent == ref.multiRangeState && null != ref.multiRange) {

                requestBuilder.addHeader("Range", "bytes=" + ref.multiRange);

            } else {

                if (isGet) {

                    if (shouldContinueFromBreakPoint || shouldFirstLast) {

                        // Example: tmp file holds 100 bytes, first=1000, last=2000 gives
                        // from=1100, to=1999 and "bytes=1100-1999", so last is exclusive; resume
                        // alone gives the open-ended "bytes=100-".
                        long from = 0;
                        String to = "";

                        if (shouldContinueFromBreakPoint) {
                            from = 0 + downFile.tmpFileLength();
                        }

                        if (shouldFirstLast) {
                            from += downFile.first;
                            to = downFile.last - 1 + "";
                        }

                        // The bracketed range is stored on the task so later steps can see which
                        // span this request asked for.
                        ref.range = "[" + from + "-" + to + "]";

                        requestBuilder.addHeader("Range", "bytes=" + from + "-" + to);
                    }
                }
            }

            if (downFile.isListType()) {
                // FORCE_NETWORK makes OkHttp skip any cached copy and always fetch from the
                // server.
                requestBuilder.cacheControl(CacheControl.FORCE_NETWORK);
            }
        }

        Request request = requestBuilder.build();
        return chain.proceed(request);
    }
}
