/*
 * Drives the game's login through the MpayActivity screens for each third-party account type,
 * against an MpayAccountServer that the test starts, configures and inspects. Every test follows
 * the same path: register the provider user and token on the server, start GameActivity with the
 * login types the server offers, call ntLogin, tap the type's button, and answer whatever SDK
 * screen or callback that channel starts. Then it checks the listener calls in logins, the
 * server's request log, the account the server bound, and the UIN and SESSION props. The static
 * helpers poll the main looper with 10 ms sleeps because the requests finish in the background,
 * and they give up after ten seconds.
 */
package com.netease.ntunisdk.neteaseglobal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;
import com.bytedance.sdk.open.tiktok.TikTokOpenApiFactory;
import com.dmm.android.sdk.olgid.DmmOlgId;
import com.epicgames.ue4.GameActivity;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginClient;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.huawei.hms.support.hwid.HuaweiIdAuthManager;
import com.kakao.sdk.user.UserApiClient;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.linecorp.trident.android.binding.AuthManager;
import com.netease.ma100asia.wxapi.WXEntryActivity;
import com.netease.mpay.oversea.MpayActivity;
import com.netease.mpay.oversea.thirdapi.DMMLoginActivity;
import com.netease.mpay.oversea.thirdapi.LineGameLoginActivity;
import com.netease.mpay.oversea.thirdapi.TikTokEntryActivity;
import com.netease.mpay.server.MpayAccountServer;
import com.netease.ntunisdk.base.OnLoginDoneListener;
import com.netease.ntunisdk.base.SdkMgr;
import com.nhn.android.naverlogin.OAuthLogin;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.vk.sdk.VKServiceActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.lang.reflect.Array;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The game logs in through mpay's login screen with each third-party account type its game config offers. */
@RunWith(RobolectricTestRunner.class)
public class ThirdPartyLoginTest {
    /**
     * One server per test; startApp starts it and stopServer stops it, and tests read its request
     * log and accounts after the login.
     */
    final MpayAccountServer server = new MpayAccountServer();
    /**
     * Each code the game's login listener receives, in order; a passing login test ends with
     * exactly one entry, 0, and the cancel test ends with none.
     */
    final List<Integer> logins = new ArrayList<>();
    GameActivity game;

    /**
     * Holds the process-wide selector so that stopServer can put it back; without that, later
     * tests in the same JVM would keep the routing set here.
     */
    private ProxySelector systemProxies;

