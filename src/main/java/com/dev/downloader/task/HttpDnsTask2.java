/*
 * Looks up IP addresses for one host through an HTTP DNS endpoint and stores them in
 * HttpDnsModel2. The constructor reduces a full URL to its host. syncReqIfNecessary skips the
 * network when the model already holds addresses for that host; otherwise it runs a blocking
 * request built by request() and hands the reply to onResponse. onResponse parses the JSON,
 * updates the model and records the lookup time in DnsRecords.
 */
package com.dev.downloader.task;

import android.text.TextUtils;

import com.dev.downloader.DownloadClient;
import com.dev.downloader.model.BaseModel;
import com.dev.downloader.model.DnsRecords;
import com.dev.downloader.model.HttpDnsModel2;
import com.dev.downloader.utils.LogUtil;
import com.dev.downloader.utils.Untitles;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpDnsTask2 {
    private final BaseModel base;
    private final String urlPrefix;
    private final String toGetDomain;

    public HttpDnsTask2(BaseModel base, String domain2get) {
        this.base = base;
        this.urlPrefix = Untitles.getUrl(base, "https://httpdns.example/v2/");
        // Input such as a download URL is parsed with HttpUrl so only its host is queried;
        // anything not starting with http is used as the host itself.
        if (domain2get.startsWith("http")) {
            this.toGetDomain = HttpUrl.get(domain2get).host();
        } else {
            this.toGetDomain = domain2get;
        }
    }

    /**
     * Blocking call. Returns false only when the request throws IOException; a non-2xx reply or an
     * unusable body still returns true and leaves the model as it was.
     */
    public boolean syncReqIfNecessary() {
        Queue<InetAddress> ready = HttpDnsModel2.get(toGetDomain);
        if (null == ready || ready.isEmpty()) {
            try {
                long from = System.currentTimeMillis();
                Response response = DownloadClient.getClient(base).newCall(request()).execute();
                onResponse(response, from);
                response.close();
            } catch (IOException ioe) {
                LogUtil.w("syncReqIfNecessary", ioe + "");
                return false;
            }
        }
        return true;
    }

    private Request request() {
        final String fullDomain = urlPrefix + "?domain=" + toGetDomain;
        final Request request = new Request.Builder().url(fullDomain).get().addHeader("AUTH-TOKEN", "YOUR_AUTH_TOKEN").addHeader("AUTH-PROJECT", "YOUR_PROJECT_ID").addHeader("X-NTES-PROJECT", base.projectid).addHeader("X-NTES-SDK", "orbit").build();
        // the auth token is left out of the log
        LogUtil.i("HttpDnsTask2", request.headers().newBuilder().removeAll("AUTH-TOKEN").build() + "");
        return request;
    }

    private void onResponse(Response response, long dnsReqFrom) throws IOException {
        if (!response.isSuccessful()) {
            return;
        }
        String bodyStr = response.body().string();
        LogUtil.i("HttpDnsTask2", bodyStr + "");
        try {
            JSONObject body = new JSONObject(bodyStr);
            String allDomain = body.optString("domain");
            JSONArray array = body.optJSONArray("addrs");
            // Addresses are stored only when the list is non-empty and the echoed domain equals
            // the one asked for, so a reply for another host is dropped; JSON errors are caught
            // below and never reach the caller.
            if (array != null && array.length() > 0 && TextUtils.equals(allDomain, toGetDomain)) {
                String[] ips = new String[array.length()];
                for (int i = 0; i != array.length(); i++) {
                    ips[i] = array.optString(i);
                }
                HttpDnsModel2.update(toGetDomain, ips);
                DnsRecords.appendHttpDns(toGetDomain, ips, System.currentTimeMillis() - dnsReqFrom);
            }
            response.body().close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
