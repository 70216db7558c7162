/*
 * Exercises Google sign-in, logout, the leaderboard and the email request through the google
 * channel, with listeners recording each login, logout and extend callback the game would receive.
 * No real sign-in screen is shown. answerSignIn takes the next activity the channel started for a
 * result, checks that it is the sign-in hub with the expected request code, and feeds back a
 * chosen result code and account, so each test decides what the user did. Most steps end by idling
 * the main looper so the channel's callbacks run on the test thread before assertions.
 */
package com.netease.ntunisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.epicgames.ue4.GameActivity;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.Games;
import com.netease.ntunisdk.base.OnExtendFuncListener;
import com.netease.ntunisdk.base.OnLoginDoneListener;
import com.netease.ntunisdk.base.OnLogoutDoneListener;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/** The game drives the google channel from the launcher; Google's sign-in screen is only recorded, its answer handed back. */
@RunWith(RobolectricTestRunner.class)
public class SdkGoogleXTest {
    /**
     * Only the low 16 bits of the constant are kept; the sign-in screen must be started with
     * exactly this request code.
     */
    private static final int RC_CHECK_ACCOUNT = 113652795 & 0xffff;
    /**
     * Granted scopes of every account built by account(); the JSON-built account in one test lists
     * the same scopes by URI except games_lite.
     */
    private static final Scope[] GRANTED = {Games.SCOPE_GAMES, new Scope("https://www.googleapis.com/auth/games_lite"),
            new Scope("profile"), new Scope("email"), new Scope("openid")};

    private GameActivity activity;
    /**
     * Plain lists suffice because the callbacks run on the main looper, which the test thread
     * drives itself through idle().
     */
    private final List<Integer> logins = new ArrayList<>();
    private final List<Integer> logouts = new ArrayList<>();
    private final List<JSONObject> extendCalls = new ArrayList<>();

    @Before
    public void startApp() {
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        SdkMgr.getInst().setLoginListener(new OnLoginDoneListener() {
            @Override
            public void loginDone(int code) {
                logins.add(code);
            }
        });
        SdkMgr.getInst().setLogoutListener(new OnLogoutDoneListener() {
            @Override
            public void logoutDone(int code) {
                logouts.add(code);
            }
        });
        SdkMgr.getInst().setExtendFuncListener(new OnExtendFuncListener() {
            @Override
            public void onExtendFuncCall(String json) {
                try {
                    extendCalls.add(new JSONObject(json));
                } catch (Exception e) {
                    throw new AssertionError(json, e);
                }
            }
        });
    }

    /** the google channel: the main one while netease_global is not in the build, else a login SDK of it */
    private static SdkBase google() {
        SdkBase main = (SdkBase) SdkMgr.getInst();
        if ("google".equals(main.getChannel())) {
            return main;
        }
        // When another channel is the main one, the google instance is read from the private
        // loginSdkInstMap by reflection; the result is null if no google entry is registered.
        Map<String, SdkBase> login = ReflectionHelpers.getField(main, "loginSdkInstMap");
        return login.get("google");
    }

    /** an account as Google's sign-in screen hands it back (the library's own factory) */
    private static GoogleSignInAccount account(String id, String email, String name) {
        return GoogleSignInAccount.zaa(id, null, email, name, null, null, null, Long.MAX_VALUE / 1000,
                "obfuscated-" + id, new HashSet<>(Arrays.asList(GRANTED)));
    }

    /** the next screen the channel opened must be Google's sign-in; answers it with the result given */
    private Intent answerSignIn(int resultCode, Intent result) throws InterruptedException {
        ShadowActivity.IntentForResult signIn = nextScreen();
        assertNotNull("no sign-in screen was opened", signIn);
        // Checks the request code and the target class together, so any other screen started for a
        // result fails here.
        assertEquals(RC_CHECK_ACCOUNT, signIn.requestCode);
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", signIn.intent.getComponent().getClassName());
        // Delivers the result as if the sign-in screen had finished, then idles the main looper so
        // the channel's handling and the listeners run before the caller asserts.
        shadowOf(activity).receiveResult(signIn.intent, resultCode, result);
        shadowOf(Looper.getMainLooper()).idle();
        return signIn.intent;
    }

    /** the next screen the channel opens; Google's library answers a silent sign-in on its own thread */
    private ShadowActivity.IntentForResult nextScreen() throws InterruptedException {
        ShadowActivity.IntentForResult next = null;
        // Up to 10 s at 10 ms intervals; returns null on timeout so each caller can assert with
        // its own message.
        for (long end = System.nanoTime() + 10_000_000_000L; next == null && System.nanoTime() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(activity).getNextStartedActivityForResult();
            if (next == null) {
                Thread.sleep(10);
            }
        }
        return next;
    }

