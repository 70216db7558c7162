/*
 * Reads the app id from manifest meta-data and parses a stored history-user JSON document into
 * UserInfo objects. Both helpers catch every Throwable and log it. They return 0, or the list
 * built so far, so callers see a failure as absent data.
 */
package com.netease.mpay.oversea.boltrend;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.netease.mpay.oversea.widget.LogUtil2.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class BoltrendUtils {
    public static int getAppId(Context context) {
        // The app id also names the account files and the external directory, and a value of zero
        // or below makes BoltrendManager skip the migration.
        return getMetaDataInt(context, "com.sfchannel.appid");
    }

    public static int getMetaDataInt(Context pContext, String pKey) {
        try {
            String packageName = pContext.getPackageName();
            ApplicationInfo appInfo = pContext.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            // Bundle.getInt returns 0 when the key is missing or not an int; a null metaData
            // throws and is caught, which also gives 0.
            return appInfo.metaData.getInt(pKey);
        } catch (Throwable t) {
            Logger.log(t);
            return 0;
        }
    }

    /**
     * Expects an object holding a historyuser array; for example
     * {"historyuser":[{"uid":"u1","token":"t1"}]} gives one UserInfo with uid u1, token t1, type
     * -99, adult -1 and hasPswd -1. A missing array yields an empty list.
     */
    public static List<UserInfo> parseHistoryUsers(String jsonStr) {
        List<UserInfo> users = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            JSONArray array = jsonObject.optJSONArray("historyuser");
            if (array == null) {
                return users;
            }
            for (int idx = 0; idx < array.length(); ++idx) {
                JSONObject userObj = array.optJSONObject(idx);
                UserInfo user = new UserInfo();
                user.username = userObj.optString("username");
                user.type = userObj.optInt("type", -99);
                // uid and token use getString, so an entry lacking either throws and ends the
                // loop; users parsed before it are kept and later ones are lost.
                user.uid = userObj.getString("uid");
                user.token = userObj.getString("token");
                user.expireAt = userObj.optString("expireat");
                user.ticket = userObj.optString("ticket");
                user.account = userObj.optString("account");
                user.avatar = userObj.optString("avatar");
                user.adult = userObj.optInt("adult", -1);
                user.userTag = userObj.optString("userTag");
                user.hasPswd = userObj.optInt("hasPswd", -1);
                users.add(user);
            }
        } catch (Throwable t) {
            Logger.log(t);
        }
        return users;
    }

    /**
     * Mutable holder for one parsed entry; parseHistoryUsers never sets lastLoginFlag, so it stays
     * false.
     */
    public static class UserInfo {
        public String username;
        public int type;
        public String uid;
        public String token;
        public boolean lastLoginFlag;
        public String expireAt;
        public String ticket;
        public String account;
        public String avatar;
        public int adult;
        public String userTag;
        public int hasPswd;

        // token and ticket are masked so that logged lists do not leak credentials
        @Override
        public String toString() {
            return "UserInfo{" +
                    "username='" + username + '\'' +
                    ", type=" + type +
                    ", uid='" + uid + '\'' +
                    ", token='" + (token == null ? "null" : "***") + '\'' +
                    ", lastLoginFlag=" + lastLoginFlag +
                    ", expireAt='" + expireAt + '\'' +
                    ", ticket='" + (ticket == null ? "null" : "***") + '\'' +
                    ", account='" + account + '\'' +
                    ", avatar='" + avatar + '\'' +
                    ", adult=" + adult +
                    ", userTag='" + userTag + '\'' +
                    ", hasPswd=" + hasPswd +
                    '}';
        }
    }
}
