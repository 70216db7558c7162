/*
 * Broadcast receiver for push intents. A new-token action is only logged. A notify action builds a
 * NotifyMessage from the title, msg and ext extras and posts a system notification, unless the app
 * is in the foreground and forcing is off. Each notification takes the next id from a shared
 * counter, which also serves as the PendingIntent request code, so notifications and their click
 * intents do not replace each other. Clicking opens NgpushActvity in a new task.
 */
package com.netease.pushclient;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.netease.push.utils.NotifyMessage;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class PushClientReceiver extends BroadcastReceiver {

	private static final String TAG = "NGPush_PushClientReceiver";

	// intents sent by the push service
	public static final String ACTION_NEW_TOKEN = "com.netease.pushclient.NEW_TOKEN";
	public static final String ACTION_NOTIFY_MESSAGE = "com.netease.pushclient.NOTIFY_MESSAGE";
	public static final String EXTRA_TOKEN = "token";
	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_MSG = "msg";
	public static final String EXTRA_EXT = "ext";

	private static final String CHANNEL_ID = "ngpush";
	/**
	 * Static, so ids keep increasing across receiver instances in the process; the first id is 1.
	 */
	private static final AtomicInteger sNotifyId = new AtomicInteger(0);

	/**
	 * An instance field, so it affects only the receiver object it was set on.
	 */
	private boolean mForceShowMsgOnFront = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.i(TAG, "onReceive: " + action);
		if (ACTION_NEW_TOKEN.equals(action)) {
			// A missing extra gives a null token, which is only logged.
			onGetNewToken(context, intent.getStringExtra(EXTRA_TOKEN));
		} else if (ACTION_NOTIFY_MESSAGE.equals(action)) {
			onReceiveNotifyMessage(context, new NotifyMessage(intent.getStringExtra(EXTRA_TITLE),
					intent.getStringExtra(EXTRA_MSG), intent.getStringExtra(EXTRA_EXT)));
		}
	}

	/**
	 * Only logs; no state is kept.
	 */
	public void onGetNewToken(Context context, String token) {
		Log.i(TAG, "onGetNewToken: " + token);
	}

	public void onReceiveNotifyMessage(Context context, NotifyMessage notifyMessage) {
		// Forcing skips the foreground check entirely.
		if (!mForceShowMsgOnFront && isAppOnFront(context)) {
			// 应用在前台时不展示通知
			Log.i(TAG, "app is on front, notification not shown");
			return;
		}
		showNotification(context, notifyMessage);
	}

	public void setForceShowMsgOnFront(boolean force) {
		mForceShowMsgOnFront = force;
	}

	private boolean isAppOnFront(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// A missing service or process list counts as background, so the notification is shown.
		List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
		if (processes == null) {
			return false;
		}
		for (ActivityManager.RunningAppProcessInfo process : processes) {
			// Only the process named after the package is checked; other processes of the app are
			// ignored.
			if (context.getPackageName().equals(process.processName)) {
				// Only IMPORTANCE_FOREGROUND counts, so a visible but unfocused app is treated as
				// background.
				return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
			}
		}
		return false;
	}

	private void showNotification(Context context, NotifyMessage notifyMessage) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		CharSequence appName = context.getApplicationInfo().loadLabel(context.getPackageManager());
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			// Creating a channel that already exists does no harm, so this runs for every
			// notification.
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, appName, NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		int id = sNotifyId.incrementAndGet();
		// 点击通知打开游戏
		Intent clickIntent = new Intent(context, NgpushActvity.class);
		clickIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// FLAG_IMMUTABLE is added from API 23, where it exists; newer platforms require an
		// explicit mutability flag.
		int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
		// An icon of 0 falls back to the app's own icon.
		int icon = notifyMessage.getIcon() != 0 ? notifyMessage.getIcon() : context.getApplicationInfo().icon;
		// An empty or null title falls back to the app name.
		builder.setSmallIcon(icon)
				.setContentTitle(TextUtils.isEmpty(notifyMessage.getTitle()) ? appName : notifyMessage.getTitle())
				.setContentText(notifyMessage.getMsg())
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(context, id, clickIntent, flags));
		// The id differs for each notification, so every message stays as its own entry.
		nm.notify(id, builder.build());
	}
}
