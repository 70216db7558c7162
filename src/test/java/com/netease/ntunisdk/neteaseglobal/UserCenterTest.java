package com.netease.ntunisdk.neteaseglobal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.epicgames.ue4.GameActivity;
import com.netease.mpay.oversea.MpayActivity;
import com.netease.mpay.oversea.R;
import com.netease.mpay.server.MpayAccountServer;
import com.netease.ntunisdk.base.GamerInterface;
import com.netease.ntunisdk.base.OnLoginDoneListener;
import com.netease.ntunisdk.base.SdkMgr;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The game's user center (ntOpenManager) and role upload (ntUpLoadUserInfo) on netease_global, from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class UserCenterTest {
    private final MpayAccountServer server = new MpayAccountServer();
    private final BlockingQueue<Integer> logins = new LinkedBlockingQueue<>();
    private GameActivity game;
    private GamerInterface sdk;

    @Before
    public void setUp() throws Exception {
        server.start();
        MpayProcess.start();
        Bundle props = new Bundle();
        props.putString("DOMAIN", server.getUrl());
        game = Robolectric.buildActivity(GameActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GameActivity.class).putExtra("unisdk_props", props)).setup().get();
        idle();
        sdk = SdkMgr.getInst();
        sdk.setLoginListener(new OnLoginDoneListener() {
            @Override
            public void loginDone(int code) {
                logins.add(code);
            }
        });
        // a guest signs in (the stand-in's game config enables guest login only)
        sdk.ntLogin();
        open(0);
        assertEquals(0, (int) await(logins));
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        MpayProcess.start(); // and leave none of this app's to the next test
    }

    @Test
    public void userCenterOpensOnTheHomeTabForTheSignedInUserAndClosesBackToTheGame() throws Exception {
        sdk.ntOpenManager();

        Activity center = open(7);
        waitFor("GET /api/games/user_center/tab_config");
        TextView id = center.findViewById(R.id.netease_mpay_oversea__id);
        for (long end = System.currentTimeMillis() + 10000; id == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);  // the tab config's answer is on its way to the page
            idle();
            id = center.findViewById(R.id.netease_mpay_oversea__id);
        }
        assertNotNull(id);
        assertTrue(id.getText().toString(), id.getText().toString().contains(sdk.getLoginUid()));

        assertFalse(center.isFinishing());
        click(center.findViewById(R.id.netease_mpay_oversea__close));
        // closed with the user unchanged: no login news for the game, which stays signed in
        assertTrue(center.isFinishing());
        assertTrue(logins.isEmpty());
        assertTrue(sdk.hasLogin());
    }

    @Test
    public void roleInfoTheGameUploadsReachesTheAccountServerOncePerChange() throws Exception {
        sdk.setPropStr("USERINFO_UID", "role-7");
        sdk.setPropStr("USERINFO_NAME", "Knight");
        sdk.setPropStr("USERINFO_GRADE", "12");
        sdk.setPropStr("USERINFO_HOSTID", "3");
        sdk.setPropStr("USERINFO_HOSTNAME", "Asia-3");

        sdk.ntUpLoadUserInfo();

        MpayAccountServer.Account account = server.findAccount(sdk.getLoginUid());
        JSONObject role = new JSONObject(awaitRole(account, "role-7"));
        assertEquals("Knight", role.getString("nickname"));
        assertEquals("12", role.getString("grade"));
        assertEquals("Asia-3", role.getString("host_name"));

        // the same role info again is not sent; a changed one is
        int sent = count("POST /api/users/roles");
        sdk.ntUpLoadUserInfo();
        sdk.setPropStr("USERINFO_GRADE", "13");
        sdk.ntUpLoadUserInfo();
        long deadline = System.currentTimeMillis() + 10000;
        while (!account.roles.get("role-7").contains("\"13\"") && System.currentTimeMillis() < deadline) {
            idle();
            Thread.sleep(20);
        }
        assertEquals("13", new JSONObject(account.roles.get("role-7")).getString("grade"));
        assertEquals(sent + 1, count("POST /api/users/roles"));
    }

    /** takes the mpay screen the game's activity started, checks its launch type and shows it */
    private Activity open(int launchType) {
        idle();
        Intent next = shadowOf(game).getNextStartedActivity();
        assertNotNull("no mpay screen started", next);
        assertEquals(MpayActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(launchType, next.getIntExtra("launch_type", -1));
        return Robolectric.buildActivity(MpayActivity.class, next).setup().get();
    }

    /** a user's tap, a second after the last (mpay's buttons ignore taps in quick succession) */
    private static void click(View view) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        assertTrue(view.performClick());
        idle();
    }

    private void waitFor(String request) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!server.getRequests().contains(request)) {
            assertTrue(request + " not made: " + server.getRequests(), System.currentTimeMillis() < deadline);
            idle();
            Thread.sleep(20);
        }
        idle();
    }

    private int count(String request) {
        int n = 0;
        for (String r : server.getRequests()) {
            n += r.equals(request) ? 1 : 0;
        }
        return n;
    }

    private static String awaitRole(MpayAccountServer.Account account, String roleId) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!account.roles.containsKey(roleId)) {
            assertTrue("role not uploaded", System.currentTimeMillis() < deadline);
            idle();
            Thread.sleep(20);
        }
        return account.roles.get(roleId);
    }

    private <T> T await(BlockingQueue<T> queue) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            idle();
            T item = queue.poll(20, TimeUnit.MILLISECONDS);
            if (item != null) {
                return item;
            }
        }
        throw new AssertionError("no answer within 10s; the account server had " + server.getRequests());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
