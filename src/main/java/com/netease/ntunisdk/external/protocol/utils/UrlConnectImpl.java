/*
 * Sends HTTP GET and POST requests through HttpURLConnection with 4-second connect and read
 * timeouts. fetch sends a GET with optional extra headers and returns a Response filled with the
 * status, the header fields and the body as a list of lines. post writes an optional byte body and
 * returns the reply body as one string. Both decode the body as UTF-8, unwrapping gzip when
 * Content-Encoding names it. Both swallow failures: fetch reports status 500 and post returns
 * null.
 */
package com.netease.ntunisdk.external.protocol.utils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

public class UrlConnectImpl {

    private final static String TAG = "P-NetWork";

    private static final String CHARSET = "utf-8";

    /**
     * Values are in milliseconds, so a call can wait about 4 s to connect and up to 4 s for each
     * read.
     */
    private static final int CONNECT_TIMEOUT = 4000;
    private static final int READ_TIMEOUT = 4000;
    private static final String METHOD_POST = "POST";
    private static final String METHOD_GET = "GET";

    /**
     * Returns a Response and never throws; headers may be null or empty.
     */
    public static Response fetch(String urlString, HashMap<String, String> headers) {
        Response response = new Response();
        URL url;
        HttpURLConnection con = null;
        InputStreamReader in = null;
        BufferedReader reader = null;
        try {
            url = new URL(urlString);
            con = (HttpURLConnection) url.openConnection();
            // Because gzip is requested here, the reader below checks Content-Encoding before it
            // decodes the body.
            con.setRequestProperty("Accept-Encoding", "gzip");
            con.setConnectTimeout(CONNECT_TIMEOUT);
            con.setReadTimeout(READ_TIMEOUT);
            con.setRequestMethod(METHOD_GET);

            if (headers != null && headers.size() > 0) {
                for (String key : headers.keySet()) {
                    // addRequestProperty appends rather than replaces, so a key that is already
                    // set, such as Accept-Encoding, gets a second value.
                    con.addRequestProperty(key, headers.get(key));
                }
            }
            L.e(TAG, "request:" + urlString);
            // getResponseCode sends the request and blocks until the status line arrives.
            int stats = con.getResponseCode();
            response.setStatus(stats);

            String encoding = con.getContentEncoding();
            response.setHeader(con.getHeaderFields());

            L.d(TAG, "url:" + urlString + ",status:" + stats);

            // A 304 reply has no body, so the Response is returned with only its status and
            // headers.
            if (stats == 304) {
                return response;
            }

            if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                in = new InputStreamReader(new GZIPInputStream(con.getInputStream()), CHARSET);
            } else {
                in = new InputStreamReader(con.getInputStream(), CHARSET);
            }
            reader = new BufferedReader(in);
            String line;
            ArrayList<String> content = new ArrayList<>();
            // readLine strips line terminators, so each list entry is one line without its
            // newline.
            while ((line = reader.readLine()) != null) {
                content.add(line);
            }
            response.setContent(content);
        } catch (Exception e) {
            L.e(TAG, e.getMessage());
            // Any failure ends with status 500. This includes getInputStream throwing for an error
            // status such as 404, so the real code stored earlier is overwritten.
            response.setStatus(500);
        } finally {
            if (con != null)
                con.disconnect();
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    L.e(TAG, e.getMessage());
                }
            }
        }
        return response;
    }


    public static String post(String urlString, byte[] data) {
        return post(urlString, null, data);
    }

    public static String post(String urlString,HashMap<String, String> headers, byte[] data) {
        URL url;
        HttpURLConnection con = null;
        InputStreamReader reader = null;
        String response = null;
        try {
            url = new URL(urlString);
            con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(CONNECT_TIMEOUT);
            con.setReadTimeout(READ_TIMEOUT);
            con.setDoOutput(true);
            con.setRequestMethod(METHOD_POST);

            if (headers != null && headers.size() > 0) {
                for (String key : headers.keySet()) {
                    con.addRequestProperty(key, headers.get(key));
                }
            }

            // When data is null, no body is written and only the headers are sent.
            if (data != null) {
                con.setDoOutput(true);
                DataOutputStream out = new DataOutputStream(
                        con.getOutputStream());
                out.write(data);
                out.close();
            }

            L.e(TAG, "request:" + urlString);
            // The getResponseCode call inside this log message waits for the server's reply.
            L.e(TAG, "response:" + con.getResponseCode() + ",method:"
                    + con.getRequestMethod());
            String encoding = con.getContentEncoding();
            if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                reader = new InputStreamReader(new GZIPInputStream(
                        con.getInputStream()), CHARSET);
            } else {
                reader = new InputStreamReader(con.getInputStream(), CHARSET);
            }
            BufferedReader bufferedReader = new BufferedReader(reader);
            String line;
            StringBuffer sb = new StringBuffer();
            while ((line = bufferedReader.readLine()) != null) {
                // Lines are appended with no separator, so a body of "a\nb" comes back as "ab".
                sb.append(line);
            }
            response = sb.toString();

        } catch (Exception e) {
            e.printStackTrace();
            // On any failure, including an error status that makes getInputStream throw, response
            // is still null and null is returned.
            L.e(TAG, e.getMessage());

        } finally {
            if (con != null)
                con.disconnect();
            if (reader != null)
                try {
                    reader.close();
                } catch (IOException e) {
                    L.e(TAG, e.getMessage());
                }
        }
        return response;
    }
}
