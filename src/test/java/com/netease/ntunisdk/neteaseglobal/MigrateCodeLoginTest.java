package com.netease.ntunisdk.neteaseglobal;

import static com.netease.ntunisdk.neteaseglobal.ThirdPartyLoginTest.await;
import static com.netease.ntunisdk.neteaseglobal.ThirdPartyLoginTest.find;
import static com.netease.ntunisdk.neteaseglobal.ThirdPartyLoginTest.nextScreen;
import static com.netease.ntunisdk.neteaseglobal.ThirdPartyLoginTest.settle;
import static com.netease.ntunisdk.neteaseglobal.ThirdPartyLoginTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.epicgames.ue4.GameActivity;
import com.netease.mpay.oversea.MpayActivity;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.profile.PosterRenderer;
import com.netease.mpay.server.MpayAccountServer;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

/** Migrate-code login: the first device's account makes a migrate code on its web page; a second device logs that account in with it. */
@RunWith(RobolectricTestRunner.class)
public class MigrateCodeLoginTest {
    private final MpayAccountServer server = new MpayAccountServer();
    private final List<Integer> logins = new ArrayList<>();
    /**
     * The game activity started last; returnResult hands results to it.
     */
    private GameActivity game;

    @Before
    public void startServer() throws Exception {
        MpayProcess.start();
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void aSecondDeviceLogsTheFirstAccountInWithItsMigrateCode() throws Exception {
        // the first device: its guest logs in and the game opens the page that makes the account's migrate code
        startGame(new Bundle());
        SdkMgr.getInst().ntLogin();
        nextScreen();  // no login screen in this game config: the device's guest logs in
        await(logins, 1);
        // The guest's uid on the first device, which the second device must end up logged in as.
        String first = SdkMgr.getInst().getLoginUid();
        // The login just made an API call, so this waits past mpay's 2 s guard before the next
        // one.
        later();
        SdkMgr.getInst().ntExtendFunc("{\"methodId\":\"generateMigrateCode\"}");
        MpayActivity generatePage = nextScreen();
        assertEquals(33, generatePage.getIntent().getIntExtra("launch_type", -1));
        WebView web = webView(generatePage);
        // The page's query carries the device_id and user_id that the code request needs.
        Uri page = Uri.parse(shadowOf(web).getLastLoadedUrl());
        assertTrue(page.toString(), page.toString().startsWith(server.getUrl() + "/user_center/migrate_code/generate?"));
        // the page's script asks the SDK for the user's token, then the server for a code
        pageCalls(web, new JSONObject().put("method", "getSDKToken"));
        // The SDK answers the page by loading a URL that passes the token in quotes, so the token
        // lies between the first (" and the first "): for cb("t1"), that is t1.
        String tokenCall = shadowOf(web).getLastLoadedUrl();
        String token = tokenCall.substring(tokenCall.indexOf("(\"") + 2, tokenCall.indexOf("\")"));
        assertEquals(server.findAccount(first).token, token);
        // Posts the way the page's script would, straight to the account server.
        String code = post("/api/users/migrate/generate", "device_id", page.getQueryParameter("device_id"),
                "user_id", page.getQueryParameter("user_id"), "token", token).getString("migrate_code");

        // a second device: the game asks for the migrate-code login (LOGIN_TYPE 3); the user types the code on its page
        MpayProcess.newDevice();
        Bundle props = new Bundle();
        props.putString("LOGIN_TYPE", "3");
        startGame(props);
        SdkMgr.getInst().ntLogin();
        MpayActivity loginPage = nextScreen();
        assertEquals(27, loginPage.getIntent().getIntExtra("launch_type", -1));
        web = webView(loginPage);
        page = Uri.parse(shadowOf(web).getLastLoadedUrl());
        assertTrue(page.toString(), page.toString().startsWith(server.getUrl() + MpayAccountServer.MIGRATE_LOGIN_PAGE + "?"));
        // newDevice wiped the first device's data, so the second device must come with another
        // device id.
        assertNotEquals(server.findAccount(first).deviceId, page.getQueryParameter("device_id"));
        JSONObject login = post("/api/users/migrate/login", "device_id", page.getQueryParameter("device_id"), "migrate_code", code);
        // Hands the server's login answer to the SDK the way the page's script does.
        pageCalls(web, new JSONObject().put("method", "onUserLogin").put("data", login));
        settle();
        // mpay tells the user the account came over (a guest, to be bound) and hands it to the game on OK
        Dialog told = ShadowDialog.getLatestDialog();
        assertTrue(told.isShowing());
        assertNotNull(find(told.getWindow().getDecorView(), "Inherit login success\nLogin guest bind tips"));
        tap(told.getWindow().getDecorView(), "OK");
        // The result has to reach the game before it hears the login, so returnResult comes before
        // await.
        returnResult(loginPage);
        await(logins, 2);

        assertEquals(Arrays.asList(0, 0), logins);
        assertEquals(first, SdkMgr.getInst().getLoginUid());
        // The game's session is the account's loginToken, not the token the page used.
        assertEquals(server.findAccount(first).loginToken, SdkMgr.getInst().getLoginSession());
    }

    /** the user closes the migrate-code page without a code: no one is logged in, and the game hears the login was cancelled */
    @Test
    public void closingTheMigrateCodePageTellsTheGameTheLoginWasCancelled() throws Exception {
        Bundle props = new Bundle();
        props.putString("LOGIN_TYPE", "3");
        startGame(props);
        SdkMgr.getInst().ntLogin();
        MpayActivity loginPage = nextScreen();
        pageCalls(webView(loginPage), new JSONObject().put("method", "closeWindow"));
        returnResult(loginPage);
        await(logins, 1);

        assertEquals(Arrays.asList(1), logins);  // cancelled
        assertEquals(1000, SdkMgr.getInst().getPropInt("NETEASE_GLOBAL_LOGIN_CODE", 0));
        assertEquals("", SdkMgr.getInst().getLoginUid());
        // Exactly these two requests, in this order: closing the page sends no login request, and
        // any extra request fails the test.
        assertEquals(Arrays.asList("GET /api/games/config", "POST /api/devices/init"), server.getRequests());
    }

    /** the poster the migrate-code page saves for a player who is not a guest: the code, in white, on the background of the player's language */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theMigrateCodesPosterIsDrawnOnTheBackgroundOfThePlayersLanguage() throws Exception {
        startGame(new Bundle());

        // startGame above runs first, so the renderer works in a started app.
        Bitmap poster = new PosterRenderer("ABCD1234", "100000001", "Login inherit suffix: ma100asia").compose();

        // Robolectric's default locale is English (US), so this is the background the poster must
        // use.
        Bitmap background = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(),
                R.drawable.netease_mpay_oversea__bg_transfer_en_us);
        assertEquals(background.getWidth(), poster.getWidth());
        assertEquals(background.getHeight(), poster.getHeight());
        int written = 0;
        // Only in native graphics mode does getPixel return what was drawn. This scans a 208 x 36
        // box, x 242 to 449 and y 410 to 445, above the baseline at 444; any white pixel counts,
        // so the exact glyph shapes do not matter.
        for (int x = 242; x < 450; x++) {
            for (int y = 410; y < 446; y++) {
                written += poster.getPixel(x, y) == Color.WHITE ? 1 : 0;  // the code, drawn at (242, 444)
            }
        }
        assertTrue(written > 0);
    }

