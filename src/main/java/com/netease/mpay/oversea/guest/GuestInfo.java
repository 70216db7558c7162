/*
 * Holds the one in-memory guest record for the process, loaded from GuestStorage on first use and
 * exchanged with it as JSON through the Store read/write pair. write parses JSON into the fields
 * and derives noLocalGuest, and read builds JSON back from them. reset archives the old record
 * below API 29, clears it, and saves the empty state on a background job.
 */
package com.netease.mpay.oversea.guest;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.netease.mpay.oversea.net.AsyncJob;

import org.json.JSONObject;

class GuestInfo implements GuestStorage.Store {

    private static GuestInfo instance;

    private long modifyTimestamp;
    String uid;
    String session;
    boolean noLocalGuest = true;
    boolean hasLogin;
    String recoveryCode;
    long aid;
    String loginChannel;
    String appChannel;
    String sdkVersion;
    private boolean scopedStorage = Build.VERSION.SDK_INT >= 29;

    private GuestInfo(Context context) {
        GuestStorage.init(context);
        GuestStorage.loadTo(this);
        noLocalGuest = (TextUtils.isEmpty(uid) || uid.equals("0"));
    }

    /**
     * The Context from the first call sets up storage, and contexts passed later are ignored.
     */
    static GuestInfo getInstance(Context context) {
        if (instance == null) {
            synchronized (GuestInfo.class) {
                if (instance == null) {
                    instance = new GuestInfo(context);
                }
            }
        }
        return instance;
    }

    private void persist() {
        GuestStorage.archiveFrom(this);
    }

    public synchronized void reset() {
        if (!scopedStorage) {
            persist();
        }
        // write("{}") sets uid and session to "0" and the other strings to "", so noLocalGuest is
        // already true after this call.
        write("{}");
        noLocalGuest = true;
        AsyncJob.execute(new Runnable() {
            @Override
            public void run() {
                flush();
            }
        });
    }

    /**
     * The save time is stamped before encoding so that the stored JSON carries it.
     */
    void flush() {
        modifyTimestamp = System.currentTimeMillis();
        GuestStorage.saveFrom(this);
    }

    @Override
    public String toString() {
        return read();
    }
    @Override
    public String read() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt("hasLocalGuest", !noLocalGuest);
            jsonObject.putOpt("uid", uid);
            jsonObject.putOpt("session", session);
            jsonObject.putOpt("hasLogin", hasLogin);
            jsonObject.putOpt("recovery_code", recoveryCode);
            jsonObject.putOpt("login_channel", loginChannel);
            jsonObject.putOpt("app_channel", appChannel);
            jsonObject.putOpt("sdk_version", sdkVersion);
            // putOpt skips null values, so a null uid or session is left out of the JSON.
            jsonObject.putOpt("platform", "ad");
            jsonObject.putOpt("aid", aid);
            jsonObject.putOpt("modifyTimestamp", modifyTimestamp);
        } catch (Exception e) {
        }
        return jsonObject.toString();
    }

    @Override
    public void write(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            // Missing keys fall back to "0" for uid and session, and to "" or 0 elsewhere. The
            // hasLocalGuest key is ignored and recomputed from uid. Text that is not a JSON object
            // leaves every field unchanged.
            uid = jsonObject.optString("uid", "0");
            session = jsonObject.optString("session", "0");
            hasLogin = jsonObject.optBoolean("hasLogin");
            recoveryCode = jsonObject.optString("recovery_code");
            loginChannel = jsonObject.optString("login_channel");
            appChannel = jsonObject.optString("app_channel");
            sdkVersion = jsonObject.optString("sdk_version");
            aid = jsonObject.optLong("aid");
            modifyTimestamp = jsonObject.optLong("modifyTimestamp");
            noLocalGuest = (TextUtils.isEmpty(uid) || uid.equals("0"));
        } catch (Exception e) {
        }
    }

}
