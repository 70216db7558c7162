// Stands in for Naver login 4.x's OAuthErrorCode (not served).
package com.nhn.android.naverlogin.data;

public enum OAuthErrorCode {
    NONE("none"),
    USER_CANCEL("user_cancel"),
    ACTIVITY_IS_SINGLE_TASK("activity_is_single_task");

    private final String desc;

    OAuthErrorCode(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }
}
