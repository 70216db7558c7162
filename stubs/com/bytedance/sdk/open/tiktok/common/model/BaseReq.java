// Stands in for TikTok OpenSDK's BaseReq (not served).
package com.bytedance.sdk.open.tiktok.common.model;

public abstract class BaseReq {
    public String callerLocalEntry;
}
