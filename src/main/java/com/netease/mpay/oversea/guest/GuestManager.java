/*
 * Gives the SDK one entry point for asking whether a guest record exists and for opening the guest
 * page. GuestInfo is loaded lazily on the first check and cached in info for later calls.
 */
package com.netease.mpay.oversea.guest;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.netease.mpay.oversea.ActivityLauncher;
import com.netease.mpay.oversea.callback.Callback2;
import com.netease.mpay.oversea.net.AsyncJob;
import com.netease.mpay.oversea.callback.ResultWrapper;
import com.netease.mpay.oversea.ui.TransmissionData;

import org.json.JSONObject;

public class GuestManager {
    private static GuestManager instance = null;
    /**
     * Set by the background job in checkGuestState. GuestInfo keeps its own singleton, so this is
     * only a cached reference to it.
     */
    GuestInfo info;

    private GuestManager() {

    }

    public static GuestManager getInstance() {
        if (instance == null) {
            synchronized (GuestManager.class) {
                if (instance == null) {
                    instance = new GuestManager();
                }
            }
        }
        return instance;
    }

    /**
     * Replies with JSON holding hasLocalGuest and uid. The first call loads GuestInfo on an
     * AsyncJob and posts the reply to the main looper. Later calls reply at once on the caller's
     * thread. Calls made before the load ends each start a load, but all get the same GuestInfo.
     */
    public void checkGuestState(final Context context, final Callback2<String> callback) {
        if (info == null) {
            AsyncJob.execute(new Runnable() {
                @Override
                public void run() {
                    info = GuestInfo.getInstance(context);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            JSONObject object = new JSONObject();
                            try {
                                object.put("hasLocalGuest", !info.noLocalGuest);
                                object.put("uid", info.uid);
                            } catch (Exception e) {
                            }
                            callback.accept(new ResultWrapper<>(object.toString()));
                        }
                    });
                }
            });
        } else {
            JSONObject object = new JSONObject();
            try {
                object.put("hasLocalGuest", !info.noLocalGuest);
                object.put("uid", info.uid);
            } catch (Exception e) {
            }
            callback.accept(new ResultWrapper<>(object.toString()));
        }
    }

    public void loginWithGuest(Activity activity, TransmissionData.LoginData loginData) {
        ActivityLauncher.openPage35(activity, loginData);
    }


}
