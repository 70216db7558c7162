/*
 * Holds the four strings RestoreSecurityEmailRequest reads from the restore reply, in public
 * mutable fields that the constructor copies in as given.
 */
package com.netease.mpay.oversea.verify.request;

import com.netease.mpay.oversea.data.ApiResult;

public class RestoreSecurityEmailResult extends ApiResult {
    public String userId;
    public String sdkToken;
    public String msg;
    public String ticket;

    public RestoreSecurityEmailResult(String userId, String sdkToken, String msg, String ticket) {
        this.userId = userId;
        this.sdkToken = sdkToken;
        this.msg = msg;
        this.ticket = ticket;
    }
}
