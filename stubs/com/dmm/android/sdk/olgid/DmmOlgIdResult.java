// Stands in for DMM OLG-ID SDK's DmmOlgIdResult (not served): the outcome of a request; on success the callback
// response body holds the user's OLG-ID and access token.
package com.dmm.android.sdk.olgid;

import org.json.JSONObject;

public class DmmOlgIdResult {
    private final ErrorKind errorKind;
    private final int errorCode;
    private final JSONObject callbackResponseBody;

    DmmOlgIdResult(ErrorKind errorKind, int errorCode, JSONObject callbackResponseBody) {
        this.errorKind = errorKind;
        this.errorCode = errorCode;
        this.callbackResponseBody = callbackResponseBody;
    }

    public boolean isSuccess() {
        return errorKind == null;
    }

    public ErrorKind getErrorKind() {
        return errorKind;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public JSONObject getCallbackResponseBody() {
        return callbackResponseBody;
    }

    public enum ErrorKind {
        RequireLogin,
        AccessTokenExpired,
        NotPublishedIntSession,
        CheckUserError,
        OlgIdValidityError
    }
}
