/*
 * Base of the HTTP clients. It checks connectivity, then turns parameters into a GET query string
 * or a UTF-8 POST body, or serialises a JSON object as the body, and hands the request to the
 * subclass's doRequest. init should run before any request, because it sets the shared static
 * appContext that the connectivity check reads and it starts the subclass's DNS setup.
 */
package com.netease.mcount.init;

import static com.netease.mcount.init.NetworkRequests.CLIENT_PROTOCOL_ERROR;
import static com.netease.mcount.init.NetworkRequests.METHOD_NOT_ALLOWED;
import static com.netease.mcount.init.NetworkRequests.NO_NETWORK_ERROR;
import static com.netease.mcount.init.NetworkRequests.UNSUPPORTED_PARAM_ENCODE;

import android.content.Context;

import com.netease.mcount.init.NetworkRequests.Method;
import com.netease.mcount.init.NetworkRequests.RequestException;
import com.netease.mcount.init.NetworkRequests.Response2;
import com.netease.mcount.init.RequestConfig.Listener2;
import com.netease.mcount.util.SdkUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public abstract class AbstractRequestClient {
	/**
	 * Static, so one init call serves every client instance created afterwards, including the
	 * fresh ones NetworkRequests builds for each call.
	 */
	protected static Context appContext;
    protected ExecutorService executor;

    public AbstractRequestClient() {
        this.executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Called from init after appContext has been set.
     */
    protected abstract void initDns(String dnsServer);

    /**
     * Performs the actual transfer. data is null for GET, or when there is nothing to post.
     */
    protected abstract Response2 doRequest(
		int method, String url, HashMap<String, String> headers, byte[] data,
		int connectTimeout, int readTimeout,
		Listener2 listener, boolean useHttpDns
	) throws RequestException;

    /**
     * Returns whether the DNS mode was switched; NetworkRequests retries once only when this is
     * true.
     */
    public abstract boolean switchDns(String dnsServer);

    /**
     * Throws NO_NETWORK_ERROR with an empty detail, so nothing is sent while the device reports no
     * connection.
     */
    private void checkNetwork() throws RequestException {
        if (!NetworkUtils.isNetworkAvailable(appContext)) {
            SdkUtils.logMessage("\n\nresp.content : error -  NO_NETWORK_ERROR");
            throw new RequestException(NO_NETWORK_ERROR, "");
        }
    }

    private byte[] encodeParams(ArrayList<NameValue> params, String encoding) throws UnsupportedEncodingException {
        String query = NetworkUtils.buildQuery(params, encoding);
        return query.getBytes(encoding);
    }

    public Response2 execute(
    	int method, String url, HashMap<String, String> headers, ArrayList<NameValue> params,
    	int connectTimeout, int readTimeout,
    	Listener2 listener, boolean useHttpDns
    ) throws RequestException {
        checkNetwork();

        byte[] data = null;
        if (method == Method.POST) {
            if (params != null && params.size() > 0) {
                try {
                    data = encodeParams(params, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    throw new RequestException(UNSUPPORTED_PARAM_ENCODE, e.getMessage());
                }
            }
        } else if (method != Method.GET) {
            throw new RequestException(METHOD_NOT_ALLOWED, method + " is not a valid request method");
        } else if (params != null && params.size() > 0) {
            // A URL that already has a query is rejected rather than merged with params.
            if (url.contains("?")) {
                throw new RequestException(CLIENT_PROTOCOL_ERROR, "data and query string are exclusive in GET method");
            } else {
                url = url + "?" + NetworkUtils.buildQuery(params);
            }
        }

        return doRequest(method, url, headers, data, connectTimeout, readTimeout, listener, useHttpDns); 
    }

    public Response2 postJson(
    	String url, HashMap<String, String> headers, JSONObject postData,
    	int connectTimeout, int readTimeout
    ) throws RequestException {
        this.checkNetwork();

        byte[] data = null;
        // A null postData sends the POST with no body (data stays null).
        if (postData != null) {
            try {
                data = NetworkUtils.readAll(new ByteArrayInputStream(postData.toString().getBytes("UTF-8")));
            } catch (UnsupportedEncodingException e) {
                throw new RequestException(UNSUPPORTED_PARAM_ENCODE, e.getMessage());
            } catch (IOException e) {
                throw new RequestException(CLIENT_PROTOCOL_ERROR, e.getMessage());
            }
        }

        // Always asks for HTTP DNS and passes no listener, whereas execute takes both from the
        // caller.
        return doRequest(Method.POST, url, headers, data, connectTimeout, readTimeout, null, true); 
    }

    /**
     * final, so a subclass cannot skip setting appContext before initDns runs. A null context
     * keeps any earlier appContext. The application context is preferred so the static field holds
     * the long-lived context.
     */
    public final void init(Context context, String dnsServer) {
    	if (context != null) {
    		appContext = context.getApplicationContext();
    		if (appContext == null) {
    			appContext = context;
    		}
    	}

		initDns(dnsServer);
    }
}
