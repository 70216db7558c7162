package com.netease.ntunisdk.neteaseglobal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.epicgames.ue4.GameActivity;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.netease.mpay.oversea.MpayActivity;
import com.netease.mpay.server.MpayAccountServer;
import com.netease.ntunisdk.base.OnLoginDoneListener;
import com.netease.ntunisdk.base.SdkMgr;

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

import java.lang.reflect.Array;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The game logs in through mpay's login screen with each third-party account type its game config offers. */
@RunWith(RobolectricTestRunner.class)
public class ThirdPartyLoginTest {
    final MpayAccountServer server = new MpayAccountServer();
    final List<Integer> logins = new ArrayList<>();
    GameActivity game;

    @Before
    public void startApp() throws Exception {
        MpayProcess.start();
        installPlayServices();
        server.start();
        server.setRestoreType(1);
    }

    @After
    public void stopServer() {
        server.stop();
        LineLoginApi.signIn(null, null);
    }

    /** the device has Google Play services and the Play Store (system apps signed with Google's key) */
    static void installPlayServices() throws Exception {
        Object certs = ReflectionHelpers.getStaticField(Class.forName("com.google.android.gms.common.zzm"), "zza");
        byte[] googleCert = ReflectionHelpers.callInstanceMethod(Array.get(certs, 0), "zzf");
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
        game = startGame(server, logins, loginTypes);
        SdkMgr.getInst().ntLogin();
        return nextScreen();
    }

    /** the launcher starts the game with its DOMAIN on the stand-in, which enables these login types */
    static GameActivity startGame(MpayAccountServer server, final List<Integer> logins, String... loginTypes) {
        server.setLoginTypes(loginTypes);
        Bundle props = new Bundle();
        props.putString("DOMAIN", server.getUrl());
        GameActivity game = Robolectric.buildActivity(GameActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GameActivity.class).putExtra("unisdk_props", props)).setup().get();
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
        assertEquals(MpayActivity.class.getName(), next.intent.getComponent().getClassName());
        MpayActivity screen = Robolectric.buildActivity(MpayActivity.class, next.intent).setup().get();
        settle();
        return screen;
    }

    /** the next activity started for result by any activity, waiting for background requests */
    static ShadowActivity.IntentForResult nextStarted() throws Exception {
        ShadowActivity.IntentForResult next = null;
        for (long end = System.nanoTime() + 10_000_000_000L; next == null && System.nanoTime() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivityForResult();
            if (next == null) {
                Thread.sleep(10);
            }
        }
        return next;
    }

    /** lets background requests finish and the main looper run; a user's next tap comes later than the last */
    static void settle() throws Exception {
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
        for (long end = System.nanoTime() + 10_000_000_000L; button == null && System.nanoTime() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            button = find(screen, text);
        }
        assertNotNull("no button '" + text + "' on the screen: " + texts(screen), button);
        while (!button.isClickable()) {
            button = (View) button.getParent();
        }
        assertTrue(button.performClick());
    }

    static String texts(View view) {
        String texts = view instanceof TextView ? "'" + ((TextView) view).getText() + "'" + (view.isShown() ? "" : "(hidden)") : "";
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts += texts(((ViewGroup) view).getChildAt(i)) + " ";
            }
        }
        return texts.trim();
    }

    static View find(View view, String text) {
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
        for (long end = System.nanoTime() + 10_000_000_000L; heard.size() < count && System.nanoTime() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    static GoogleSignInAccount googleAccount(String id, String serverAuthCode) throws Exception {
        return GoogleSignInAccount.zab(new JSONObject().put("id", id).put("email", id + "@example.com")
                .put("serverAuthCode", serverAuthCode).put("expirationTime", Long.MAX_VALUE / 1000)
                .put("obfuscatedIdentifier", "obfuscated-" + id)
                .put("grantedScopes", new JSONArray().put("profile").put("email").put("openid")).toString());
    }

    @Test
    public void googleLoginHandsGooglesAuthCodeToTheAccountServer() throws Exception {
        server.setApiType("google", "sign in");
        server.addProviderToken("google", "104518", "4/auth-code-104518");
        MpayActivity loginScreen = openLoginScreen("guest", "google");

        tap(loginScreen, "Google");
        MpayActivity googleLogin = nextScreen();
        ShadowActivity.IntentForResult signIn = nextStarted();
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", signIn.intent.getComponent().getClassName());
        shadowOf(googleLogin).receiveResult(signIn.intent, Activity.RESULT_OK,
                new Intent().putExtra("googleSignInAccount", googleAccount("104518", "4/auth-code-104518")));
        awaitLoginDone();

        assertEquals(Arrays.asList(0), logins);
        assertTrue(server.getRequests().toString(), server.getRequests().contains("POST /api/users/login/v2/google"));
        MpayAccountServer.Account account = server.findAccount(SdkMgr.getInst().getPropStr("UIN"));
        assertEquals("104518", account.bound.get(3));
        assertEquals(account.loginToken, SdkMgr.getInst().getPropStr("SESSION"));
    }

    @Test
    public void lineLoginHandsTheLineSdksAccessTokenToTheAccountServer() throws Exception {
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
        shadowOf(lineLogin).receiveResult(lineScreen.intent, Activity.RESULT_CANCELED, null);  // no LINE user signed in
        settle();
        Dialog asked = ShadowDialog.getLatestDialog();
        assertTrue(asked.isShowing());
        assertNotNull(find(asked.getWindow().getDecorView(), "Create new guest tips"));
        tap(asked.getWindow().getDecorView(), "Cancel");
        settle();

        assertFalse(asked.isShowing());
        assertTrue(lineLogin.isFinishing());
        assertEquals(Arrays.asList(), logins);
        assertFalse(server.getRequests().toString(), server.getRequests().contains("POST /api/users/login/v2/line"));
        assertNotNull(find(loginScreen.getWindow().getDecorView(), "LINE"));
    }
}
