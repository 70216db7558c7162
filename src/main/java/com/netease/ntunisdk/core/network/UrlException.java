/*
 * Reports a failed FetchUrl request with a code for the failing stage and the cause's message,
 * each readable apart through getCode and getMsg.
 */
package com.netease.ntunisdk.core.network;

public class UrlException extends Exception {
    public static final int UNSUPPORTED_ENCODING = 1;
    public static final int SERVER_ERROR = 2;
    public static final int SERVER_READ_ERROR = 3;
    public static final int CLIENT_PROTOCOL_ERROR = 4;
    public static final int METHOD_NOT_ALLOWED = 5;
    public static final int NO_PEER_CERT = 6;
    public static final int ILLEGAL_PARAM = 9;

    private final int code;
    private final String msg;

    public UrlException(int code, String msg) {
        // e.g. ILLEGAL_PARAM with msg "no protocol" gives the message "UrlException 9: no
        // protocol".
        super("UrlException " + code + ": " + msg);
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
