/*
 * Exercises the facebook_sdk channel through SdkMgr: login, link and image shares, and a user-info
 * call. The Facebook screens are replaced by results the test feeds back to the activity through
 * Robolectric's ShadowActivity. Every login code, share outcome and extend JSON the SDK reports
 * goes into its own list, and waitFor keeps idling the main looper until enough entries have
 * arrived. A default ProxySelector records each uri the code connects to, and the after-hook fails
 * the test if any of them was for a host other than 127.0.0.1.
 */
package com.netease.ntunisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.epicgames.ue4.GameActivity;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginClient;
import com.netease.ntunisdk.base.OnExtendFuncListener;
import com.netease.ntunisdk.base.OnLoginDoneListener;
import com.netease.ntunisdk.base.OnShareListener;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.ShareInfo;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/** The game reaches the facebook_sdk channel from the launcher; Facebook's answers come back as its activity results. */
@RunWith(RobolectricTestRunner.class)
public class FacebookChannelTest {
    /**
     * The test reads the login request and writes the login result under these bundle keys, so
     * they must match the ones the Facebook login fragment uses.
     */
    private static final String RESULT_KEY = "com.facebook.LoginFragment:Result";
    private static final String REQUEST_KEY = "com.facebook.LoginFragment:Request";

    private final List<Integer> logins = new ArrayList<>();
    private final List<Boolean> shares = new ArrayList<>();
    private final List<String> extendCalls = new ArrayList<>();
    /**
     * Synchronized because select runs on whatever thread opens a connection while the test thread
     * reads the list.
     */
    private final List<URI> connections = Collections.synchronizedList(new ArrayList<URI>());
    private ProxySelector oldSelector;
    private Activity activity;

    @Before
    public void startApp() {
        // The default selector is JVM-wide, so it is saved here and restored after each test.
        oldSelector = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                connections.add(uri);
                // Every uri is recorded and then connected directly, without any proxy.
                return Collections.singletonList(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        // Any token left by an earlier test is cleared, so every test starts signed out.
        AccessToken.setCurrentAccessToken(null);
        SdkMgr.getInst().setLoginListener(new OnLoginDoneListener() {
            @Override
            public void loginDone(int code) {
                logins.add(code);
            }
        });
        SdkMgr.getInst().setShareListener(new OnShareListener() {
            @Override
            public void onShareFinished(boolean success) {
                shares.add(success);
            }
        });
        SdkMgr.getInst().setExtendFuncListener(new OnExtendFuncListener() {
            @Override
            public void onExtendFuncCall(String json) {
                extendCalls.add(json);
            }
        });
    }

    @After
    public void nothingLeftTheMachine() {
        // The old selector is restored before the checks, so a failing assertion does not leave
        // the recorder installed.
        ProxySelector.setDefault(oldSelector);
        for (URI uri : connections) {
            // The uri is the failure message; any other host fails, including a name such as
            // localhost.
            assertEquals(uri.toString(), "127.0.0.1", uri.getHost());
        }
    }

    @SuppressWarnings("unchecked")
    private static SdkBase facebook() throws Exception {
        // The manager instance is itself an SdkBase, and when its channel is facebook_sdk it is
        // the channel under test.
        SdkBase main = (SdkBase) SdkMgr.getInst();
        if ("facebook_sdk".equals(main.getChannel())) {
            return main;
        }
        // Otherwise the channel is read by reflection from the private loginSdkInstMap; this gives
        // null when that map has no facebook_sdk entry.
        Field field = SdkBase.class.getDeclaredField("loginSdkInstMap");
        field.setAccessible(true);
        return ((Map<String, SdkBase>) field.get(main)).get("facebook_sdk");
    }

    /** runs the main looper until the game's listeners heard n answers (the Graph calls finish on a pool) */
    private void waitFor(List<?> answers, int n) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds, ending early once the list holds n
        // entries; a timeout is not an error here, so the caller's assertions report it.
        for (int i = 0; i < 500 && answers.size() < n; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One more idle after the loop delivers anything posted just as the count was reached.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowActivity.IntentForResult facebookActivityStarted() {
        // The next intent started for a result is taken and checked to be FacebookActivity; null
        // means no such screen was started.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(started);
        assertEquals(FacebookActivity.class.getName(), started.intent.getComponent().getClassName());
        return started;
    }

    private static void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        // The package is registered with the shadow package manager, so the SDK's checks for that
        // app find it installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void loginReachesTheGameWithTheUidAndTokenFacebookReturns() throws Exception {
        SdkBase fb = facebook();
        fb.login();

        ShadowActivity.IntentForResult started = facebookActivityStarted();
        // The request is read back from the started intent, so the token is built with the same
        // permissions the SDK asked for.
        LoginClient.Request request = started.intent.getBundleExtra(REQUEST_KEY).getParcelable("request");
        assertTrue(request.getPermissions().contains("public_profile"));
        // The uid "10042" and the token "token-42" are the values the assertions below expect to
        // see on the channel.
        AccessToken token = new AccessToken("token-42", FacebookSdk.getApplicationId(), "10042",
                request.getPermissions(), null, null, AccessTokenSource.WEB_VIEW, null, null, null);
        Bundle result = new Bundle();
        result.putParcelable(RESULT_KEY, LoginClient.Result.createTokenResult(request, token));
        // The result goes back as RESULT_OK for the same intent, just as FacebookActivity would
        // return it.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtras(result));
        waitFor(logins, 1);

        // Exactly one login answer with code 0, and the channel's uid, session and FB_UID property
        // all reflect the token.
        assertEquals(Collections.singletonList(0), logins);
        assertEquals("10042", fb.getLoginUid());
        assertEquals("token-42", fb.getLoginSession());
        assertEquals("10042", SdkMgr.getInst().getPropStr("FB_UID"));
    }

    @Test
    public void linkShareBuildsTheShareDialogContentFromTheShareInfo() throws Exception {
        // With com.facebook.katana installed and INTERNET granted, the link and description must
        // become the share dialog's link and quote params.
        install("com.facebook.katana");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET);
        ShareInfo info = new ShareInfo();
        info.setShareChannel(108);
        info.setType("TYPE_LINK");
        info.setLink("https://game.example/event");
        info.setDesc("join the event");
        SdkMgr.getInst().ntShare(info);

        Bundle params = facebookActivityStarted().intent
                .getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS").getBundle("params");
        assertEquals("https://game.example/event", params.getString("link"));
        assertEquals("join the event", params.getString("quote"));
    }

