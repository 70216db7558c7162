/*
 * Before each test, the server and game start with guest and twitter login types, the device's
 * guest logs in, its server account is recorded, and the AUTH_CHANNEL and BIND_TYPE props are set.
 * That setup must come first, because later checks compare against the guest's account id and its
 * bound map. bindTwitter prepares a Twitter sign-in and a matching server token, calls guestBind,
 * and waits for a second login callback. extendFunc turns the extendFunc listener's callbacks into
 * a request–reply pair by index. The tests check the login codes (0 for the guest login, 13 after
 * bind or unbind) and the bound map at the Twitter key.
 */
package com.netease.ntunisdk.neteaseglobal;

import static com.netease.ntunisdk.neteaseglobal.ThirdPartyLoginTest.await;
import static com.netease.ntunisdk.neteaseglobal.ThirdPartyLoginTest.nextScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.PackageInfo;

import com.netease.mpay.oversea.MpayActivity;
import com.netease.mpay.server.MpayAccountServer;
import com.netease.ntunisdk.base.OnExtendFuncListener;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.twitter.sdk.android.core.TwitterCore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

/** A guest binds a third-party account to its NetEase account and unbinds it; the game reads that account's credentials. */
@RunWith(RobolectricTestRunner.class)
public class ThirdPartyBindTest {
    /**
     * Key of Twitter in an account's bound map; the guest's own login sits at key 1.
     */
    private static final int TWITTER = 5;

    private final MpayAccountServer server = new MpayAccountServer();
    /**
     * Login listener codes in call order; await(logins, n) waits on the list's size reaching n.
     */
    private final List<Integer> logins = new ArrayList<>();
    /**
     * Each extendFunc callback, parsed as JSON; extendFunc pairs a call with the entry at the size
     * it saw before the call.
     */
    private final List<JSONObject> extendCalls = new ArrayList<>();
    /**
     * The server-side account of the guest, found by the UIN prop after login; its bound map and
     * id are checked after each bind attempt.
     */
    private MpayAccountServer.Account guest;

    @Before
    public void loginAsGuest() throws Exception {
        MpayProcess.start();
        server.start();
        ThirdPartyLoginTest.startGame(server, logins, "guest", "twitter");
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
        SdkMgr.getInst().ntLogin();
        // await(logins, 1) must follow the screen, since the guest login only completes once that
        // screen has run.
        nextScreen();  // no login screen in this game config: the device's guest logs in
        await(logins, 1);
        assertEquals(Arrays.asList(0), logins);
        // UIN holds the guest's server account id; later comparisons with guest.id show that the
        // game still holds the guest login.
        guest = server.findAccount(SdkMgr.getInst().getPropStr("UIN"));
        // Props set here steer guestBind and unBind to Twitter; the last test overrides
        // AUTH_CHANNEL with "guest".
        SdkMgr.getInst().setPropStr("AUTH_CHANNEL", "twitter");
        SdkMgr.getInst().setPropInt("BIND_TYPE", 1);
    }

    @After
    public void stopServer() {
        server.stop();
        // Clears the Twitter session that bindTwitter signed in, so it does not carry into the
        // next test.
        TwitterCore.getInstance().getSessionManager().clearActiveSession();
    }

    private MpayActivity bindTwitter(long userId, String token) throws Exception {
        PackageInfo twitterApp = new PackageInfo();  // mpay signs in with Twitter through its app
        twitterApp.packageName = "com.twitter.android";
        // Registers that package with Robolectric's package manager, so the app counts as
        // installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(twitterApp);
        // Name and secret are derived from the id; for 2244994945 the name is "kim_2244994945" and
        // the secret is "secret-2244994945".
        TwitterCore.signIn(userId, "kim_" + userId, token, "secret-" + userId);
        // The server accepts this token for this Twitter user id, the same pair TwitterCore was
        // signed in with.
        server.addProviderToken("twitter", String.valueOf(userId), token);
        SdkMgr.getInst().ntExtendFunc("{\"methodId\":\"guestBind\"}");
        MpayActivity bindScreen = nextScreen();
        await(logins, 2);
        return bindScreen;
    }

    private JSONObject extendFunc(String json) throws Exception {
        // Assumes exactly one callback per call; if callbacks arrived out of order, the wrong
        // reply would be returned.
        int before = extendCalls.size();
        SdkMgr.getInst().ntExtendFunc(json);
        await(extendCalls, before + 1);
        return extendCalls.get(before);
    }

    @Test
    public void guestBindsTwitterThenUnbindsIt() throws Exception {
        bindTwitter(2244994945L, "twitter-token-2244994945");

        // 0 is the guest's login and 13 the callback for the bind.
        assertEquals(Arrays.asList(0, 13), logins);
        assertEquals("2244994945", guest.bound.get(TWITTER));
        assertEquals(guest.id, SdkMgr.getInst().getPropStr("UIN"));
        assertTrue(((SdkBase) SdkMgr.getInst()).isBinded("twitter"));

        // unBind acts on the AUTH_CHANNEL prop, still "twitter"; it yields a third callback with
        // code 13 and clears the bound entry.
        SdkMgr.getInst().ntExtendFunc("{\"methodId\":\"unBind\"}");
        await(logins, 3);

        assertEquals(Arrays.asList(0, 13, 13), logins);
        assertNull(guest.bound.get(TWITTER));
        assertFalse(((SdkBase) SdkMgr.getInst()).isBinded("twitter"));
    }

