package com.netease.ntunisdk.neteaseglobal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.epicgames.ue4.GameActivity;
import com.netease.mpay.oversea.MpayActivity;
import com.netease.mpay.oversea.R;
import com.netease.mpay.server.MpayAccountServer;
import com.netease.ntunisdk.base.OnLoginDoneListener;
import com.netease.ntunisdk.base.SdkMgr;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** netease_global's login jobs, started from the launcher as the game starts them, against the account-server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NeteaseGlobalLoginTest.WindowInflaterActivity.class)
public class NeteaseGlobalLoginTest {
    /**
     * Activity.getLayoutInflater() as Android has it: the window's inflater. Robolectric's own asks the activity's
     * getSystemService again (and getWindow() makes a window, which asks it too), which mpay's PluginActivityProxy
     * answers with getLayoutInflater(): an endless loop.
     */
    @Implements(Activity.class)
    public static class WindowInflaterActivity extends ShadowActivity {
        @Implementation
        @Override
        protected LayoutInflater getLayoutInflater() {
            Window window = ReflectionHelpers.getField(realActivity, "mWindow"); // no window made on demand, as Android
            return window.getLayoutInflater();
        }
    }

    private MpayAccountServer server;
    private Activity game;
    private final List<Integer> logins = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        MpayProcess.start();
        server = new MpayAccountServer();
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** ntLogin on a new device: the login screen lists the game's login types; a tap on guest makes the account */
    @Test
    public void ntLoginGuestTapOnTheLoginScreenGivesTheGameItsUidAndSession() throws Exception {
        server.setRestoreType(1); // the game config that opens the login screen for a device with no account
        startGame();

        SdkMgr.getInst().ntLogin();
        MpayActivity screen = nextScreen(game);
        waitFor("the login screen", () -> screen.findViewById(R.id.netease_mpay_oversea__channel_text) != null);
        TextView channel = screen.findViewById(R.id.netease_mpay_oversea__channel_text);
        assertEquals("Guest", channel.getText().toString());
        assertEquals(0, logins.size());

        tap((View) channel.getParent());
        nextScreen(screen);
        waitFor("the game's login listener", () -> !logins.isEmpty());

        assertEquals(List.of(0), logins);
        String uid = SdkMgr.getInst().getLoginUid();
        MpayAccountServer.Account account = server.findAccount(uid);
        assertNotNull("no account " + uid + " on the server", account);
        assertEquals(account.loginToken, SdkMgr.getInst().getLoginSession());
        assertTrue(server.getRequests().toString(), server.getRequests().contains("POST /api/users/login/guest"));
    }

    private void startGame() {
        Bundle props = new Bundle();
        props.putString("DOMAIN", server.getUrl());
        game = Robolectric.buildActivity(GameActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GameActivity.class).putExtra("unisdk_props", props)).setup().get();
        SdkMgr.getInst().setLoginListener(new OnLoginDoneListener() {
            @Override
            public void loginDone(int code) {
                logins.add(code);
            }
        });
    }

    /** the mpay screen the activity started, shown */
    private MpayActivity nextScreen(final Activity from) throws InterruptedException {
        waitFor("a screen from " + from, () -> shadowOf(from).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(MpayActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    /** a tap a moment after the screen showed (mpay's SafeClickListener drops taps within 500 ms of the last) */
    private void tap(View view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(view.performClick());
    }

    /** runs the main looper until the condition holds: the background requests to the stand-in answered (bounded) */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("waited 10 s for " + what);
    }
}
