/*
 * Follows the keep-alive service while the game activity goes to the background and comes back.
 * After DaemonUtil.init hooks the activity, pausing and stopping it starts DaemonService one
 * second later, and resuming it stops the service. Robolectric only records start requests, so the
 * test starts the service by hand from the recorded intent, then checks its ongoing foreground
 * notification and its looping player. A second test checks that the notification's target
 * activity relaunches the game and closes itself.
 */
package com.netease.ntunisdk.kas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import com.epicgames.ue4.GameActivity;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Keep-alive as the downloader's backgroundalive option turns it on (DaemonUtil.init with the game's
 * activity): the game going to the background starts DaemonService, which shows its notification and
 * loops raw/orbit; the game coming back stops it.
 */
@RunWith(RobolectricTestRunner.class)
public class DaemonServiceTest {

    @Test
    public void inTheBackgroundTheServiceRunsInTheForegroundUntilTheGameComesBack() throws Exception {
        // the device's decoder: raw/orbit plays for 100 ms
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(100, 0));
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        // init is given the activity before it goes to the background, so its lifecycle changes
        // are followed.
        DaemonUtil.init(game.get());

        game.pause().stop();
        // At 999 ms after the stop nothing has been started yet; one more millisecond reaches the
        // 1000 ms delay, and the start request appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertNull(shadowApp.peekNextStartedService());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        Intent started = shadowApp.getNextStartedService();
        assertEquals(DaemonService.class.getName(), started.getComponent().getClassName());

        // Start id 1 with no flags; this runs onCreate and onStartCommand, which put the service
        // in the foreground.
        ServiceController<DaemonService> service = Robolectric.buildService(DaemonService.class, started).create().startCommand(0, 1);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("ma100asia is downloading in the background", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Tap to return to the game", notification.extras.getString(Notification.EXTRA_TEXT));
        // An ongoing notification cannot be swiped away by the player while the service runs.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ComebackActivity.class.getName(), tap.getComponent().getClassName());
        // The player is a private field, read by reflection to check its state.
        Field player = DaemonService.class.getDeclaredField("mMediaPlayer");
        player.setAccessible(true);
        MediaPlayer mediaPlayer = (MediaPlayer) player.get(service.get());
        assertTrue(mediaPlayer.isPlaying());
        assertTrue(mediaPlayer.isLooping());

        // restart after stop mirrors the game coming back, which should ask for the service to
        // stop.
        game.restart().start().resume();
        Intent stopped = shadowApp.getNextStoppedService();
        assertEquals(DaemonService.class.getName(), stopped.getComponent().getClassName());
        // Destroy is also run by hand; it must take the service out of the foreground and release
        // the player, leaving it in END.
        service.destroy();
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mediaPlayer).getState());
    }

    @Test
    public void tappingTheNotificationBringsTheGameBack() {
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), ComebackActivity.class);
        ComebackActivity comeback = Robolectric.buildActivity(ComebackActivity.class, tap).create().get();

        // The activity is only created, never resumed, so onCreate alone must start the game and
        // finish.
        Intent launch = shadowOf(comeback).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(comeback.isFinishing());
    }
}
