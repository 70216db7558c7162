/*
 * Posts a JSON string over HttpURLConnection with 10-second connect and read timeouts and returns
 * the reply body decoded as UTF-8. Network failures come back as IOException, and so does any
 * status outside 200–299, so callers get either the text or an exception.
 */
package com.netease.ntunisdk;

import com.netease.ntunisdk.base.UniSdkUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 向 lbs 服务器提交请求.
 */
class HttpReqUtil {
    private static final String TAG = "HttpReqUtil";
    private static final int TIMEOUT = 10000;

    /**
     * 以 POST 提交 json，返回服务器应答.
     *
     * @param url   请求地址
     * @param token X-LBS-TOKEN，为空时不带
     * @param body  要提交的 json 字符串
     * @return 应答内容
     * @throws IOException 网络错误或服务器返回错误码
     */
    static String doHttpReq(String url, String token, String body) throws IOException {
        UniSdkUtils.i(TAG, "doHttpReq: " + url);
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // A null or empty token leaves the X-LBS-TOKEN header off entirely rather than sending
            // it blank.
            if (null != token && 0 < token.length()) {
                conn.setRequestProperty("X-LBS-TOKEN", token);
            }
            OutputStream out = conn.getOutputStream();
            // A null body is sent as zero bytes, so the POST still goes out.
            out.write((null == body ? "" : body).getBytes("UTF-8"));
            out.close();

            int code = conn.getResponseCode();
            // Accepts 200 through 299 only: a 204 falls through and returns an empty string, while
            // 302 or 500 throws.
            if (HttpURLConnection.HTTP_OK > code || HttpURLConnection.HTTP_MULT_CHOICE <= code) {
                throw new IOException("lbs server answered " + code);
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                bytes.write(buf, 0, n);
            }
            in.close();
            return bytes.toString("UTF-8");
        } finally {
            // Runs on every path, including the exception thrown for a bad status.
            conn.disconnect();
        }
    }
}
