/*
 * Turns a request into a final URL and optional body, passes them to the subclass's doRequest,
 * then logs the outcome. Method 0 (GET) puts every parameter in the query string. Method 1 (POST)
 * puts params in the query and sends bodyParams as a UTF-8 form body. Any other method fails with
 * code 5 before any connection is made. Subclasses call createError to turn a failure into code 6
 * or 8, depending on what DateValidator.isClockAccurate reports.
 */
package com.netease.mpay.oversea.h.time;

import android.text.TextUtils;

import com.netease.mpay.oversea.widget.LogUtil2;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

public abstract class HttpExecutor {

    public HttpClient.HttpResponse execute(int method, String host, HashMap<String, String> headers,
                                           ArrayList<RequestParam> params, ArrayList<RequestParam> bodyParams,
                                           int connectTimeOut, int readTimeOut) throws HttpClient.HttpException {

        // A null or empty host fails at once with code 4, and doRequest is never called.
        if(TextUtils.isEmpty(host)){
            throw new HttpClient.HttpException(4, "the host is null!!!");
        }

        final StringBuilder sb = new StringBuilder(host);
        String query;
        byte[] porformBody = null;

        switch (method) {
            case 0: {
                // GET: all parameters go into the query string
                if (bodyParams == null) {
                    bodyParams = new ArrayList<RequestParam>();
                }

                // When the caller passes bodyParams, params are appended to that same list, so the
                // caller's list grows.
                if (params != null) {
                    bodyParams.addAll(params);
                }

                query = DateValidator.buildQuery(bodyParams);
                if (!TextUtils.isEmpty(query)) {
                    sb.append(host.contains("?") ? "&" : "?").append(query);
                }

                break;
            }
            case 1: {

                if (params != null) {
                    query = DateValidator.buildQuery(params);
                    if (!TextUtils.isEmpty(query)) {
                        sb.append(host.contains("?") ? "&" : "?").append(query);
                    }
                }

                try {
                    // An empty or null bodyParams leaves porformBody null, so no body is written.
                    if (bodyParams != null && bodyParams.size() > 0) {
                        porformBody = encodeParams(bodyParams, "UTF-8");
                    }
                } catch (UnsupportedEncodingException e) {
                    throw new HttpClient.HttpException(1, e.getMessage());
                }

                break;
            }
            default: {
                throw new HttpClient.HttpException(5, method + " is not a valid request method");
            }
        }

        // The cost in the log is wall-clock time measured around doRequest.
        long startTime = System.currentTimeMillis();
        String spec = sb.toString();
        // doRequest receives the assembled URL, not the bare host.
        HttpClient.HttpResponse ret = doRequest(method, spec, headers, porformBody, connectTimeOut, readTimeOut);
        // The body is appended to the logged URL as if it were query text, so the log shows every
        // parameter on one line; nothing extra is sent.
        StringBuilder nullBody = new StringBuilder();
        nullBody.append(spec);
        if (spec.contains("?")) {
            nullBody.append(porformBody != null ? "&" + new String(porformBody) : "");
        } else {
            nullBody.append(porformBody != null ? "?" + new String(porformBody) : "");
        }

        LogUtil2.log(nullBody.append(" \n ").append(ret.statusCode)
                .append(" : ").append(new String(ret.body)).append("\n")
                .append("cost:" + (System.currentTimeMillis() - startTime)).toString());

        return ret;
    }

    protected abstract HttpClient.HttpResponse doRequest(int method, String host, HashMap<String, String> headers,
                                                         byte[] porformBody, int connectTimeOut,
                                                         int readTimeOut) throws HttpClient.HttpException;

    protected HttpClient.HttpException createError(Exception cause) {
        // Code 6 when the clock check passes, code 8 when it does not; the cause's message is
        // passed along.
        final int code;
        if (DateValidator.isClockAccurate()) {
            code = 6;
        } else {
            code = 8;
        }

        return new HttpClient.HttpException(code, cause.getMessage());
    }

    private byte[] encodeParams(ArrayList<RequestParam> paramsList, String paramsEncoding) throws UnsupportedEncodingException{
        // The string and its bytes use the same encoding, here always "UTF-8".
        return DateValidator.buildQueryWithEncoding(paramsList, paramsEncoding).getBytes(paramsEncoding);
    }
}
