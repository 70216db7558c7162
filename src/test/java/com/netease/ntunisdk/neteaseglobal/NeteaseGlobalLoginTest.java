package com.netease.ntunisdk.neteaseglobal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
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
import com.netease.mpay.oversea.widget.SafeClickListener;
import com.netease.mpay.server.MpayAccountServer;
import com.netease.ntunisdk.base.OnExtendFuncListener;
import com.netease.ntunisdk.base.OnLoginDoneListener;
import com.netease.ntunisdk.base.OnLogoutDoneListener;
import com.netease.ntunisdk.base.SdkMgr;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** netease_global's login jobs, started from the launcher as the game starts them, against the account-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NeteaseGlobalLoginTest {
    /** mpay's background requests (AsyncTasks), run by waitFor on the test's thread, one after another */
    private final PausedExecutorService background = new PausedExecutorService();
    private MpayAccountServer server;
    private ActivityController<GameActivity> launcher;
    private Activity game;
    /**
     * Codes handed to the game's login listener, in order; the tests compare the whole list, so an
     * extra or missing callback fails them.
     */
    private final List<Integer> logins = new ArrayList<>();
    private final List<Integer> logouts = new ArrayList<>();
    /**
     * Every JSON the extendFunc listener received; extendFunc clears it before each call.
     */
    private final List<String> extendAnswers = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        MpayProcess.start();
        // Must precede any AsyncTask the game starts; a task run before this goes to the default
        // executor, and waitFor's runAll never sees it.
        ShadowPausedAsyncTask.overrideExecutor(background);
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
        startGame();
        String uid = guestLoginOnTheLoginScreen();

        assertEquals(List.of(0), logins);
        MpayAccountServer.Account account = server.findAccount(uid);
        assertNotNull("no account " + uid + " on the server", account);
        assertEquals(account.loginToken, SdkMgr.getInst().getLoginSession());
        // The server records requests as "METHOD path" strings, so the tests match them exactly.
        assertTrue(server.getRequests().toString(), server.getRequests().contains("POST /api/users/login/guest"));
    }

    /** the game's next start logs the account in again with its stored token, with no login screen */
    @Test
    public void nextStartLogsTheAccountInAgainWithItsToken() throws Exception {
        startGame();
        String uid = guestLoginOnTheLoginScreen();

        restartGame();
        // With LOGIN_TYPE 1 the only screen is the token login, so no tap is needed before the
        // listener fires.
        SdkMgr.getInst().ntLogin();
        nextScreen(game);
        waitFor("the game's login listener", () -> logins.size() == 2);

        // Two entries because the lists are fields, and they keep the first start's login across
        // restartGame.
        assertEquals(List.of(0, 0), logins);
        assertEquals(uid, SdkMgr.getInst().getLoginUid());
        assertEquals(server.findAccount(uid).loginToken, SdkMgr.getInst().getLoginSession());
        assertTrue(server.getRequests().toString(), server.getRequests().contains("POST /api/users/login/v2/sdk_token"));
    }

    /** a stored token the server no longer knows: the token login fails, and mpay logs in again through the account's own channel (guest) */
    @Test
    public void nextStartWithATokenTheServerNoLongerKnowsLogsInAgainThroughTheAccountsChannel() throws Exception {
        startGame();
        String uid = guestLoginOnTheLoginScreen();
        // Invalidated before the restart, so the stored token is rejected on the next start.
        server.expireTokens(uid);

        restartGame();
        SdkMgr.getInst().ntLogin();
        // Two screens in turn: the token login, then the guest login it starts once the token
        // fails.
        MpayActivity tokenLogin = nextScreen(game);
        nextScreen(tokenLogin);
        waitFor("the game's login listener", () -> logins.size() == 2);

        assertEquals(List.of(0, 0), logins);
        assertEquals(uid, SdkMgr.getInst().getLoginUid());
        assertEquals(server.findAccount(uid).loginToken, SdkMgr.getInst().getLoginSession());
        List<String> requests = server.getRequests();
        int tokenLoginAt = requests.lastIndexOf("POST /api/users/login/v2/sdk_token");
        // The guest request must come after the last token login; tokenLoginAt > 0 holds because
        // the first start's guest login came earlier.
        assertTrue(requests.toString(), tokenLoginAt > 0 && requests.lastIndexOf("POST /api/users/login/guest") > tokenLoginAt);
    }

    /** ntLogout: the game's logout listener hears it; the account stays on the device, logged out (no automatic login) */
    @Test
    public void ntLogoutTellsTheGameAndTheNextLoginShowsTheLoginScreen() throws Exception {
        startGame();
        guestLoginOnTheLoginScreen();

        SdkMgr.getInst().ntLogout();
        waitFor("the game's logout listener", () -> !logouts.isEmpty());

        assertEquals(List.of(0), logouts);
        // Empty, not null, after logout.
        assertEquals("", SdkMgr.getInst().getLoginUid());
        // Counted before ntLogin; an equal count afterwards shows no token login was sent.
        int requests = server.getRequests().size();
        // Past the 2 s window, so ntLogin is not ignored as a repeat of the earlier call.
        later();
        SdkMgr.getInst().ntLogin();
        MpayActivity screen = nextScreen(game);
        waitFor("the login screen", () -> screen.findViewById(R.id.netease_mpay_oversea__channel_text) != null);
        assertEquals(requests, server.getRequests().size()); // no token login
    }

    /** ntSwitchAccount: the switch page lists the accounts the device knows; a tap on the other one logs it in */
    @Test
    public void ntSwitchAccountToTheOtherAccountOfTheDeviceLogsItIn() throws Exception {
        server.setQuickLogin(true);
        startGame();
        String first = guestLoginOnTheLoginScreen();
        later();
        SdkMgr.getInst().ntExtendFunc("{\"methodId\":\"loginNewGuest\"}");
        nextScreen(game);
        waitFor("the game's login listener", () -> logins.size() == 2);
        String second = SdkMgr.getInst().getLoginUid();
        assertNotEquals(first, second);

        later();
        SdkMgr.getInst().ntSwitchAccount();
        MpayActivity switchPage = nextScreen(game);
        waitFor("the switch page's accounts", () -> switchPage.findViewById(R.id.netease_mpay_oversea__account) != null);
        // findViewById answers the first match in the page, which here is the other account's row.
        TextView account = switchPage.findViewById(R.id.netease_mpay_oversea__account); // the other account (not the current)
        // The click listener sits on the row (the text's parent), not on the text.
        tap((View) account.getParent());
        // Robolectric does not route a result between separately built activities, so returnResult
        // does it by hand.
        returnResult(nextScreen(switchPage), switchPage);
        waitFor("the game's login listener", () -> logins.size() == 3);

        assertEquals(List.of(0, 0, 0), logins);
        assertEquals(first, SdkMgr.getInst().getLoginUid());
        assertEquals(server.findAccount(first).loginToken, SdkMgr.getInst().getLoginSession());
    }

    /** the extendFunc ids of the account, each sent once as the game sends its JSON; answers reach the extendFunc listener */
    @Test
    public void ntExtendFuncAccountIdsAnswerTheGame() throws Exception {
        startGame();
        String uid = guestLoginOnTheLoginScreen();

        JSONObject user = extendFunc("{\"methodId\":\"getCurrentUser\"}");
        assertEquals(uid, user.getString("uid"));
        // getCurrentUser's token is the account's token, not the loginToken that becomes the
        // session.
        assertEquals(server.findAccount(uid).token, user.getString("token"));
        assertEquals("guest", extendFunc("{\"methodId\":\"getLastLoginType\"}").getString("result"));
        assertTrue(extendFunc("{\"methodId\":\"shouldAutoLogin\"}").getBoolean("result"));
        later();
        JSONObject refreshed = extendFunc("{\"methodId\":\"refreshUser\"}");
        assertTrue(refreshed.getBoolean("result"));
        assertEquals(uid, refreshed.getString("uid"));

        later();
        SdkMgr.getInst().ntExtendFunc("{\"methodId\":\"loginNewGuest\"}");
        nextScreen(game);
        waitFor("the game's login listener", () -> logins.size() == 2);
        String newGuest = SdkMgr.getInst().getLoginUid();
        assertNotEquals(uid, newGuest);

        later();
        SdkMgr.getInst().ntExtendFunc("{\"methodId\":\"guestLogin\"}");
        nextScreen(game);
        waitFor("the game's login listener", () -> logins.size() == 3);
        assertEquals(List.of(0, 0, 0), logins);
        assertEquals(newGuest, SdkMgr.getInst().getLoginUid());
    }

    /** sends the game's JSON to ntExtendFunc; answers what netease_global sent back for that methodId */
    private JSONObject extendFunc(String json) throws Exception {
        // Read first so the wait can pick this call's answer out of others that may arrive too.
        final String methodId = new JSONObject(json).getString("methodId");
        // Cleared so an answer left from an earlier call cannot end the wait.
        extendAnswers.clear();
        SdkMgr.getInst().ntExtendFunc(json);
        // A substring pre-check. The loop below parses each answer and matches methodId exactly.
        waitFor("the answer to " + methodId, () -> extendAnswers.stream().anyMatch(a -> a.contains("\"" + methodId + "\"")));
        for (String answer : extendAnswers) {
            JSONObject jo = new JSONObject(answer);
            if (methodId.equals(jo.optString("methodId"))) {
                return jo;
            }
        }
        // Reached when the id only appeared in some other field of an answer.
        throw new AssertionError(extendAnswers.toString());
    }

    /** ntLogin, then a tap on the guest button of the login screen; answers the new account's uid */
    private String guestLoginOnTheLoginScreen() throws Exception {
        SdkMgr.getInst().ntLogin();
        MpayActivity screen = nextScreen(game);
        // Waits for the row's click listener as well as the view; before it is attached,
        // performClick returns false and tap's assertion fails.
        waitFor("the login screen's guest button", () -> screen.findViewById(R.id.netease_mpay_oversea__channel_text) != null
                && ((View) screen.findViewById(R.id.netease_mpay_oversea__channel_text).getParent()).hasOnClickListeners());
        TextView channel = screen.findViewById(R.id.netease_mpay_oversea__channel_text);
        assertEquals("Guest", channel.getText().toString());
        assertTrue(logins.isEmpty());

        tap((View) channel.getParent());
        // The screen the guest tap started.
        nextScreen(screen);
        waitFor("the game's login listener", () -> !logins.isEmpty());
        return SdkMgr.getInst().getLoginUid();
    }

    /** the launcher starts; the game config the stand-in serves opens the login screen for a device with no account */
    private void startGame() {
        server.setRestoreType(1);
        launch(new Bundle());
    }

    /** the game closes and starts again; this time it asks for the automatic login (LOGIN_TYPE 1) */
    private void restartGame() throws Exception {
        // The old activity is torn down so it cannot receive the next start's screens.
        launcher.pause().stop().destroy();
        MpayProcess.start();
        Bundle props = new Bundle();
        props.putString("LOGIN_TYPE", "1");
        launch(props);
    }

    private void launch(Bundle props) {
        // Put into every props bundle, the restart's included, so all requests reach the local
        // server.
        props.putString("DOMAIN", server.getUrl());
        launcher = Robolectric.buildActivity(GameActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GameActivity.class).putExtra("unisdk_props", props)).setup();
        game = launcher.get();
        // Set again on each launch; the listeners write to the same fields, so callbacks add up
        // across restarts.
        SdkMgr.getInst().setLoginListener(new OnLoginDoneListener() {
            @Override
            public void loginDone(int code) {
                logins.add(code);
            }
        });
        SdkMgr.getInst().setExtendFuncListener(new OnExtendFuncListener() {
            @Override
            public void onExtendFuncCall(String json) {
                extendAnswers.add(json);
            }
        });
        SdkMgr.getInst().setLogoutListener(new OnLogoutDoneListener() {
            @Override
            public void logoutDone(int code) {
                logouts.add(code);
            }
        });
    }

    /** the mpay screen the activity started, shown */
    private MpayActivity nextScreen(final Activity from) throws InterruptedException {
        // peek does not consume, so the wait can poll; getNextStartedActivity then consumes it,
        // and each started screen is shown once.
        waitFor("a screen from " + from, () -> shadowOf(from).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(MpayActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    /** the screen finishes and Android hands its result to the screen that started it for one */
    private void returnResult(final Activity screen, Activity to) throws InterruptedException {
        // A result code and intent exist only once the screen has finished.
        waitFor(screen + " to finish", screen::isFinishing);
        shadowOf(to).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** a tap a moment after the screen showed (mpay's SafeClickListener drops taps within 500 ms of the last) */
    private void tap(View view) {
        // One second is past SafeClickListener's 500 ms, so the tap is not dropped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(view.performClick());
    }

    /** the player goes on a while (mpay ignores an API call repeated within 2 s) */
    private static void later() {
        // Five seconds is past mpay's 2 s repeat window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    /** runs mpay's background requests and the main looper until the condition holds and no request waits (bounded) */
    private void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds, each of 10 ms real sleep and 20 ms of looper time: 10 s real, 20 s
        // on the looper clock.
        for (int i = 0; i < 1000; i++) {
            // Run first, so the results the requests post reach the main looper in the same round.
            background.runAll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // with the screens' frames (layout)
            // Also waits for an empty queue, so a leftover request cannot run during the next
            // step.
            if (condition.getAsBoolean() && !background.hasQueuedTasks()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("waited 10 s for " + what);
    }
}
