// Stands in for LINE Game SDK (Trident)'s binding Error (not served): a failed call's code and message.
package com.linecorp.trident.android.binding;

public class Error {
    private final int code;
    private final String message;

    public Error(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
