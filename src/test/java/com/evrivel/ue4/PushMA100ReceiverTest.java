/*
 * Robolectric tests of how push messages become notifications. One test broadcasts the notify
 * action twice: once with the process reported as cached and once as foreground. It expects two
 * notifications with the app's push icon, the second one's title and text, and a tap intent for
 * NgpushActvity, which starts a MAIN intent and finishes. The other test calls PushClientReceiver
 * directly and expects nothing while the app is in the foreground; in the background, a missing
 * title falls back to the app label.
 */
package com.evrivel.ue4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.netease.pushclient.NgpushActvity;
import com.netease.pushclient.PushClientReceiver;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushMA100ReceiverTest {
    private Application app;
    private NotificationManager nm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Addressed to this package, so only the app's own receivers get the broadcast; title and
     * message travel in the receiver's extras.
     */
    private Intent message(String title, String msg) {
        return new Intent(PushClientReceiver.ACTION_NOTIFY_MESSAGE)
                .setPackage(app.getPackageName())
                .putExtra(PushClientReceiver.EXTRA_TITLE, title)
                .putExtra(PushClientReceiver.EXTRA_MSG, msg);
    }

    /**
     * Makes ActivityManager report a single running process under the app's name at the given
     * importance, which is how each test sets the app's foreground or background state.
     */
    private void setAppImportance(int importance) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app.getPackageName();
        process.importance = importance;
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Collections.singletonList(process));
    }

    @Test
    public void deliveredMessageShowsNotificationWithPushIcon() {
        // A zero id would mean the drawable is absent, making the icon check below meaningless.
        int icon = app.getResources().getIdentifier("ic_stat_ic_notification", "drawable", app.getPackageName());
        assertTrue(icon != 0);

        setAppImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        app.sendBroadcast(message("Event", "The raid opens at 20:00"));
        // Broadcasts are delivered through the main looper. Idling it here runs the receiver
        // before the importance is switched for the second message.
        shadowOf(Looper.getMainLooper()).idle();
        setAppImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        app.sendBroadcast(message("Gift", "Your daily gift is ready"));
        shadowOf(Looper.getMainLooper()).idle();

        // Both messages produce a notification, the foreground one included, unlike the plain
        // receiver in the next test.
        assertEquals(2, shadowOf(nm).size());
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            assertEquals(icon, n.getSmallIcon().getResId());
        }
        // Index 1 is the second broadcast, the one sent while the app was in the foreground.
        Notification front = shadowOf(nm).getAllNotifications().get(1);
        assertEquals("Gift", front.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your daily gift is ready", front.extras.getString(Notification.EXTRA_TEXT));
        Intent click = shadowOf(front.contentIntent).getSavedIntent();
        assertEquals(NgpushActvity.class.getName(), click.getComponent().getClassName());
        // the tap opens the game and leaves no blank screen behind it
        NgpushActvity opened = Robolectric.buildActivity(NgpushActvity.class, click).setup().get();
        assertEquals(Intent.ACTION_MAIN, shadowOf(opened).getNextStartedActivity().getAction());
        assertTrue(opened.isFinishing());
    }

    @Test
    public void plainReceiverShowsMessagesOnlyInBackground() {
        PushClientReceiver receiver = new PushClientReceiver();
        setAppImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        // Called directly rather than broadcast, so it runs at once without idling the looper.
        receiver.onReceive(app, message("Event", "shown by the game itself"));
        assertEquals(0, shadowOf(nm).size());

        setAppImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        // A null title must come out as the app's label.
        receiver.onReceive(app, message(null, "untitled"));
        assertEquals(1, shadowOf(nm).size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(app.getApplicationInfo().loadLabel(app.getPackageManager()).toString(),
                String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
    }
}
