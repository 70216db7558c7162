/*
 * Runs a UrlRequest as one HttpURLConnection exchange: params go into a GET's query or into a
 * POST's body when it has no post data bytes, and a ResolveDnsResult for the same host sends plain
 * http to its ip. The status, the first value of each header and the whole body fill a
 * UrlResponse, and each failing stage throws a UrlException with its own code.
 */
package com.netease.ntunisdk.core.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * Sends a {@link UrlRequest} over HttpURLConnection and reads the whole answer, error answers included.
 */
public class FetchUrl {

    public static UrlResponse fetchUrl(UrlRequest request) throws UrlException {
        String url = request.url;
        byte[] body = request.getPostData();
        URL target;
        try {
            String query = request.encodeParams();
            if (query != null && request.method == UrlMethod.GET) {
                url = url + (url.contains("?") ? "&" : "?") + query;
            } else if (query != null && body == null) {
                body = query.getBytes(request.charset);
            }
            target = new URL(url);
        } catch (UnsupportedEncodingException e) {
            throw new UrlException(UrlException.UNSUPPORTED_ENCODING, e.getMessage());
        } catch (MalformedURLException e) {
            throw new UrlException(UrlException.ILLEGAL_PARAM, e.getMessage());
        }

        HashMap<String, String> headers = new HashMap<>();
        if (request.headers != null) {
            headers.putAll(request.headers);
        }
        ResolveDnsResult dns = request.resolveDnsResult;
        if (dns != null && dns.ip != null && "http".equals(target.getProtocol()) && target.getHost().equals(dns.host)) {
            headers.put("Host", target.getHost());
            try {
                target = new URL(target.getProtocol(), dns.ip, target.getPort(), target.getFile());
            } catch (MalformedURLException e) {
                throw new UrlException(UrlException.ILLEGAL_PARAM, e.getMessage());
            }
        }

        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) target.openConnection();
            conn.setRequestMethod(request.method.name());
            conn.setConnectTimeout(request.connectTimeout);
            conn.setReadTimeout(request.readTimeout);
            conn.setUseCaches(false);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
            if (request.method == UrlMethod.POST && body != null) {
                conn.setDoOutput(true);
                // The length is known up front, so the body is streamed with a Content-Length
                // rather than buffered by the connection.
                conn.setFixedLengthStreamingMode(body.length);
                OutputStream out = conn.getOutputStream();
                out.write(body);
                out.close();
            }

            UrlResponse response = new UrlResponse();
            response.code = conn.getResponseCode();
            response.headers = new HashMap<>();
            // Only the first value of each header is kept, and the null key HttpURLConnection uses
            // for the status line is skipped.
            for (Map.Entry<String, List<String>> field : conn.getHeaderFields().entrySet()) {
                if (field.getKey() != null && field.getValue() != null && !field.getValue().isEmpty()) {
                    response.headers.put(field.getKey(), field.getValue().get(0));
                }
            }
            try {
                // From 400 up the body is read from the error stream, so an error page comes back
                // as content, not an exception; a null stream gives an empty array.
                response.content = readAll(response.code >= 400 ? conn.getErrorStream() : conn.getInputStream());
            } catch (IOException e) {
                throw new UrlException(UrlException.SERVER_READ_ERROR, e.getMessage());
            }
            return response;
        } catch (SSLPeerUnverifiedException e) {
            throw new UrlException(UrlException.NO_PEER_CERT, e.getMessage());
        } catch (java.net.ProtocolException e) {
            throw new UrlException(UrlException.CLIENT_PROTOCOL_ERROR, e.getMessage());
        } catch (IOException e) {
            throw new UrlException(UrlException.SERVER_ERROR, e.getMessage());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        if (in == null) {
            return bos.toByteArray();
        }
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bos.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        return bos.toByteArray();
    }
}