    private static Intent signedIn(GoogleSignInAccount account) {
        // The returned account is placed under the googleSignInAccount extra of the result intent.
        return new Intent().putExtra("googleSignInAccount", account);
    }

    @Test
    public void loginOpensSignInAndTheAccountHandedBackReachesTheLoginListener() throws Exception {
        google().login();
        answerSignIn(Activity.RESULT_OK, signedIn(account("104518", "player@example.com", "Kim Player")));

        // Exactly one login callback, with code 0.
        assertEquals(Arrays.asList(0), logins);
        SdkBase google = google();
        assertTrue(google.hasLogin());
        // The uid is the account id, and the USR_NAME and UEMAIL properties take the account's
        // display name and email.
        assertEquals("104518", google.getLoginUid());
        assertEquals("Kim Player", SdkMgr.getInst().getPropStr("USR_NAME"));
        assertEquals("player@example.com", SdkMgr.getInst().getPropStr("UEMAIL"));
    }

    @Test
    public void cancelledSignInFailsTheLoginAndTheEmailRequest() throws Exception {
        google().login();
        answerSignIn(Activity.RESULT_CANCELED, null);
        // The email request opens its own sign-in screen; cancelling that too leads to an error
        // through the extend listener instead of an email.
        SdkMgr.getInst().ntExtendFunc("{\"methodId\":\"requestEmailFromGoogleAccount\"}");
        answerSignIn(Activity.RESULT_CANCELED, null);

        assertEquals(Arrays.asList(10), logins);
        assertFalse(google().hasLogin());
        // A failed login leaves not_login as the session.
        assertEquals("not_login", google().getLoginSession());
        assertEquals(1, extendCalls.size());
        assertEquals("requestEmailFromGoogleAccount", extendCalls.get(0).getString("methodId"));
        assertEquals("invalid sign-in account", extendCalls.get(0).getString("error"));
        assertFalse(extendCalls.get(0).has("email"));
    }

    @Test
    public void loginAfterACancelledOneGivesTheGameTheUidAndSession() throws Exception {
        google().login();
        answerSignIn(Activity.RESULT_CANCELED, null);
        google().login();
        // This account is built from JSON through zab and carries a serverAuthCode, which becomes
        // the login session.
        JSONObject signedIn = new JSONObject().put("id", "104518").put("email", "player@example.com")
                .put("serverAuthCode", "4/auth-code-104518").put("expirationTime", Long.MAX_VALUE / 1000)
                .put("obfuscatedIdentifier", "obfuscated-104518").put("grantedScopes", new org.json.JSONArray()
                        .put(Games.SCOPE_GAMES.getScopeUri()).put("profile").put("email").put("openid"));
        answerSignIn(Activity.RESULT_OK, signedIn(GoogleSignInAccount.zab(signedIn.toString())));

        // The cancelled login's code 10 stays in the list, and the second login adds 0.
        assertEquals(Arrays.asList(10, 0), logins);
        assertEquals("104518", google().getLoginUid());
        assertEquals("4/auth-code-104518", google().getLoginSession());
    }

    @Test
    public void updateRankAndDisplayLeaderboardReachTheGamesStandIn() throws Exception {
        SdkBase game = google();  // netease_global hands ranks to google; until it is in the build, the channel itself
        // Each call is preceded by a sign-in screen, so each gets its own answer; the leaderboard
        // screen only opens after the second.
        game.updateRank("CgkI_rank_power", 12345.0);
        answerSignIn(Activity.RESULT_OK, signedIn(account("104518", "player@example.com", "Kim Player")));
        game.displayLeaderboard("CgkI_rank_power");
        answerSignIn(Activity.RESULT_OK, signedIn(account("104518", "player@example.com", "Kim Player")));

        ShadowActivity.IntentForResult board = nextScreen();
        assertNotNull("no leaderboard was shown", board);
        assertEquals("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES", board.intent.getAction());
        assertEquals("CgkI_rank_power", board.intent.getStringExtra("com.google.android.gms.games.LEADERBOARD_ID"));
        // The leaderboard intent carries the score passed to updateRank, 12345.0 read as the long
        // 12345; -1 would mean the extra is missing.
        assertEquals(12345L, board.intent.getLongExtra("com.google.android.gms.games.SCORE", -1L));
    }

    @Test
    public void logoutSignsOutAndClearsTheLogin() throws Exception {
        google().login();
        answerSignIn(Activity.RESULT_OK, signedIn(account("104518", "player@example.com", "Kim Player")));

        google().logout();
        // Logout reports back asynchronously, so the loop idles the main looper until the callback
        // arrives or 10 s pass.
        for (long end = System.nanoTime() + 10_000_000_000L; logouts.isEmpty() && System.nanoTime() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        assertEquals(Arrays.asList(0), logouts);
        assertFalse(google().hasLogin());
        assertEquals("", google().getLoginUid());
        // Signing out must not start any screen for a result.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
