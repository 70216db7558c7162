/*
 * Bundles a request's method, URL, headers and parameters. Both timeouts default to 30 000 ms,
 * with HTTP DNS on and no listener, and the setters return this so timeouts can be chained after
 * construction.
 */
package com.netease.mcount.init;

import java.util.ArrayList;
import java.util.HashMap;

public class RequestConfig {
    protected int readTimeout;
    protected int connectTimeout;
    protected HashMap<String, String> headers;
    protected ArrayList<NameValue> params;
    protected int method;

    /**
     * Empty type; the constructor sets listener to null and no setter changes it.
     */
    protected static class Listener2 {}
    protected String url;
    protected Listener2 listener;
    protected boolean useHttpDns;

    public RequestConfig(int method, String url, HashMap<String, String> headers, ArrayList<NameValue> params) {
        this.url = url;
        this.params = params;
        this.method = method;
        this.headers = headers;

        this.connectTimeout = 30 * 1000;
        this.readTimeout = 30 * 1000;
        this.useHttpDns = true;
        this.listener = null;
    }

    public RequestConfig setReadTimeout(int readTimeout) {
    	this.readTimeout = readTimeout;
    	return this;
    }

    public RequestConfig setConnectTimeout(int connectTimeout) {
    	this.connectTimeout = connectTimeout;
    	return this;
    }
}
