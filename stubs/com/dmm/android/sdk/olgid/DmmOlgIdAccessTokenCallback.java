// Stands in for DMM OLG-ID SDK's DmmOlgIdAccessTokenCallback (not served): the answer to publishing the internal
// session from the stored access token.
package com.dmm.android.sdk.olgid;

public interface DmmOlgIdAccessTokenCallback {
    void onSuccess(DmmOlgId dmmOlgId, Kind kind);

    void onApiFailure(DmmOlgId dmmOlgId, Kind kind, String errorCode, String errorMessage);

    void onFailure(DmmOlgId dmmOlgId, Kind kind, ErrorKind errorKind);

    enum Kind {
        PublishInternalSession
    }

    enum ErrorKind {
        REQUIRE_LOGIN,
        ACCESS_TOKEN_EXPIRED
    }
}
