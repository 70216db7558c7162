/*
 * Describes one request for FetchUrl, which reads the package-private fields directly. Post data
 * bytes build up through addPostDataBytes, and encodeParams turns params into a form-encoded
 * string. Only postData and resolveDnsResult change after construction.
 */
package com.netease.ntunisdk.core.network;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class UrlRequest {
    final UrlMethod method;
    final String url;
    final HashMap<String, String> headers;
    final HashMap<String, String> params;
    final String charset;
    final int connectTimeout;
    final int readTimeout;
    /**
     * Null until the first non-null addPostDataBytes; getPostData then returns a new array holding
     * everything added so far.
     */
    private ByteArrayOutputStream postData;
    ResolveDnsResult resolveDnsResult;

    /**
     * @param params  form fields: the query of a GET, the body of a POST that has no post data bytes; may be null
     * @param charset encoding of params; null means UTF-8
     */
    public UrlRequest(UrlMethod method, String url, HashMap<String, String> headers,
                      HashMap<String, String> params, String charset, int connectTimeout, int readTimeout) {
        this.method = method;
        this.url = url;
        // Headers and params are kept by reference, so changes the caller makes to those maps
        // before fetchUrl show up in the request.
        this.headers = headers;
        this.params = params;
        this.charset = charset == null ? "UTF-8" : charset;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }

    public UrlRequest addPostDataBytes(byte[] data) {
        if (data != null) {
            if (postData == null) {
                postData = new ByteArrayOutputStream();
            }
            // Calls add up in order, e.g. adding {1,2} and then {3} gives the body {1,2,3}.
            postData.write(data, 0, data.length);
        }
        return this;
    }

    public UrlRequest setResolveDnsResult(ResolveDnsResult result) {
        this.resolveDnsResult = result;
        return this;
    }

    byte[] getPostData() {
        return postData == null ? null : postData.toByteArray();
    }

    String encodeParams() throws UnsupportedEncodingException {
        if (params == null || params.isEmpty()) {
            return null;
        }
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (query.length() > 0) {
                query.append('&');
            }
            // Keys and values are URL-encoded in charset and a null value becomes empty, e.g. {q:
            // "a b", n: null} gives q=a+b&n=, pairs in HashMap order.
            query.append(URLEncoder.encode(entry.getKey(), charset)).append('=')
                    .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), charset));
        }
        return query.toString();
    }
}
