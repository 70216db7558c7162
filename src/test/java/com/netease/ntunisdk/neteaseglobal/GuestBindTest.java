package com.netease.ntunisdk.neteaseglobal;

import static com.netease.ntunisdk.neteaseglobal.ThirdPartyLoginTest.await;
import static com.netease.ntunisdk.neteaseglobal.ThirdPartyLoginTest.find;
import static com.netease.ntunisdk.neteaseglobal.ThirdPartyLoginTest.nextScreen;
import static com.netease.ntunisdk.neteaseglobal.ThirdPartyLoginTest.settle;
import static com.netease.ntunisdk.neteaseglobal.ThirdPartyLoginTest.tap;
import static com.netease.ntunisdk.neteaseglobal.ThirdPartyLoginTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.netease.mpay.oversea.MpayActivity;
import com.netease.mpay.oversea.R;
import com.netease.mpay.server.MpayAccountServer;
import com.netease.ntunisdk.base.OnLogoutDoneListener;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.twitter.sdk.android.core.TwitterCore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** ntGuestBind: a guest opens mpay's bind page, binds an account type the page offers, and the game hears of it; refreshUser's logout. */
@RunWith(RobolectricTestRunner.class)
public class GuestBindTest {
    /**
     * The key of a Twitter binding in an account's bound map.
     */
    private static final int TWITTER = 5;

    private final MpayAccountServer server = new MpayAccountServer();
    private final List<Integer> logins = new ArrayList<>();
    /**
     * The server's account for the device's guest; the bind test reads its bindings.
     */
    private MpayAccountServer.Account guest;
    private Activity game;

    @Before
    public void loginAsGuest() throws Exception {
        MpayProcess.start();
        server.start();
        game = ThirdPartyLoginTest.startGame(server, logins, "guest", "twitter");
        SdkMgr.getInst().ntLogin();
        nextScreen();  // no login screen in this game config: the device's guest logs in
        await(logins, 1);
        assertEquals(Arrays.asList(0), logins);
        // After the guest login, UIN is the guest account's id on the server.
        guest = server.findAccount(SdkMgr.getInst().getPropStr("UIN"));
    }

    /** the screen finishes and Android hands its result to the activity that started it for one */
    private static void returnResult(Activity screen, Activity to) throws Exception {
        // Waits up to 10 s for the screen to finish, running the main looper and sleeping 10 ms
        // between checks.
        for (long end = System.nanoTime() + 10_000_000_000L; !screen.isFinishing() && System.nanoTime() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(screen + " did not finish", screen.isFinishing());
        // Robolectric does not deliver a finished activity's result on its own; the test hands
        // over the screen's result code and intent.
        shadowOf(to).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        settle();
    }

    @After
    public void stopServer() {
        server.stop();
        // Clears the Twitter session the bind test signs in, so it does not carry into the next
        // test.
        TwitterCore.getInstance().getSessionManager().clearActiveSession();
    }

    @Test
    public void guestBindsTwitterOnTheBindPage() throws Exception {
        PackageInfo twitterApp = new PackageInfo();  // mpay signs in with Twitter through its app
        twitterApp.packageName = "com.twitter.android";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(twitterApp);
        TwitterCore.signIn(2244994945L, "kim", "twitter-token-2244994945", "secret");
        // The server only accepts this token for this Twitter user id once it has been told about
        // it.
        server.addProviderToken("twitter", "2244994945", "twitter-token-2244994945");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));  // the player goes on a while after logging in

        SdkMgr.getInst().ntGuestBind();
        MpayActivity bindPage = nextScreen();
        assertEquals(7, bindPage.getIntent().getIntExtra("launch_type", -1));
        tap(bindPage, "Twitter");
        MpayActivity twitterLogin = nextScreen();  // the Twitter app signs the user in
        assertEquals(27, twitterLogin.getIntent().getIntExtra("launch_type", -1));
        returnResult(twitterLogin, bindPage);
        // bound: the page stays open and shows Twitter as bound; the user closes it
        assertNotNull(texts(bindPage.getWindow().getDecorView()), find(bindPage.getWindow().getDecorView(), "Bound"));
        // Binding alone reports nothing to the game while the page stays open.
        assertEquals(Arrays.asList(0), logins);
        assertTrue(bindPage.findViewById(R.id.netease_mpay_oversea__close).performClick());
        returnResult(bindPage, game);
        await(logins, 2);

        // The game hears the bind as a second code, 13, after the page closes, and UIN stays the
        // guest's id.
        assertEquals(Arrays.asList(0, 13), logins);
        assertEquals("2244994945", guest.bound.get(TWITTER));
        assertEquals(guest.id, SdkMgr.getInst().getPropStr("UIN"));
        assertTrue(((SdkBase) SdkMgr.getInst()).isBinded("twitter"));
    }

    /** extendFunc refreshUser once the server no longer knows the user's token: mpay logs the user out and the game hears it */
    @Test
    public void refreshUserWithATokenTheServerNoLongerKnowsLogsTheUserOut() throws Exception {
        final List<Integer> logouts = new ArrayList<>();
        SdkMgr.getInst().setLogoutListener(new OnLogoutDoneListener() {
            @Override
            public void logoutDone(int code) {
                logouts.add(code);
            }
        });
        // From now on the server no longer knows the guest's tokens.
        server.expireTokens(guest.id);
        // Moves past mpay's 2 s guard against repeated API calls, since the guest login has only
        // just happened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        SdkMgr.getInst().ntExtendFunc("{\"methodId\":\"refreshUser\"}");
        await(logouts, 1);

        assertEquals(Arrays.asList(0), logouts);
        // A logout adds no login code.
        assertEquals(Arrays.asList(0), logins);
        assertEquals("", SdkMgr.getInst().getPropStr("UIN"));
        // The logout must follow the server's refusal of the refreshed token, not a local
        // decision; the request list goes into the message.
        assertTrue(server.getRequests().toString(), server.getRequests().contains("POST /api/users/login/v2/sdk_token"));
    }
}
