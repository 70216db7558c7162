/*
 * Runs on its own thread, measures the latency of each configured domain, and stores the fastest
 * one as the SDK's bestHost. With zero or one domain no network test is made. The chosen host is
 * cached with an expiry and version taken from the DomainConfig. When no host qualifies, the
 * cached entry is removed and the default host is used.
 */
package com.netease.mpay.oversea.launch;

import android.content.Context;
import android.text.TextUtils;

import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.config.DomainConfig;
import com.netease.mpay.oversea.h.time.HttpClient;
import com.netease.mpay.oversea.storage.AccountLoader;
import com.netease.mpay.oversea.login.model.CacheEntry;
import com.netease.mpay.oversea.widget.LogUtil2;

import java.util.HashMap;

public class HostSpeedTester extends Thread {
    private Context context;
    private String productId;
    private DomainConfig config;

    public HostSpeedTester(Context context, String productId, DomainConfig config) {
        this.context = context;
        this.productId = productId;
        this.config = config;
    }

    void selectBestHost() {
        LogUtil2.Logger.log("========TestSpeed=========");
        String bestHost;

        if (config.domains.isEmpty()) {
            bestHost = SdkContext.getSettings().defaultHost;
        } else if (config.domains.size() == 1) {
            bestHost = config.domains.get(0);
            // A single entry without an http or https scheme is replaced by the default host
            // rather than tested.
            if (!bestHost.contains("https://") && !bestHost.contains("http://")) {
                bestHost = SdkContext.getSettings().defaultHost;
            }
        } else {
            bestHost = null;
            // Starts at the 5000 ms cap, so a host whose average exceeds it can never be chosen.
            long speedThreshold=5000; //大于5秒的连接全部默认为超时

            for (String s : config.domains) {
                if(!s.contains("https://") && !s.contains("http://")){
                    continue;
                }
                String host = s;
                long span = measureLatency(host, 3);
                // The check uses <=, so on a tie the later host wins: for averages of 300 then
                // 300, the second host is kept.
                if (span <= speedThreshold) {
                    speedThreshold = span;
                    // An average of exactly 5000, as when every attempt failed, keeps the
                    // currently stored bestHost instead of this host.
                    if (span == 5000) {
                        bestHost = SdkContext.getSettings().bestHost;
                    } else {
                        bestHost = host;
                    }
                }
            }
        }

        if(!TextUtils.isEmpty(bestHost)) {
            CacheEntry entry = new CacheEntry();
            entry.key = productId;
            // expireTime is multiplied by 1000 into milliseconds: 600 gives now + 600000.
            entry.time = System.currentTimeMillis() + config.expireTime * 1000L;
            entry.version = config.version;
            entry.value = bestHost;
            // Records the default host at save time. LoginFlow reuses the cached host only while
            // this still matches the current default.
            entry.extra = SdkContext.getSettings().defaultHost;

            new AccountLoader(context, productId).cacheQuery().saveHost(entry);
        } else {
            new AccountLoader(context, productId).cacheQuery().removeCurrentHost();
            bestHost = SdkContext.getSettings().defaultHost;
        }

        SdkContext.getSettings().bestHost = bestHost;

        LogUtil2.Logger.log("TestSpeed:\nbest Host:" + bestHost);
    }

    @Override
    public void run() {
        selectBestHost();
        // Drops the context reference once the test finishes, so the finished thread no longer
        // holds it.
        context = null;
    }

    private long measureLatency(String host, int tryCount) {
        long totalTime = 0;
        // Never fewer than two attempts: tryCount 1 gives 2, and 3 gives 3.
        int count = tryCount < 2 ? 2 : tryCount;
        host+="/test/echo/" + productId + "/speed";
        for (int i = 0; i < count; i++) {
            // Appending the current time makes each attempt request a different URL.
            final String url = host + System.currentTimeMillis();

            long start = System.currentTimeMillis();

            HashMap<String, String> contentType = new HashMap<>();
            contentType.put("Content-loginType", "application/json");

            try{
                HttpClient.execute(0, url, contentType, null, null, 5000, 5000);
                totalTime += (System.currentTimeMillis() - start);
            }catch (HttpClient.HttpException e){
                // A failed attempt counts as the full 5000 ms.
                totalTime += 5000;
            }
        }

        // Integer average: attempts of 120, 5000 and 5000 give 10120 / 3 = 3373.
        return totalTime / count;
    }
}
