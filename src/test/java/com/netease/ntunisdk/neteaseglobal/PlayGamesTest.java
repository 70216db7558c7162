package com.netease.ntunisdk.neteaseglobal;

import static com.netease.ntunisdk.neteaseglobal.ThirdPartyLoginTest.await;
import static com.netease.ntunisdk.neteaseglobal.ThirdPartyLoginTest.installPlayServices;
import static com.netease.ntunisdk.neteaseglobal.ThirdPartyLoginTest.nextScreen;
import static com.netease.ntunisdk.neteaseglobal.ThirdPartyLoginTest.settle;
import static com.netease.ntunisdk.neteaseglobal.ThirdPartyLoginTest.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.games.PlayGames;
import com.netease.mpay.oversea.MpayActivity;
import com.netease.mpay.oversea.R;
import com.netease.mpay.server.MpayAccountServer;
import com.netease.ntunisdk.base.SdkMgr;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Play Games account linking (game config link_account): mpay signs the player in to Play Games v2, links the account
 * that logs in to the player, and on a new device restores the account linked to the player.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest {
    private final MpayAccountServer server = new MpayAccountServer();
    private final List<Integer> logins = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        MpayProcess.start();
        // Play services and the Play Store are installed before the game starts.
        installPlayServices();
        server.start();
        server.setRestoreType(2);
        server.setLinkAccount(true);
        server.setMinorStatus(102);  // no minor status: mpay links the account to the player
        // The server accepts this auth code for player g0734512, the same code PlayGames.signIn
        // hands to mpay.
        server.addProviderToken("games", "g0734512", "4/pgs-auth-0734512");
        // This player stays signed in across both devices in a test; stopServer signs it out.
        PlayGames.signIn("g0734512", "Player One", "4/pgs-auth-0734512");
    }

    @After
    public void stopServer() {
        server.stop();
        // Signs Play Games out, so the next test starts with no player.
        PlayGames.signIn(null, null, null);
    }

    /** the first device's guest is linked to the Play Games player; on a second device mpay restores that account */
    @Test
    public void anAccountLinkedToThePlayerOnTheFirstDeviceIsRestoredOnASecondDevice() throws Exception {
        String first = guestLoginOnTheLoginScreen();

        // The server keeps its accounts and their link to the player; only the device side starts
        // over.
        MpayProcess.newDevice();
        startGame(server, logins, "guest");
        SdkMgr.getInst().ntLogin();
        MpayActivity restore = nextScreen();
        assertEquals(0, restore.getIntent().getIntExtra("launch_type", -1));
        // Two login answers: the first device's guest login and the second device's restore.
        await(logins, 2);

        assertEquals(Arrays.asList(0, 0), logins);
        assertEquals(first, SdkMgr.getInst().getLoginUid());
        assertEquals(server.findAccount(first).loginToken, SdkMgr.getInst().getLoginSession());
        List<String> requests = server.getRequests();
        // Only the requests from the second device's config fetch onward; the first device's
        // requests come before it.
        List<String> secondDevice = requests.subList(requests.lastIndexOf("GET /api/games/config"), requests.size());
        assertEquals(Arrays.asList("GET /api/games/config", "POST /api/devices/init", "POST /api/users/login/v2/user_link_account/query",
                "POST /api/users/login/v2/user_link_account/restore"), secondDevice);
    }

    /** a player with no linked account: mpay asks the server, finds none and shows the login screen as on any new device */
    @Test
    public void aPlayerWithNoLinkedAccountGetsTheLoginScreen() throws Exception {
        startGame(server, logins, "guest");
        SdkMgr.getInst().ntLogin();
        View guest = guestButton(nextScreen());

        assertTrue(guest.isShown());
        assertTrue(logins.isEmpty());
        // The link query finds no account, so no restore request follows and nothing reaches the
        // game's listener.
        assertEquals(Arrays.asList("GET /api/games/config", "POST /api/devices/init", "POST /api/users/login/v2/user_link_account/query"),
                server.getRequests());
    }

    /** a new device: the game logs in with a tap on the login screen's guest button; mpay links the guest to the player */
    private String guestLoginOnTheLoginScreen() throws Exception {
        startGame(server, logins, "guest");
        SdkMgr.getInst().ntLogin();
        assertTrue(guestButton(nextScreen()).performClick());
        // The screen that follows the guest tap.
        nextScreen();
        await(logins, 1);
        // then mpay signs in to Play Games and hands the player's auth code to the server in its user info request
        for (long end = System.nanoTime() + 10_000_000_000L; !server.getRequests().contains("GET /api/games/user/info")
                && System.nanoTime() < end; ) {
            // Idles until the user info request appears, 10 s at most; settle() then lets its
            // answer land.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        settle();
        assertEquals(Arrays.asList(0), logins);
        return SdkMgr.getInst().getLoginUid();
    }

    /** the login screen's guest button, once the screen has shown it and bound its click listener (bounded wait) */
    private static View guestButton(MpayActivity screen) throws Exception {
        View guest = null;
        // A view counts only once its click listener is bound, so a found but unbound button is
        // looked up again. The button is the parent of the text "Guest".
        for (long end = System.nanoTime() + 10_000_000_000L; (guest == null || !guest.hasOnClickListeners()) && System.nanoTime() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            TextView channel = screen.findViewById(R.id.netease_mpay_oversea__channel_text);
            guest = channel != null && "Guest".contentEquals(channel.getText()) ? (View) channel.getParent() : null;
        }
        assertNotNull("no guest button on the login screen", guest);
        return guest;
    }

}
