/*
 * Push receiver that logs new tokens and incoming notifications. It sets each notification's icon
 * from a drawable resource and forces display even while the app is in the foreground, then hands
 * both events to the base receiver.
 */
package com.evrivel.ue4;

import android.content.Context;
import android.util.Log;

import com.netease.push.utils.NotifyMessage;
import com.netease.pushclient.PushClientReceiver;

public class PushMA100Receiver extends PushClientReceiver {

    public static final String TAG = "NGPush_" + PushMA100Receiver.class.getSimpleName();

    @Override
    public void onGetNewToken(Context context, String token) {
        Log.i(TAG, "onGetNewToken: " + token);
        super.onGetNewToken(context, token);
    }

    @Override
    public void onReceiveNotifyMessage(Context context, NotifyMessage notifyMessage) {
        Log.i(TAG, "onReceiveNotifyMessage");
        Log.d(TAG, "notifyMessage=" + notifyMessage);

        // getIdentifier returns 0 when the app package has no drawable with this name.
        int iconId = context.getResources().getIdentifier("ic_stat_ic_notification", "drawable", context.getPackageName());
        notifyMessage.setIcon(iconId);

        // 应用在前台时也展示通知
        setForceShowMsgOnFront(true);

        super.onReceiveNotifyMessage(context, notifyMessage);
    }
}