    @Test
    public void theGameReadsTheBoundTwitterAccountsCredentials() throws Exception {
        // Before any bind: getThirdPartyCredentials returns code 202, and isThirdPartyAuthValid
        // returns status 302 with isValid false.
        JSONObject unbound = extendFunc("{\"methodId\":\"getThirdPartyCredentials\",\"AUTH_CHANNEL\":\"twitter\"}");
        JSONObject unboundValid = extendFunc("{\"methodId\":\"isThirdPartyAuthValid\",\"AUTH_CHANNEL\":\"twitter\"}");
        bindTwitter(2244994945L, "twitter-token-2244994945");
        JSONObject credentials = extendFunc("{\"methodId\":\"getThirdPartyCredentials\",\"AUTH_CHANNEL\":\"twitter\"}");
        JSONObject valid = extendFunc("{\"methodId\":\"isThirdPartyAuthValid\",\"AUTH_CHANNEL\":\"twitter\"}");

        assertEquals(202, unbound.getInt("code"));  // no Twitter account bound
        assertEquals(302, unboundValid.getInt("status"));
        assertFalse(unboundValid.getBoolean("isValid"));
        assertEquals("2244994945", credentials.getString("uid"));
        // The returned token only has to contain the bound token, not equal it.
        assertTrue(credentials.getString("token"), credentials.getString("token").contains("twitter-token-2244994945"));
        assertEquals(300, valid.getInt("status"));
        assertTrue(valid.getBoolean("isValid"));
    }

    /** a call another device of another player makes to the account server */
    private JSONObject postFromOtherDevice(String path, String query) throws Exception {
        // Posts a form body straight to the account server, bypassing the SDK; the "\A" delimiter
        // makes Scanner read the whole response as one token.
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getUrl() + path).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(query.getBytes(StandardCharsets.UTF_8));
        try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
            return new JSONObject(in.useDelimiter("\\A").next());
        }
    }

    @Test
    public void twitterAccountOfAnotherPlayerIsNotBoundToTheGuest() throws Exception {
        // A second device logs in with Twitter user 783214 first, so that Twitter id is already
        // bound to otherPlayer's account when the guest tries to bind it.
        String otherDevice = postFromOtherDevice("/api/devices/init", "system_name=Android").getJSONObject("device").getString("id");
        server.addProviderToken("twitter", "783214", "twitter-token-783214");
        String otherPlayer = postFromOtherDevice("/api/users/login/v2/twitter", "device_id=" + otherDevice
                + "&access_token=twitter-token-783214").getJSONObject("user").getString("id");

        MpayActivity bindScreen = bindTwitter(783214L, "twitter-token-783214");  // the server refuses: it is another player's
        Dialog asked = ShadowDialog.getLatestDialog();  // mpay's connect-error dialog: a new guest, or cancel
        assertTrue(asked.isShowing());
        assertNotNull(ThirdPartyLoginTest.find(asked.getWindow().getDecorView(), "Create new guest tips"));
        // Cancel on the dialog ends the bind: the screen finishes and the guest keeps its login.
        ThirdPartyLoginTest.tap(asked.getWindow().getDecorView(), "Cancel");
        await(logins, 2);

        assertTrue(bindScreen.isFinishing());
        assertEquals(Arrays.asList(0), logins);  // the bind failed: the game keeps its guest login
        assertNull(guest.bound.get(TWITTER));
        // The Twitter id stays with the other player, and the guest's bound map has no Twitter
        // entry.
        assertEquals("783214", server.findAccount(otherPlayer).bound.get(TWITTER));
        assertEquals(guest.id, SdkMgr.getInst().getPropStr("UIN"));
        assertFalse(((SdkBase) SdkMgr.getInst()).isBinded("twitter"));
    }

    @Test
    public void theGuestsOwnLoginIsNotUnbound() throws Exception {
        SdkMgr.getInst().setPropStr("AUTH_CHANNEL", "guest");  // mpay refuses to unbind a guest (its account's only login)
        SdkMgr.getInst().ntExtendFunc("{\"methodId\":\"unBind\"}");
        await(logins, 2);

        assertEquals(Arrays.asList(0), logins);
        // No unbind request reached the server, and the guest's key-1 entry still equals its
        // account.
        assertFalse(server.getRequests().toString(), server.getRequests().contains("POST /api/users/unbind"));
        assertEquals(guest.account, guest.bound.get(1));
        assertEquals(guest.id, SdkMgr.getInst().getPropStr("UIN"));
    }
}
