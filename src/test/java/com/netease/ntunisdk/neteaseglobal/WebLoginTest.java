/*
 * Tests logins whose sign-in runs as a web page, against a local MpayAccountServer. Each test
 * starts the game with guest plus one login type, taps that type's button on the login screen, and
 * then drives one of two paths. For a page shown in a WebView, runPageScript lifts the alert
 * message out of the fetched page and hands it to the WebView's chrome client, as the page's
 * script would. For a login in the browser, the test plays the browser's part around
 * MpayActivityStub and passes the stub's result back to the login screen. loggedInWith then checks
 * the game's single login answer and its session against the server's account.
 */
package com.netease.ntunisdk.neteaseglobal;

import static com.netease.ntunisdk.neteaseglobal.ThirdPartyLoginTest.await;
import static com.netease.ntunisdk.neteaseglobal.ThirdPartyLoginTest.findWebView;
import static com.netease.ntunisdk.neteaseglobal.ThirdPartyLoginTest.nextScreen;
import static com.netease.ntunisdk.neteaseglobal.ThirdPartyLoginTest.nextStarted;
import static com.netease.ntunisdk.neteaseglobal.ThirdPartyLoginTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.netease.mpay.oversea.MpayActivity;
import com.netease.mpay.oversea.MpayActivityStub;
import com.netease.mpay.server.MpayAccountServer;
import com.netease.ntunisdk.base.SdkMgr;

import org.json.JSONTokener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The game logs in with the account types whose login is a web page: the page runs against the account server. */
@RunWith(RobolectricTestRunner.class)
public class WebLoginTest {
    /**
     * Started before and stopped after each test; its recorded requests and accounts are what the
     * assertions read.
     */
    private final MpayAccountServer server = new MpayAccountServer();
    /**
     * Login codes the game's login listener receives once ThirdPartyLoginTest.startGame wires it
     * up; loggedInWith expects exactly one 0 here.
     */
    private final List<Integer> logins = new ArrayList<>();

    @Before
    public void startApp() throws Exception {
        MpayProcess.start();
        server.start();
        // Set before any test starts the game, so every login in this class runs with this restore
        // type.
        server.setRestoreType(1);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** the game's login screen with these login types; the user taps the type's button */
    private MpayActivity tapOnLoginScreen(String loginType, String button) throws Exception {
        // Guest plus the given type become the game's login types. The first nextScreen is the
        // login screen showing the type's button, and the second is the screen that tap opens.
        ThirdPartyLoginTest.startGame(server, logins, "guest", loginType);
        SdkMgr.getInst().ntLogin();
        tap(nextScreen(), button);
        return nextScreen();
    }

    /** what a browser gets from that address (the stand-in's pages) */
    static String fetch(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Reads the whole body: the loop stops when read returns -1 at the end of the stream. The
        // bytes are decoded as UTF-8 only once complete, so a character split across two 4096-byte
        // reads stays intact.
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            // Runs even when reading throws, so a failed fetch still releases the connection.
            connection.disconnect();
        }
    }

