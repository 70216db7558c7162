/*
 * Small independent helpers for the downloader: a naming thread factory, lenient number parsing
 * that falls back to 0, recursive directory creation, URL encoding and domain rewriting, a URL
 * shape check, random digit strings, and floored decimal rounding. The only state they share is
 * the thread counter.
 */
package com.dev.downloader.utils;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.dev.downloader.model.BaseModel;
import okhttp3.Response;

import java.io.File;
import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Random;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Untitles {

    private static final String TAG = Untitles.class.getSimpleName();

    private static final AtomicInteger threadCounter = new AtomicInteger(1);

    /**
     * Threads are named name-N, with N taken from one counter shared by every factory this
     * returns. They are non-daemon, so they keep the process alive while they run.
     */
    public static ThreadFactory threadFactory(final String name) {
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, name + "-" + threadCounter.getAndIncrement());
                t.setDaemon(false);
                return t;
            }
        };
    }

    public static long getContentLength(Response response) {
        long length = 0;
        try {
            // A missing header makes parseLong receive null and throw, so the length is 0; a
            // malformed value also gives 0.
            length = Long.parseLong(response.header("content-length"));
        } catch (Exception e) {
            LogUtil.w(TAG, "" + e);
        }
        return length;
    }

    public static long get(String longText) {
        long length = 0;
        try {
            length = Long.parseLong(longText);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return length;
    }

    public static void mkdir(File dir) {
        if (dir == null) {
            return;
        }

        // Parents are created first by recursion. For /a/b/c where only /a exists, /a/b is made
        // and then /a/b/c. A null parent ends the recursion.
        if (!dir.exists()) {
            mkdir(dir.getParentFile());
            if (!dir.mkdir()) {
                LogUtil.e(TAG, "mkdir [" + dir + "] fail");
            }
        }
    }

    public static String getEncodedUrl(String origUrl) {
        String encodedUrl = origUrl;

        int index = origUrl.lastIndexOf("/");
        if (index < 0) {
            return encodedUrl;
        }

        String oldBuild = origUrl.substring(index + 1);
        try {
            String newBuild = Uri.encode(oldBuild, ":/\\?=&%@!$'`|~()*,-<>");
            if (!TextUtils.equals(oldBuild, newBuild)) {
                // String.replace changes every occurrence of the slash-prefixed segment, not just
                // the last one.
                encodedUrl = origUrl.replace("/" + oldBuild, "/" + newBuild);
            }
        } catch (Exception e) {
        }
        return encodedUrl;
    }

    /**
     * 将 netease url 转换为 easebar url，海外发行渠道使用
     */
    public static String getUrl(BaseModel baseModel, String origUrl) {
        if (baseModel.isOversea()) {
            // Every occurrence of the word anywhere in the URL is replaced, not only in the host.
            return origUrl.replace("netease", "easebar");
        }
        return origUrl;
    }

    /**
     * 将 netease url 转换为 easebar url，海外发行渠道使用
     */
    public static String getUrl(int overseaSwitch, String origUrl) {
        if (overseaSwitch > 0) {
            return origUrl.replace("netease", "easebar");
        }
        return origUrl;
    }

    /**
     * Checks whether the string is a whole http, https, ftp or file URL.
     */
    public static boolean isHttpsUrl(String requestUrl) {
        // matches requires the whole string to fit: a scheme of http, https, ftp or file, then
        // characters from the set, ending in one of them.
        String regex1 = "\\b(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~()_|!:,.;`<>\\\\]*[-a-zA-Z0-9+&@#/%?=~()_|!:,.;`<>\\\\]";
        Pattern patt1 = Pattern.compile(regex1);
        Matcher matcher1 = patt1.matcher(requestUrl);
        return matcher1.matches();
    }

    /**
     * 生成指定长度字符串
     */
    public static String getFixLenthString(int length) {
        // 随机对象
        Random rm = new Random();
        // 获得随机数
        double pross = (1 + rm.nextDouble()) * Math.pow(10, length);
        // pross lies in [10^length, 2·10^length), so its plain text starts with 1. Dropping that
        // digit keeps the next length digits: length 3 and 1234.5 give 234.
        return new BigDecimal(pross).toPlainString().substring(1, length + 1);
    }

    /**
     * 保留四位小数
     *
     * @param progress Calculated progress
     */
    public static double get4(double progress) {
        BigDecimal b = new BigDecimal(progress);
        // new BigDecimal(double) takes the exact binary value, and ROUND_FLOOR rounds toward
        // negative infinity: 0.12349 gives 0.1234 and -0.12341 gives -0.1235.
        return b.setScale(4, BigDecimal.ROUND_FLOOR).doubleValue();
    }

    /**
     * 保留两位小数
     *
     * @param progress Calculated progress
     */
    public static float get2(float progress) {
        BigDecimal b = new BigDecimal(progress);
        // The float is widened to its exact binary value before flooring, so 0.29f, stored just
        // below 0.29, gives 0.28.
        return b.setScale(2, BigDecimal.ROUND_FLOOR).floatValue();
    }

    private static String encode(String url) {
        String o = Uri.encode(url, ":/\\?=&%@!$'`|~()*,-<>");
        if (o.contains("%")) {
            HashSet<Integer> needAppenderIndexs = new HashSet<>();
            short percentCnt = 0;
            for (int index = o.indexOf("%"); index != o.length(); ++index) {
                char hex = o.charAt(index);
                if (1 == percentCnt || 2 == percentCnt) {
                    boolean isHex = (hex >= 'a' && hex <= 'f') || (hex >= 'A' && hex <= 'F') ||
                            (hex >= '0' && hex <= '9');
                    if (isHex) {
                        percentCnt++;
                    } else {
                        needAppenderIndexs.add(index - percentCnt);
                        percentCnt = 0;
                    }
                } else if (hex == '%') {
                    percentCnt = 1;
                } else {
                    percentCnt = 0;
                }
            }
            if (!needAppenderIndexs.isEmpty()) {
                Log.i("haha", "" + needAppenderIndexs);
                StringBuilder oBuilder = new StringBuilder(o);
                for (int index : needAppenderIndexs) {
                    oBuilder.replace(index, index + 1, "%25");
                }
                o = oBuilder.toString();
            }
        }
        return o;
    }

    public static String getDlDomain(int overseaSwitch) {
        // Returns the overseas domain word when the switch is positive, using the same test as
        // getUrl(int, String).
        return overseaSwitch > 0 ? "easebar" : "netease";
    }
}
