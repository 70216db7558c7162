/*
 * Two bitmap helpers: one downloads and decodes an image over HTTP, the other decodes bytes at a
 * reduced power-of-two sample size.
 */
package com.netease.unisdk.gmbridge5.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.netease.unisdk.gmbridge5.log.NgLog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BitmapUtil {
    private static final String TAG = "gm_bridge#bitmap";

    /**
     * 下载网络图片（长按保存图片用），失败返回 null
     */
    public static Bitmap returnNetworkImageBitMap(String url) {
        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Ten seconds each for connecting and reading; any failure, a timeout included, is
            // logged and yields null.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoInput(true);
            conn.connect();
            in = conn.getInputStream();
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            NgLog.e(TAG, "returnNetworkImageBitMap Exception : " + e.getMessage());
            return null;
        } finally {
            FileUtil.close(in);
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * 按最长边不超过 maxSide 的采样率解码
     */
    public static Bitmap decodeSampled(byte[] data, int maxSide) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        int sample = 1;
        // Doubles until the long side fits: 4000x3000 with maxSide 1000 goes 4000, 2000, 1000 and
        // stops at sample 4, giving about 1000x750. Unreadable data leaves outWidth at -1, so
        // sample stays 1 and the second decode returns null.
        while (Math.max(options.outWidth, options.outHeight) / sample > maxSide) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }
}
