// Stands in for TikTok OpenSDK's BaseResp (not served): errorCode 0 is success, -2 a cancelled request.
package com.bytedance.sdk.open.tiktok.common.model;

public abstract class BaseResp {
    public int errorCode;
    public String errorMsg;

    public boolean isSuccess() {
        return errorCode == 0;
    }
}
