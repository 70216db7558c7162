/*
 * Keeps a foreground service alive by posting an ongoing, minimum-priority notification and
 * looping the raw audio resource "orbit" from creation until destruction. DaemonUtil starts and
 * stops it, and supplies the notification channel, the localized title and text, and the shared
 * NOTICE_ID. That one id is used for both startForeground and cancel, so both act on the same
 * notification.
 */
package com.netease.ntunisdk.kas;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

/**
 * @apiNote 保活用的前台服务，核心就是不断循环播放一个音频，并用前台服务提升优先级
 */
public class DaemonService extends Service {
    private MediaPlayer mMediaPlayer;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY means the system does not recreate the service after killing it;
        // restarting is left to DaemonUtil's lifecycle callbacks.
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On O and above the channel must exist before the notification is posted;
                // createNotificationChannel creates it at most once and returns its id.
                builder = new Notification.Builder(this, DaemonUtil.createNotificationChannel(this));
            } else {
                builder = new Notification.Builder(this);
            }
            builder.setOngoing(true)
                    .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, ComebackActivity.class), PendingIntent.FLAG_IMMUTABLE))
                    .setPriority(Notification.PRIORITY_MIN)
                    .setContentTitle(DaemonUtil.getTextWithAppName(this, "unikas_title"))
                    .setContentText(DaemonUtil.getText(this, "unikas_message"));
            builder.setSmallIcon(this.getApplicationInfo().icon);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setCategory(Notification.CATEGORY_SERVICE);
            }

            // DaemonUtil.start uses startForegroundService on O and above, which requires this
            // startForeground call soon after the service is created.
            startForeground(DaemonUtil.NOTICE_ID, builder.build());
        } else {
            startForeground(DaemonUtil.NOTICE_ID, new Notification());
        }

        mMediaPlayer = MediaPlayer.create(getApplicationContext(), getResources().getIdentifier("orbit", "raw", getPackageName()));
        mMediaPlayer.setLooping(true);// 循环播放
        mMediaPlayer.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // stopForeground(true) removes the notification from the foreground state, and cancel
            // then clears any copy still posted under the same id.
            stopForeground(true);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(DaemonUtil.NOTICE_ID);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