    /** the screen finishes and Android hands its result to the game, which started it for one */
    private void returnResult(Activity screen) throws Exception {
        // Like GuestBindTest's returnResult, but it does not settle afterwards; callers wait with
        // await.
        for (long end = System.nanoTime() + 10_000_000_000L; !screen.isFinishing() && System.nanoTime() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(screen + " did not finish", screen.isFinishing());
        shadowOf(game).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    private void startGame(Bundle props) {
        // Adds DOMAIN to the caller's bundle, so the bundle passed in is changed.
        server.setLoginTypes("guest", "migrate_code");
        props.putString("DOMAIN", server.getUrl());
        game = Robolectric.buildActivity(GameActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GameActivity.class).putExtra("unisdk_props", props)).setup().get();
        // Every game start sets the listener again, so both devices report to the same logins
        // list.
        SdkMgr.getInst().setLoginListener(new OnLoginDoneListener() {
            @Override
            public void loginDone(int code) {
                logins.add(code);
            }
        });
    }

    /** the page's script calls the SDK's bridge as mpay's bridge script does: alert(JSON.stringify(call)) */
    private static void pageCalls(WebView web, JSONObject call) {
        // The receiver ignores confirm and cancel; the tests check what the bridge does, not how
        // the alert is closed.
        JsResult result = new JsResult(new JsResult.ResultReceiver() {
            @Override
            public void onJsResultComplete(JsResult done) {
            }
        }) {
        };
        // onJsAlert returning true means the SDK took the alert as a bridge call, so no alert is
        // shown.
        assertTrue(shadowOf(web).getWebChromeClient().onJsAlert(web, web.getUrl(), call.toString(), result));
        // Runs the work the bridge call posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** the page's script posts a form to the account server (the page's own host) and reads its JSON answer */
    private JSONObject post(String path, String... nameValues) throws Exception {
        StringBuilder form = new StringBuilder();
        // Takes name and value pairs, so an odd count throws. Only values are URL-encoded: ("a",
        // "1", "b", "x y") gives a=1&b=x+y.
        for (int i = 0; i < nameValues.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(nameValues[i]).append('=').append(URLEncoder.encode(nameValues[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getUrl() + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        // The path goes into the message, so a failing call shows which one it was.
        assertEquals(path, 200, connection.getResponseCode());
        // The \A delimiter reads the whole body as one token; an empty body throws
        // NoSuchElementException.
        try (InputStream in = connection.getInputStream(); Scanner all = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return new JSONObject(all.next());
        }
    }

    private static WebView webView(Activity screen) {
        WebView web = findWebView(screen.getWindow().getDecorView());
        assertNotNull("no web page on " + screen, web);
        return web;
    }

    /**
     * Searches depth-first and returns the first WebView in child order, or null if there is none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        // The loop ends at once for a view that is not a ViewGroup.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = findWebView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** the player goes on a while (mpay ignores an API call repeated within 2 s) */
    private static void later() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }
}
