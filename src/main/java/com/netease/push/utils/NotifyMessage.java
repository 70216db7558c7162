/*
 * Holds one push message: title, body and ext are fixed at construction, and only the icon can
 * change, defaulting to 0, which PushClientReceiver replaces with the app icon.
 */
package com.netease.push.utils;

public class NotifyMessage {
    private final String mTitle;
    private final String mMsg;
    private final String mExt;
    /**
     * Stays 0 unless setIcon is called.
     */
    private int mIcon;

    public NotifyMessage(String title, String msg, String ext) {
        mTitle = title;
        mMsg = msg;
        mExt = ext;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getMsg() {
        return mMsg;
    }

    public String getExt() {
        return mExt;
    }

    public int getIcon() {
        return mIcon;
    }

    public void setIcon(int icon) {
        mIcon = icon;
    }

    @Override
    public String toString() {
        return "NotifyMessage{title=" + mTitle + ", msg=" + mMsg + ", ext=" + mExt + ", icon=" + mIcon + "}";
    }
}
