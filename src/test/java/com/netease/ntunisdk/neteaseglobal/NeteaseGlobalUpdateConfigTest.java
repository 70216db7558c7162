/*
 * Starts two account servers and builds a game whose DOMAIN prop points at the first. The test
 * then makes two extendFunc calls before ntLogin: updateConfig moves mpay's host to the second
 * server, and updateActivity names a second GameActivity. The login page's intent is then expected
 * from that second activity, not from the first. Once that page is built, the test waits until the
 * second server gets the game config request and checks that the first server got no requests at
 * all.
 */
package com.netease.ntunisdk.neteaseglobal;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.epicgames.ue4.GameActivity;
import com.netease.mpay.oversea.MpayActivity;
import com.netease.mpay.server.MpayAccountServer;
import com.netease.ntunisdk.base.SdkMgr;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * netease_global's updateConfig and updateActivity, on their own: the account server they move mpay to keeps what it
 * did on the device for the rest of the process, which the other extendFunc tests (NeteaseGlobalExtendTest) share.
 */
@RunWith(RobolectricTestRunner.class)
public class NeteaseGlobalUpdateConfigTest {
    /**
     * The server named by the launch prop DOMAIN; the final assertion needs its request list to
     * stay empty.
     */
    private final MpayAccountServer server = new MpayAccountServer();
    /**
     * The host that updateConfig hands over in its JSON "host" field; the login must reach this
     * server instead.
     */
    private final MpayAccountServer other = new MpayAccountServer();

    @Before
    public void startGame() throws Exception {
        MpayProcess.start();
        server.start();
        other.start();
        Bundle props = new Bundle();
        props.putString("DOMAIN", server.getUrl());
        // The controller is not kept; the activity is built only so that the SDK starts up with
        // the DOMAIN prop.
        Robolectric.buildActivity(GameActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GameActivity.class).putExtra("unisdk_props", props)).setup();
    }

    @After
    public void stopServers() {
        server.stop();
        other.stop();
    }

    @Test
    public void updateConfigAndUpdateActivityTakeEffectOnTheNextLogin() throws Exception {
        // The activity that updateActivity names; the bounded loop below reads the login intent
        // from this activity's shadow, so the intent has to be started here.
        Activity second = Robolectric.buildActivity(GameActivity.class).setup().get();
        SdkMgr.getInst().ntExtendFunc(new JSONObject().put("methodId", "updateConfig").put("host", other.getUrl()).toString());
        SdkMgr.getInst().ntExtendFunc("{\"methodId\":\"updateActivity\"}", second);
        SdkMgr.getInst().setPropInt("LOGIN_TYPE", 4);
        SdkMgr.getInst().ntLogin();

        Intent login = null;
        // Bounded poll: idle the main looper, then take the next intent started from second, every
        // 10 ms, until one arrives or 10 s (10_000_000_000 ns) pass.
        for (long end = System.nanoTime() + 10_000_000_000L; login == null && System.nanoTime() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            login = shadowOf(second).getNextStartedActivity();
        }
        assertNotNull("the login page did not open from the activity the game named", login);
        // The page has to be built from the intent for mpay's login flow to run and fetch the game
        // config.
        Robolectric.buildActivity(MpayActivity.class, login).setup();
        for (long end = System.nanoTime() + 10_000_000_000L; !other.getRequests().contains("GET /api/games/config")
                && System.nanoTime() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(other.getRequests().toString(), other.getRequests().contains("GET /api/games/config"));
        // An empty list shows that nothing still used the launch DOMAIN once updateConfig had run.
        assertTrue(server.getRequests().toString(), server.getRequests().isEmpty());
    }
}