    /** the page's script alerts the bridge message; the web view hands it to its chrome client */
    private static void runPageScript(WebView webView, String url, String html) throws Exception {
        // Only the first alert( in the page counts. The tokener reads one JSON value right after
        // it, the quoted message, and stops there, so the closing parenthesis and the rest of the
        // script are ignored. A page without alert fails with its HTML as the message.
        int start = html.indexOf("alert(");
        assertTrue(html, start >= 0);
        String message = (String) new JSONTokener(html.substring(start + "alert(".length())).nextValue();
        // JsResult's constructor takes the nested ResultReceiver interface, so that type is loaded
        // by name and given a proxy that does nothing. Any confirm or cancel the chrome client
        // calls on the result goes nowhere.
        Class<?> receiverType = Class.forName("android.webkit.JsResult$ResultReceiver");
        Object receiver = Proxy.newProxyInstance(receiverType.getClassLoader(), new Class<?>[]{receiverType}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                return null;
            }
        });
        JsResult result = ReflectionHelpers.callConstructor(JsResult.class, ReflectionHelpers.ClassParameter.from(receiverType, receiver));
        // onJsAlert must return true, meaning the client took the alert. Idling the main looper
        // afterwards runs whatever work it posted.
        assertTrue(shadowOf(webView).getWebChromeClient().onJsAlert(webView, url, message, result));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MpayAccountServer.Account loggedInWith(String path) throws Exception {
        // Waits for one login answer and then requires the list to be exactly [0]: one successful
        // login and no other answer. The account is found by the game's UIN, and its login token
        // must equal the game's SESSION.
        await(logins, 1);
        assertEquals(Arrays.asList(0), logins);
        assertTrue(server.getRequests().toString(), server.getRequests().contains(path));
        MpayAccountServer.Account account = server.findAccount(SdkMgr.getInst().getPropStr("UIN"));
        assertEquals(account.loginToken, SdkMgr.getInst().getPropStr("SESSION"));
        return account;
    }

    @Test
    public void steamLoginPageHandsTheAccountToTheGameThroughItsBridge() throws Exception {
        // The server will accept this openid ticket for this Steam id; the return URL built below
        // carries the same ticket.
        server.addProviderToken("steam", "76561198000000001", "steam-openid-76561198000000001");
        MpayActivity webLogin = tapOnLoginScreen("steam", "Steam");
        WebView page = (WebView) findWebView(webLogin.getWindow().getDecorView());
        String url = shadowOf(page).getLastLoadedUrl();
        // The page must be the server's steam web login with a query string already present, so
        // appending &openid_ticket keeps the URL valid.
        assertTrue(url, url.startsWith(server.getUrl() + "/web_login/steam?"));

        String back = url + "&openid_ticket=steam-openid-76561198000000001";  // Steam's site sends the user back
        // The server's answer to the return URL is fetched and its script is played in the same
        // WebView.
        runPageScript(page, back, fetch(back));

        // The account the game ended up with holds the Steam id in its bound entries under key 7.
        assertEquals("76561198000000001", loggedInWith("GET /web_login/steam").bound.get(7));
    }

    @Test
    public void discordLoginInTheBrowserHandsItsLoginCodeToTheAccountServer() throws Exception {
        server.addProviderToken("discord", "80351110224678912", "discord-code-80351110");
        MpayActivity channelLogin = tapOnLoginScreen("discord", "Discord");
        // The login screen starts MpayActivityStub for a result. The stub is then built and given
        // window focus before the test looks for the browser intent.
        ShadowActivity.IntentForResult stubStarted = nextStarted();
        assertEquals(MpayActivityStub.class.getName(), stubStarted.intent.getComponent().getClassName());
        ActivityController<MpayActivityStub> stub = Robolectric.buildActivity(MpayActivityStub.class, stubStarted.intent).setup();
        stub.windowFocusChanged(true);
        Intent browser = null;  // the page the login opens in the browser (the screens the game started before are passed)
        // Polls for up to ten seconds of wall time. A started intent that is not ACTION_VIEW, such
        // as a screen the game opened earlier, is consumed and skipped.
        for (long end = System.nanoTime() + 10_000_000_000L; browser == null && System.nanoTime() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            browser = started != null && Intent.ACTION_VIEW.equals(started.getAction()) ? started : null;
        }
        assertNotNull("no browser was opened", browser);
        String loginPage = browser.getData().toString();
        assertTrue(loginPage, loginPage.startsWith(server.getUrl() + "/web_login/discord?"));

        stub.pause().windowFocusChanged(false);  // the browser is in front: the user logs in at Discord, which sends
        fetch(loginPage + "&code=discord-code-80351110");  // the browser back to the login page with its code
        stub.resume().windowFocusChanged(true);  // the user comes back to the game
        // The stub's result code and intent reach the login screen as Android delivers them,
        // matched by the stub's own intent.
        shadowOf(channelLogin).receiveResult(stubStarted.intent, shadowOf(stub.get()).getResultCode(), shadowOf(stub.get()).getResultIntent());

        // The login went through the login-code lookup, and the account holds the Discord id under
        // bound key 24.
        assertEquals("80351110224678912", loggedInWith("POST /api/users/login/v2/login_code/get_info").bound.get(24));
    }
}
