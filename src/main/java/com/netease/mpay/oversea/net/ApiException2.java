package com.netease.mpay.oversea.net;

public class ApiException2 extends Exception {
    // the code the server (or the client, for a failed connection) gave; ErrorInfo.code is the SDK's code
    public int code;
    private ErrorInfo error;

    public ApiException2(ErrorInfo error) {
        super(error != null ? error.message : null);
        this.error = error != null ? error : new ErrorInfo();
        this.code = this.error.code;
    }

    public ApiException2(int code, ErrorInfo error) {
        this(error);
        this.code = code;
    }

    public ErrorInfo getError() {
        return error;
    }
}