    @Test
    public void messengerLinkShareComesBackCancelledToTheGame() throws Exception {
        // With only com.facebook.orca installed, this link share is expected to end as one failed
        // share, with "onCancel" stored as the failure message.
        install("com.facebook.orca");
        ShareInfo info = new ShareInfo();
        info.setShareChannel(115);
        info.setType("TYPE_LINK");
        info.setLink("https://game.example/event");
        SdkMgr.getInst().ntShare(info);
        waitFor(shares, 1);

        assertEquals(Collections.singletonList(false), shares);
        assertEquals("onCancel", SdkMgr.getInst().getPropStr("UNISDK_FB_SHARE_FAILURE_MESSAGE"));
    }

    @Test
    public void userInfoWithoutLoginTakesTheLoginErrorPath() throws Exception {
        // With no token, getFacebookUserInfo must first start a login; an error result then gives
        // login code 10, no extend answer and an empty uid.
        SdkMgr.getInst().ntExtendFunc("{\"methodId\":\"getFacebookUserInfo\"}");

        ShadowActivity.IntentForResult started = facebookActivityStarted();
        LoginClient.Request request = started.intent.getBundleExtra(REQUEST_KEY).getParcelable("request");
        Bundle result = new Bundle();
        result.putParcelable(RESULT_KEY, LoginClient.Result.createErrorResult(request, "access_denied", "no account"));
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtras(result));
        waitFor(logins, 1);

        assertEquals(Collections.singletonList(10), logins);
        assertEquals(0, extendCalls.size());
        assertEquals("", facebook().getLoginUid());
    }

    @Test
    public void messengerShareOfABitmapSavesItAndSendsTheFileToMessenger() throws Exception {
        install("com.facebook.orca");
        ShareInfo info = new ShareInfo();
        info.setShareChannel(115);
        info.setType("TYPE_IMAGE");
        // An 8 by 8 bitmap is shared; the SDK is expected to save it to the path that
        // info.getImage returns afterwards.
        info.setShareBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        SdkMgr.getInst().ntShare(info);
        ShadowActivity.IntentForResult sent = null;
        // The loop idles and polls for the send intent, up to 500 rounds of 10 ms, instead of
        // expecting it right after ntShare returns.
        for (int i = 0; i < 500 && sent == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sent = shadowOf(activity).getNextStartedActivityForResult();
            Thread.sleep(10);
        }

        assertNotNull(sent);
        assertEquals("com.facebook.orca", sent.intent.getPackage());
        assertEquals("image/jpeg", sent.intent.getType());
        Uri stream = sent.intent.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream uri must come from the app's fb.fileprovider authority, and its path must end
        // with the saved file's name.
        assertEquals("com.netease.ma100asia.fb.fileprovider", stream.getAuthority());
        File saved = new File(info.getImage());
        assertTrue(saved.length() > 0);
        assertTrue(stream.getPath().endsWith(saved.getName()));
        // RESULT_OK with no data must count as one successful share.
        shadowOf(activity).receiveResult(sent.intent, Activity.RESULT_OK, null);
        assertEquals(Collections.singletonList(true), shares);
    }

    @Test
    public void failedImageDownloadEndsTheShareOnce() throws Exception {
        final AtomicInteger hits = new AtomicInteger();
        // Port 0 lets the system pick a free loopback port; every request is counted and answered
        // 404, and the length -1 sends no body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                hits.incrementAndGet();
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        server.start();
        try {
            ShareInfo info = new ShareInfo();
            info.setShareChannel(115);
            info.setType("TYPE_IMAGE");
            info.setImage("http://127.0.0.1:" + server.getAddress().getPort() + "/shot.png");
            SdkMgr.getInst().ntShare(info);
            waitFor(shares, 1);
            // After the first answer, the test waits another 200 ms and idles again, so a late
            // second share answer would still be caught.
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // The server is stopped in finally, so its port is freed even when the wait fails.
            server.stop(0);
        }

        assertEquals(Collections.singletonList(false), shares);
        // Exactly one failed share and exactly one download attempt are expected.
        assertEquals(1, hits.get());
    }
}
