/*
 * Entry point for HTTP calls that builds a fresh executor for each call and returns its response.
 * Failures reach callers as an HttpException whose message holds only a numeric code, and the
 * codes are assigned by the executors.
 */
package com.netease.mpay.oversea.h.time;

import java.util.ArrayList;
import java.util.HashMap;

public class HttpClient {
    
    public static final class HttpResponse {
        public byte[] body;
        public int statusCode;
        public HashMap<String, String> headers;
    }

    
    public static final class HttpException extends Exception {
        public HttpException(int errorCode, String detailMessage) {
            // detailMessage is not stored, so a code of 3 gives just the message "Error Code: 3".
            super("Error Code: " + errorCode);
        }
    }

    public static HttpResponse execute(int method, String host, HashMap<String, String> headers,
                                       ArrayList<RequestParam> params,
                                       ArrayList<RequestParam> bodyParams,
                                       int connectTimeOut,
                                       int readTimeOut) throws HttpException{
        // No executor is cached or shared, so calls share no connection state.
        HttpExecutor executor = newExecutor();
        return executor.execute(method, host, headers, params, bodyParams,  connectTimeOut, readTimeOut);
    }

    private static HttpExecutor newExecutor(){
        // Every call goes through a UrlConnectionExecutor.
        HttpExecutor executor =  new UrlConnectionExecutor();
        return executor;
    }
}
