package com.netease.mpay.oversea.net;

// how an error or a notice is shown; the code is the answer's "alert_type"
public enum AlertType {
    NO_ALERTER(0),
    TOAST(1),
    DIALOG(2),
    SCROLL_DIALOG(3),
    WELCOME_TOAST(4),
    WELCOME_DIALOG(5),
    NT_TAG_DIALOG(6);

    public final int code;

    AlertType(int code) {
        this.code = code;
    }

    public static AlertType fromCode(int code, AlertType defaultType) {
        for (AlertType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return defaultType;
    }
}
