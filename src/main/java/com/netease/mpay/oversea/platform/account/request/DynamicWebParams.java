/*
 * Carries a single URL between Android components as a Parcelable. The Factory gets the URL from
 * the migrate-code request's URL builder, and the parcel holds only that string.
 */
package com.netease.mpay.oversea.platform.account.request;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;

import com.netease.mpay.oversea.account.request.BaseUrlRequest;
import com.netease.mpay.oversea.login.model.LoginInfo;

/**
 * 动态网页（迁移码生成页）的打开参数
 */
public class DynamicWebParams implements Parcelable {
    public final String url;

    public DynamicWebParams(String url) {
        this.url = url;
    }

    /**
     * Reads fields in the same order writeToParcel writes them. A field added to one method must
     * be added to the other at the same position.
     */
    protected DynamicWebParams(Parcel in) {
        url = in.readString();
    }

    /**
     * Android looks up this public static field by name to rebuild instances from a parcel, so its
     * name and modifiers must stay as they are.
     */
    public static final Creator<DynamicWebParams> CREATOR = new Creator<DynamicWebParams>() {
        @Override
        public DynamicWebParams createFromParcel(Parcel in) {
            return new DynamicWebParams(in);
        }

        @Override
        public DynamicWebParams[] newArray(int size) {
            return new DynamicWebParams[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
    }

    public static class Factory {
        public static DynamicWebParams create(Activity activity, String gameId, String deviceId, LoginInfo loginInfo) {
            return new DynamicWebParams(BaseUrlRequest.MigrateCodeGenerateRequest.buildUrl(activity, gameId, deviceId, loginInfo));
        }
    }
}
