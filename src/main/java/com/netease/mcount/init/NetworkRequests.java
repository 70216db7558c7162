/*
 * Static entry point for HTTP calls. Each call builds a fresh DefaultRequestClient and runs the
 * request; on a RequestException it may switch the DNS mode and try exactly once more with the
 * backup flag cleared. It also defines the numeric error codes, the GET/POST method codes, the
 * Response2 result holder and RequestException, which carries a code and a detail. initialize
 * should come first, since it sets the static context that every client's connectivity check
 * reads.
 */
package com.netease.mcount.init;

import android.content.Context;

import java.util.HashMap;

import org.json.JSONObject;

public class NetworkRequests {

    /**
     * Codes 1-6 and 9 line up with the UrlException codes DefaultRequestClient maps. 11 is raised
     * by the connectivity check, and 12 is the fallback for anything unmapped.
     */
    static final int UNSUPPORTED_PARAM_ENCODE = 1;
    static final int SERVER_ERROR = 2;
    static final int SERVER_READ_ERROR = 3;
    static final int CLIENT_PROTOCOL_ERROR = 4;
    static final int METHOD_NOT_ALLOWED = 5;
    static final int NO_PEER_CERT_ERROR = 6;
    static final int ILLEGAL_PARAM = 9;
    static final int NO_NETWORK_ERROR = 11;
    static final int UNKNOWN_ERROR = 12;

    static final class Method {
        static final int GET = 0;
        static final int POST = 1;
    }

    /**
     * Plain result holder filled by DefaultRequestClient.toResponse.
     */
    public static final class Response2 {
        public int statusCode;
        public byte[] content;
        public HashMap<String, String> headers;
    }

    public static final class RequestException extends Exception {
        private int errorCode;
        private String detail;

        public RequestException(int errorCode, String detail) {
            // The exception message carries only the code; the detail is reached through
            // getErrorMessage.
            super("Error Code: " + errorCode);
            this.errorCode = errorCode;
            this.detail = detail;
        }

        /**
         * Returns false for NO_NETWORK_ERROR and true for every other code. The request overloads
         * retry only on a true result.
         */
        public boolean isNoNetworkError() {
            if (NO_NETWORK_ERROR == errorCode) {
                return false;
            } else {
                return true;
            }
        }

        /**
         * Chooses a prefix by code and appends the detail, e.g. code 2 with detail "timeout" gives
         * "Server error: timeout". NO_NETWORK_ERROR and UNKNOWN_ERROR both take the default
         * prefix.
         */
        public String getErrorMessage() {
            String prefix;
            switch (errorCode) {
            case UNSUPPORTED_PARAM_ENCODE:
                prefix = "Unsupported parameter encoding: ";
                break;

            case SERVER_ERROR:
                prefix = "Server error: ";
                break;

            case SERVER_READ_ERROR:
                prefix = "Server read error: ";
                break;

            case CLIENT_PROTOCOL_ERROR:
                prefix = "Client protocol error: ";
                break;

            case METHOD_NOT_ALLOWED:
                prefix = "Request method not allowed: ";
                break;

            case NO_PEER_CERT_ERROR:
                prefix = "No peer certificate: ";
                break;

            case ILLEGAL_PARAM:
                prefix = "Illegal paramters";
                break;

            default:
                prefix = "Unknown error: ";

            }

            return prefix + detail;
        }
    }

    /**
     * A new client per call works because the context lives in a static field set by initialize.
     */
    private static AbstractRequestClient createClient() {
    	return new DefaultRequestClient();
    }

    public static Response2 request(RequestConfig config) throws RequestException {
    	return request(config, true);
    }

    /**
     * With useBackupDns true, a failure for which isNoNetworkError is true, followed by a
     * successful switchDns, leads to one recursive retry with the flag false. So there are at most
     * two attempts; otherwise the original exception is rethrown.
     */
    public static Response2 request(RequestConfig config, boolean useBackupDns) throws RequestException {
    	try {
            return createClient().execute(
                config.method, config.url,
                config.headers, config.params,
                config.connectTimeout, config.readTimeout,
                config.listener, config.useHttpDns
            );
    	} catch (RequestException e) {
            if (useBackupDns && e.isNoNetworkError() && createClient().switchDns(config.url)) {
                return request(config, false);
            } else {
                throw e;
            }
    	}
    }

    public static Response2 request(
        String url, HashMap<String, String> headers, JSONObject postData,
        int connectTimeout, int readTimeout
    ) throws RequestException {
    	return request(url, headers, postData, connectTimeout, readTimeout, true);
    }

    /**
     * Follows the same one-retry rule as the RequestConfig overload, but sends postData as a JSON
     * body through postJson.
     */
    public static Response2 request(
        String url, HashMap<String, String> headers, JSONObject postData,
        int connectTimeout, int readTimeout, boolean useBackupDns
    ) throws RequestException {
    	try {
    		return createClient().postJson(url, headers, postData, connectTimeout, readTimeout);
    	} catch (RequestException e) {
            if (useBackupDns && e.isNoNetworkError() && createClient().switchDns(url)) {
                return request(url, headers, postData, connectTimeout, readTimeout, false);
            } else {
                throw e;
            }
    	}
    }

    /**
     * Sets the static context and starts DNS setup for all later clients.
     */
    public static void initialize(Context context, String dnsServer) {
        createClient().init(context, dnsServer);
    }
}