    @Before
    public void startApp() throws Exception {
        systemProxies = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {  // nothing leaves this machine: other hosts go to a closed port
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList("127.0.0.1".equals(uri.getHost()) ? Proxy.NO_PROXY
                        : new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
            }

            // Does nothing on failure, so the error reaches the code that tried to connect and is
            // not retried here.
            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        // Starts MpayProcess, then marks the Play packages as installed, then starts the server,
        // so all of this is in place before any test builds the game.
        MpayProcess.start();
        installPlayServices();
        server.start();
        server.setRestoreType(1);
    }

    @After
    public void stopServer() {
        // Restores the selector first, so the server's shutdown and the sign-in resets below run
        // with the default routing.
        ProxySelector.setDefault(systemProxies);
        server.stop();
        // Tests sign users in through these static signIn calls, so each one is called again with
        // nulls and every test starts from the same arguments, whatever the last test passed.
        LineLoginApi.signIn(null, null);
        AuthorizationManager.signIn(null, null);
        HuaweiIdAuthManager.signIn(null, null);
        OAuthLogin.signIn(null);
        AuthManager.signIn(null, (String) null);
        TikTokOpenApiFactory.signIn(null);
        DmmOlgId.signIn(null, null);
        UserApiClient.signIn(null);
    }

    /** the device has Google Play services and the Play Store (system apps signed with Google's key) */
    static void installPlayServices() throws Exception {
        // Takes the first element of the static zza array on zzm and its zzf bytes, and signs both
        // packages with them below; the names are used as they stand.
        Object certs = ReflectionHelpers.getStaticField(Class.forName("com.google.android.gms.common.zzm"), "zza");
        byte[] googleCert = ReflectionHelpers.callInstanceMethod(Array.get(certs, 0), "zzf");
        // Each package is recorded as an enabled system app with that signature and version code,
        // so the package manager reports both as installed.
        for (String pkg : new String[]{"com.google.android.gms", "com.android.vending"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.versionCode = 240000000;
            info.signatures = new Signature[]{new Signature(googleCert)};
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            info.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
            info.applicationInfo.enabled = true;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
    }

    /** the game starts with its login types on the stand-in, calls ntLogin and gets mpay's login screen */
    MpayActivity openLoginScreen(String... loginTypes) throws Exception {
        // The game must be built before ntLogin, and ntLogin must be called before nextScreen can
        // find the intent it starts.
        game = startGame(server, logins, loginTypes);
        SdkMgr.getInst().ntLogin();
        return nextScreen();
    }

    /** the launcher starts the game with its DOMAIN on the stand-in, which enables these login types */
    static GameActivity startGame(MpayAccountServer server, final List<Integer> logins, String... loginTypes) {
        // The login types are set before the activity is built, so the server offers them from the
        // game's first request.
        server.setLoginTypes(loginTypes);
        Bundle props = new Bundle();
        // The server's URL goes in as DOMAIN inside the unisdk_props extra, which is how the game
        // finds its account server.
        props.putString("DOMAIN", server.getUrl());
        GameActivity game = Robolectric.buildActivity(GameActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GameActivity.class).putExtra("unisdk_props", props)).setup().get();
        // The listener is set after setup() and only records codes; it is set again on each start,
        // so only the latest list receives codes.
        SdkMgr.getInst().setLoginListener(new OnLoginDoneListener() {
            @Override
            public void loginDone(int code) {
                logins.add(code);
            }
        });
        return game;
    }

    /** the next mpay screen started (for result, as mpay starts them), shown once its requests are answered */
    static MpayActivity nextScreen() throws Exception {
        ShadowActivity.IntentForResult next = nextStarted();
        assertNotNull("no screen was opened", next);
        // Fails fast if the next activity is some other SDK's screen and not the account SDK's own
        // screen.
        assertEquals(MpayActivity.class.getName(), next.intent.getComponent().getClassName());
        // The screen is built from the very intent the SDK sent, then settled so its first
        // requests are answered before the test taps.
        MpayActivity screen = Robolectric.buildActivity(MpayActivity.class, next.intent).setup().get();
        settle();
        return screen;
    }

    /** the next activity started for result by any activity, waiting for background requests */
    static ShadowActivity.IntentForResult nextStarted() throws Exception {
        ShadowActivity.IntentForResult next = null;
        // Polls for up to 10,000,000,000 ns, which is 10 s, idling the looper and sleeping 10 ms
        // between tries; it returns null on timeout, and callers assert on that.
        for (long end = System.nanoTime() + 10_000_000_000L; next == null && System.nanoTime() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            // Takes the intent off the application's queue, so each call returns the next activity
            // started after those already taken.
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivityForResult();
            if (next == null) {
                Thread.sleep(10);
            }
        }
        return next;
    }

    /** lets background requests finish and the main looper run; a user's next tap comes later than the last */
    static void settle() throws Exception {
        // Twenty rounds of idling plus a 10 ms sleep, about 200 ms of real time, let background
        // requests post back; then one second of looper time runs delayed tasks such as debounced
        // clicks.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** taps the button that shows this text */
    static void tap(Activity screen, String text) throws Exception {
        tap(screen.getWindow().getDecorView(), text);
    }

    static void tap(View screen, String text) throws Exception {
        View button = find(screen, text);
        // Retries for up to 10 s with 10 ms waits, because the button may only appear once a
        // request has answered.
        for (long end = System.nanoTime() + 10_000_000_000L; button == null && System.nanoTime() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            button = find(screen, text);
        }
        // On failure, the message lists every text on the screen, with hidden ones marked, so a
        // renamed button is easy to spot.
        assertNotNull("no button '" + text + "' on the screen: " + texts(screen), button);
        // The text is often a TextView inside a clickable row, so the click goes to its nearest
        // clickable ancestor.
        while (!button.isClickable()) {
            button = (View) button.getParent();
        }
        assertTrue(button.performClick());
    }

    static String texts(View view) {
        // Walks the tree depth-first, joining each TextView's quoted text, with a (hidden) suffix
        // for views not shown, and spaces between children; trim drops the trailing space.
        String texts = view instanceof TextView ? "'" + ((TextView) view).getText() + "'" + (view.isShown() ? "" : "(hidden)") : "";
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts += texts(((ViewGroup) view).getChildAt(i)) + " ";
            }
        }
        return texts.trim();
    }

    static View find(View view, String text) {
        // contentEquals compares styled CharSequences by their characters; only shown views match,
        // so a hidden copy of the same text is skipped; the first match in depth-first order wins.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** waits (bounded) until the game's login listener heard of the login */
    void awaitLoginDone() throws Exception {
        await(logins, 1);
    }

    /** waits (bounded) until the list has that many entries */
    static void await(List<?> heard, int count) throws Exception {
        // Returns silently after 10 s even when the count was not reached; the caller's next
        // assertion on the list then reports the failure.
        for (long end = System.nanoTime() + 10_000_000_000L; heard.size() < count && System.nanoTime() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    static GoogleSignInAccount googleAccount(String id, String serverAuthCode) throws Exception {
        // The JSON gives id, email built from the id, server auth code, scopes and an expiration
        // of Long.MAX_VALUE / 1000, so the value can be multiplied by 1000 without overflowing
        // long; GoogleSignInAccount.zab turns it into an account.
        return GoogleSignInAccount.zab(new JSONObject().put("id", id).put("email", id + "@example.com")
                .put("serverAuthCode", serverAuthCode).put("expirationTime", Long.MAX_VALUE / 1000)
                .put("obfuscatedIdentifier", "obfuscated-" + id)
                .put("grantedScopes", new JSONArray().put("profile").put("email").put("openid")).toString());
    }

    @Test
    public void googleLoginHandsGooglesAuthCodeToTheAccountServer() throws Exception {
        // The server is told which API type to report for google, and learns the user id and auth
        // code that the sign-in result below will carry.
        server.setApiType("google", "sign in");
        server.addProviderToken("google", "104518", "4/auth-code-104518");
        MpayActivity loginScreen = openLoginScreen("guest", "google");

        tap(loginScreen, "Google");
        MpayActivity googleLogin = nextScreen();
        // The Google channel page starts the sign-in hub for result; the test answers it directly
        // with RESULT_OK and a signed-in account.
        ShadowActivity.IntentForResult signIn = nextStarted();
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", signIn.intent.getComponent().getClassName());
        shadowOf(googleLogin).receiveResult(signIn.intent, Activity.RESULT_OK,
                new Intent().putExtra("googleSignInAccount", googleAccount("104518", "4/auth-code-104518")));
        awaitLoginDone();

        assertEquals(Arrays.asList(0), logins);
        assertTrue(server.getRequests().toString(), server.getRequests().contains("POST /api/users/login/v2/google"));
        MpayAccountServer.Account account = server.findAccount(SdkMgr.getInst().getPropStr("UIN"));
        // Each test reads a different index of bound for its login type, here 3, which must hold
        // the provider user id the server was given.
        assertEquals("104518", account.bound.get(3));
        assertEquals(account.loginToken, SdkMgr.getInst().getPropStr("SESSION"));
    }

    @Test
    public void lineLoginHandsTheLineSdksAccessTokenToTheAccountServer() throws Exception {
        // The same id and token are given to the SDK and to the server, so the login succeeds only
        // if the page passes the SDK's token through unchanged.
        LineLoginApi.signIn("U4af4980629", "line-token-4980629");
        server.addProviderToken("line", "U4af4980629", "line-token-4980629");
        MpayActivity loginScreen = openLoginScreen("guest", "line");

        tap(loginScreen, "LINE");
        MpayActivity lineLogin = nextScreen();
        ShadowActivity.IntentForResult lineScreen = nextStarted();
        assertEquals("com.linecorp.linesdk.auth.LOGIN", lineScreen.intent.getAction());
        shadowOf(lineLogin).receiveResult(lineScreen.intent, Activity.RESULT_OK, new Intent());
        awaitLoginDone();

        assertEquals(Arrays.asList(0), logins);
        MpayAccountServer.Account account = server.findAccount(SdkMgr.getInst().getPropStr("UIN"));
        assertEquals("U4af4980629", account.bound.get(9));
        assertEquals(account.loginToken, SdkMgr.getInst().getPropStr("SESSION"));
    }

    @Test
    public void userWhoCancelsLinesLoginIsAskedAndStaysOnTheLoginScreen() throws Exception {
        MpayActivity loginScreen = openLoginScreen("guest", "line");

        tap(loginScreen, "LINE");
        MpayActivity lineLogin = nextScreen();
        ShadowActivity.IntentForResult lineScreen = nextStarted();
        // RESULT_CANCELED with no data, as a LINE screen returns when the user backs out.
        shadowOf(lineLogin).receiveResult(lineScreen.intent, Activity.RESULT_CANCELED, null);  // no LINE user signed in
        settle();
        Dialog asked = ShadowDialog.getLatestDialog();
        assertTrue(asked.isShowing());
        // The page asks before going on; the dialog is found by its tips text, and Cancel is
        // tapped inside the dialog's own window.
        assertNotNull(find(asked.getWindow().getDecorView(), "Create new guest tips"));
        tap(asked.getWindow().getDecorView(), "Cancel");
        settle();

        assertFalse(asked.isShowing());
        // After Cancel the LINE page finishes, no login code reaches the game, no LINE login
        // request is sent, and the original login screen still offers LINE.
        assertTrue(lineLogin.isFinishing());
        assertEquals(Arrays.asList(), logins);
        assertFalse(server.getRequests().toString(), server.getRequests().contains("POST /api/users/login/v2/line"));
        assertNotNull(find(loginScreen.getWindow().getDecorView(), "LINE"));
    }

    @Test
    public void facebookLoginHandsFacebooksAccessTokenToTheAccountServer() throws Exception {
        server.addProviderToken("facebook", "10042", "fb-token-10042");
        MpayActivity loginScreen = openLoginScreen("guest", "facebook");

        tap(loginScreen, "Facebook");
        MpayActivity facebookLogin = nextScreen();
        ShadowActivity.IntentForResult facebook = nextStarted();
        assertEquals(FacebookActivity.class.getName(), facebook.intent.getComponent().getClassName());
        // The LoginClient.Request is read back from the intent so that the token and result below
        // match what the page asked for.
        LoginClient.Request request = facebook.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        // The token grants exactly the request's permissions, so the login sees no declined
        // permission; the user id and token match those given to the server.
        AccessToken token = new AccessToken("fb-token-10042", FacebookSdk.getApplicationId(), "10042",
                request.getPermissions(), null, null, AccessTokenSource.WEB_VIEW, null, null, null);
        Bundle result = new Bundle();
        // The result is wrapped in a Bundle under the key the Facebook activity uses for its
        // result and sent back with RESULT_OK.
        result.putParcelable("com.facebook.LoginFragment:Result", LoginClient.Result.createTokenResult(request, token));
        shadowOf(facebookLogin).receiveResult(facebook.intent, Activity.RESULT_OK, new Intent().putExtras(result));
        awaitLoginDone();

        assertEquals(Arrays.asList(0), logins);
        assertTrue(server.getRequests().toString(), server.getRequests().contains("POST /api/users/login/v2/facebook"));
        MpayAccountServer.Account account = server.findAccount(SdkMgr.getInst().getPropStr("UIN"));
        assertEquals("10042", account.bound.get(4));
        assertEquals(account.loginToken, SdkMgr.getInst().getPropStr("SESSION"));
    }

    @Test
    public void vkLoginHandsTheTokenOfVksAuthPageToTheAccountServer() throws Exception {
        // The VK package is entered in the package manager before the page opens, since the VK SDK
        // can check for it.
        install("com.vkontakte.android");
        server.addProviderToken("vk", "53083705", "vk-token-53083705");
        MpayActivity loginScreen = openLoginScreen("guest", "vk");

        tap(loginScreen, "VK");
        MpayActivity vkLogin = nextScreen();
        ShadowActivity.IntentForResult vk = nextStarted();
        // The VK service activity is built from the started intent and shows its auth page in a
        // dialog; its WebView is the first one found in that dialog.
        Activity vkService = Robolectric.buildActivity(VKServiceActivity.class, vk.intent).setup().get();
        WebView authPage = (WebView) findWebView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // Loading the redirect URL hands the token, expiry 0 and user id to the page's client, as
        // VK's page does after consent; one idle lets the activity finish with its result.
        shadowOf(authPage).getWebViewClient().shouldOverrideUrlLoading(authPage,  // VK's page redirects with the token
                "https://oauth.vk.com/blank.html#access_token=vk-token-53083705&expires_in=0&user_id=53083705");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(vkService.isFinishing());
        // The VK activity's own result code and intent are forwarded to the channel page that
        // started it.
        shadowOf(vkLogin).receiveResult(vk.intent, shadowOf(vkService).getResultCode(), shadowOf(vkService).getResultIntent());
        awaitLoginDone();

        assertEquals(Arrays.asList(0), logins);
        assertTrue(server.getRequests().toString(), server.getRequests().contains("POST /api/users/login/v2/vk"));
        MpayAccountServer.Account account = server.findAccount(SdkMgr.getInst().getPropStr("UIN"));
        assertEquals("53083705", account.bound.get(17));
        assertEquals(account.loginToken, SdkMgr.getInst().getPropStr("SESSION"));
    }

    static View findWebView(View view) {
        // Depth-first search returning the first WebView, or null when the tree has none.
        if (view instanceof WebView) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void install(String pkg) {
        // A bare PackageInfo with only a name, enough for the package manager to list the app as
        // installed.
        PackageInfo app = new PackageInfo();
        app.packageName = pkg;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
    }

    @Test
    public void wechatLoginHandsTheCodeWechatSendsBackToTheAccountServer() throws Exception {
        PackageInfo wechatApp = new PackageInfo();  // WeChat, signed with Tencent's key
        wechatApp.packageName = "com.tencent.mm";
        // The WeChat package is signed with the signature string that the WeChat SDK's
        // WXApiImplComm holds, so the SDK's signature check on com.tencent.mm matches.
        wechatApp.signatures = new Signature[]{new Signature((String) ReflectionHelpers.getStaticField(Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm"), "WX_APP_SIGNATURE"))};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechatApp);
        server.addProviderToken("wechat", "o6_bmjrPTlm6_2sgVt7hMZOPfL2M", "wx-code-021Qb9");
        MpayActivity loginScreen = openLoginScreen("guest", "wechat");

        tap(loginScreen, "WeChat");
        nextScreen();
        // The WeChat request is a plain startActivity, not a for-result call, so it is read with
        // getNextStartedActivity.
        Intent toWechat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.tencent.mm", toWechat.getComponent().getPackageName());
        SendAuth.Resp answer = new SendAuth.Resp();  // the user agrees in WeChat, which sends the code back
        answer.errCode = 0;
        answer.code = "wx-code-021Qb9";
        // The response copies the state of the request the game sent, so the game can match the
        // answer to its request.
        answer.state = new SendAuth.Req(toWechat.getExtras()).state;
        final List<Intent> fromWechat = new ArrayList<>();
        // A context that reports itself as com.tencent.mm and records the intents it would start,
        // so MMessageActV2.send builds the same callback that WeChat would send.
        ContextWrapper wechat = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public String getPackageName() {
                return "com.tencent.mm";
            }

            @Override
            public void startActivity(Intent intent) {
                // The token extra is added to each recorded intent before it is stored; the entry
                // activity below receives the intent with it.
                fromWechat.add(intent.putExtra("wx_token_key", "com.tencent.mm.openapi.token"));
            }
        };
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = RuntimeEnvironment.getApplication().getPackageName();
        args.content = "weixin://sendresp?appid=wx0ma100asia00000";
        args.launchMode = 0;
        args.bundle = new Bundle();
        answer.toBundle(args.bundle);
        // Sends the response bundle to this app's package; the first recorded intent must target
        // WXEntryActivity, which is then built to deliver the code.
        MMessageActV2.send(wechat, args);
        assertEquals(WXEntryActivity.class.getName(), fromWechat.get(0).getComponent().getClassName());
        Robolectric.buildActivity(WXEntryActivity.class, fromWechat.get(0)).setup();
        awaitLoginDone();

        assertEquals(Arrays.asList(0), logins);
        assertTrue(server.getRequests().toString(), server.getRequests().contains("POST /api/users/login/v2/wechat"));
        MpayAccountServer.Account account = server.findAccount(SdkMgr.getInst().getPropStr("UIN"));
        assertEquals("o6_bmjrPTlm6_2sgVt7hMZOPfL2M", account.bound.get(14));
        assertEquals(account.loginToken, SdkMgr.getInst().getPropStr("SESSION"));
    }

    /** the user taps the account type's button; its SDK (a stand-in the test signed in) answers on the channel's page */
    MpayActivity tapChannel(String loginType, String button) throws Exception {
        // Always offers guest together with the type, taps the button text given, and returns the
        // channel page opened by that tap.
        tap(openLoginScreen("guest", loginType), button);
        return nextScreen();
    }

    /** the game heard of the login with the NetEase account the server answered for that third-party login */
    MpayAccountServer.Account loggedInWith(String loginType) throws Exception {
        awaitLoginDone();
        assertEquals(Arrays.asList(0), logins);
        // Checks both the request path for the type and that the game's SESSION equals the login
        // token of the account found by UIN, then returns that account for the caller's bound
        // check.
        assertTrue(server.getRequests().toString(), server.getRequests().contains("POST /api/users/login/v2/" + loginType));
        MpayAccountServer.Account account = server.findAccount(SdkMgr.getInst().getPropStr("UIN"));
        assertEquals(account.loginToken, SdkMgr.getInst().getPropStr("SESSION"));
        return account;
    }

    /** the SDK screen the channel's page started for result answers it */
    void sdkScreenAnswers(MpayActivity channelLogin) throws Exception {
        ShadowActivity.IntentForResult sdkScreen = nextStarted();
        // Answers with RESULT_OK and an empty intent; the signed-in SDK user set earlier in the
        // test is what the page reads.
        shadowOf(channelLogin).receiveResult(sdkScreen.intent, Activity.RESULT_OK, new Intent());
    }

    @Test
    public void amazonLoginHandsTheCustomersTokenToTheAccountServer() throws Exception {
        AuthorizationManager.signIn("amzn1.account.AF7Q", "Atza|amazon-token-AF7Q");
        server.addProviderToken("amazon", "amzn1.account.AF7Q", "Atza|amazon-token-AF7Q");

        // Amazon's page gets the signed-in user without starting another screen, so nothing is
        // answered before the check.
        tapChannel("amazon", "Amazon");

        assertEquals("amzn1.account.AF7Q", loggedInWith("amazon").bound.get(8));
    }

    @Test
    public void huaweiLoginHandsTheIdTokenToTheAccountServer() throws Exception {
        HuaweiIdAuthManager.signIn("union-0086", "huawei-id-token-0086");
        server.addProviderToken("huawei", "union-0086", "huawei-id-token-0086");

        // Huawei's page starts an SDK screen for result, which must be answered before the login
        // can finish.
        sdkScreenAnswers(tapChannel("huawei", "HUAWEI"));

        assertEquals("union-0086", loggedInWith("huawei").bound.get(18));
    }

    @Test
    public void naverLoginHandsTheAccessTokenToTheAccountServer() throws Exception {
        OAuthLogin.signIn("naver-token-5521");
        server.addProviderToken("naver", "naver-5521", "naver-token-5521");

        tapChannel("naver", "NAVER");

        assertEquals("naver-5521", loggedInWith("naver").bound.get(20));
    }

    @Test
    public void lineGameLoginHandsTheTridentTokenToTheAccountServer() throws Exception {
        AuthManager.signIn("trident-key-77", "trident-token-77", "PROFILE");
        server.addProviderToken("line_v1", "trident-key-77", "trident-token-77");

        // The channel page starts LineGameLoginActivity for result; the test builds it, settles it
        // so it can set its result, then forwards that result.
        MpayActivity channelLogin = tapChannel("line_v1", "LINE");
        ShadowActivity.IntentForResult lineGame = nextStarted();
        assertEquals(LineGameLoginActivity.class.getName(), lineGame.intent.getComponent().getClassName());
        Activity lineGameLogin = Robolectric.buildActivity(LineGameLoginActivity.class, lineGame.intent).setup().get();
        settle();
        shadowOf(channelLogin).receiveResult(lineGame.intent, shadowOf(lineGameLogin).getResultCode(), shadowOf(lineGameLogin).getResultIntent());

        assertEquals("trident-key-77", loggedInWith("line_v1").bound.get(10));
    }

    @Test
    public void tiktokLoginHandsTheAuthCodeToTheAccountServer() throws Exception {
        // Installs the TikTok package, then signs in an auth code; TikTok answers by starting the
        // app's entry activity, not by returning a result.
        install("com.zhiliaoapp.musically");
        TikTokOpenApiFactory.signIn("tiktok-code-3301");
        server.addProviderToken("tiktok", "tiktok-3301", "tiktok-code-3301");

        tapChannel("tiktok", "TikTok");
        Intent fromTiktok = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();  // TikTok calls the app's entry back
        assertEquals(TikTokEntryActivity.class.getName(), fromTiktok.getComponent().getClassName());
        // Building the entry activity delivers the auth code, which completes the login that
        // loggedInWith then awaits.
        Robolectric.buildActivity(TikTokEntryActivity.class, fromTiktok).setup();

        assertEquals("tiktok-3301", loggedInWith("tiktok").bound.get(23));
    }

    @Test
    public void dmmLoginHandsTheOlgIdsAccessTokenToTheAccountServer() throws Exception {
        DmmOlgId.signIn("olg-4410", "dmm-token-4410");
        server.addProviderToken("dmm", "olg-4410", "dmm-token-4410");
        MpayActivity channelLogin = tapChannel("dmm", "DMM");
        ShadowActivity.IntentForResult dmm = nextStarted();
        // DMMLoginActivity sets its result while being set up, so the result can be forwarded
        // without settling first.
        Activity dmmLogin = Robolectric.buildActivity(DMMLoginActivity.class, dmm.intent).setup().get();
        shadowOf(channelLogin).receiveResult(dmm.intent, shadowOf(dmmLogin).getResultCode(), shadowOf(dmmLogin).getResultIntent());

        assertEquals("olg-4410", loggedInWith("dmm").bound.get(6));
    }

    @Test
    public void kakaoLoginHandsTheKakaoAccessTokenToTheAccountServer() throws Exception {
        // Kakao's page reads the signed-in token directly, like Amazon and Naver, so tapping the
        // button is enough.
        UserApiClient.signIn("kakao-token-8812");
        server.addProviderToken("kakao", "kakao-8812", "kakao-token-8812");
        tapChannel("kakao", "Kakao");

        assertEquals("kakao-8812", loggedInWith("kakao").bound.get(19));
    }
}
