package com.netease.ntunisdk.neteaseglobal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.epicgames.ue4.GameActivity;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.netease.mpay.oversea.MpayActivity;
import com.netease.mpay.server.MpayAccountServer;
import com.netease.ntunisdk.base.OnLoginDoneListener;
import com.netease.ntunisdk.base.SdkMgr;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * How mpay shows a failed request (net.ApiClient -> ErrorInfo -> BaseRequestTask -> Alerter) and what the game hears:
 * a lost connection offers a retry, an error answer shows its text the way its alert type says.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiErrorTest {
    private final MpayAccountServer server = new MpayAccountServer();
    private final List<Integer> logins = new ArrayList<>();

    @Before
    public void startApp() throws Exception {
        MpayProcess.start();
        server.start();
        server.setRestoreType(1);
    }

    @After
    public void stopServer() {
        server.stop();
        LineLoginApi.signIn(null, null);
    }

    /**
     * no server answers at the game's DOMAIN: mpay offers a retry; the player cancels, reads why the login stopped and
     * the game hears the login failed
     */
    @Test
    public void aLostConnectionOffersARetryAndCancelTellsTheGame() throws Exception {
        startGame(deadUrl());

        SdkMgr.getInst().ntLogin();
        ThirdPartyLoginTest.nextScreen();
        Dialog retry = latestDialog();
        assertEquals("'Login network err others' 'Cancel' 'Retry'", ThirdPartyLoginTest.texts(retry.getWindow().getDecorView()));
        ThirdPartyLoginTest.tap(retry.getWindow().getDecorView(), "Cancel");
        ThirdPartyLoginTest.settle();
        assertTrue(logins.isEmpty());
        Dialog why = latestDialog();
        assertFalse(retry.isShowing());
        assertNotNull(ThirdPartyLoginTest.find(why.getWindow().getDecorView(), "Login network err others"));
        ThirdPartyLoginTest.tap(why.getWindow().getDecorView(), "OK");
        ThirdPartyLoginTest.await(logins, 1);

        assertEquals(Arrays.asList(10), logins); // UniSDK's login failed
        assertEquals(1001, SdkMgr.getInst().getPropInt("NETEASE_GLOBAL_LOGIN_CODE", 0)); // mpay's ERR_NETWORK
        assertEquals("Login network err others", SdkMgr.getInst().getPropStr("NETEASE_GLOBAL_LOGIN_MSG"));
        assertFalse(why.isShowing());
    }

    /**
     * the game starts again where no server answers and logs the player out: mpay can't load its config and says why,
     * and the device forgets the login all the same, so the next start does not log in with the old token
     */
    @Test
    public void aLogoutWithoutAConnectionStillForgetsTheLogin() throws Exception {
        startGame(server.getUrl(), "guest");
        SdkMgr.getInst().ntLogin();
        ThirdPartyLoginTest.tap(ThirdPartyLoginTest.nextScreen(), "Guest");
        ThirdPartyLoginTest.nextScreen();
        ThirdPartyLoginTest.await(logins, 1);

        restartGame(deadUrl());
        SdkMgr.getInst().ntLogout();
        Dialog retry = latestDialog();
        ThirdPartyLoginTest.tap(retry.getWindow().getDecorView(), "Cancel");
        ThirdPartyLoginTest.settle();
        ThirdPartyLoginTest.tap(latestDialog().getWindow().getDecorView(), "OK");
        ThirdPartyLoginTest.settle();

        restartGame(server.getUrl());
        SdkMgr.getInst().ntLogin();
        ThirdPartyLoginTest.settle();
        Robolectric.buildActivity(MpayActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        ThirdPartyLoginTest.await(logins, 3);
        assertFalse(server.getRequests().toString(), server.getRequests().contains("POST /api/users/login/v2/sdk_token"));
    }

    /** the server refuses a LINE token it does not know, with alert type dialog: the player reads why in a dialog */
    @Test
    public void anErrorAnswerOfAlertTypeDialogShowsItsTextInADialog() throws Exception {
        MpayActivity loginScreen = lineLoginTheServerRefuses();
        Dialog shown = latestDialog();
        assertEquals("'line token invalid' ''(hidden) 'OK'", ThirdPartyLoginTest.texts(shown.getWindow().getDecorView()));
        assertFalse("line token invalid".equals(ShadowToast.getTextOfLatestToast()));
        ThirdPartyLoginTest.tap(shown.getWindow().getDecorView(), "OK");
        ThirdPartyLoginTest.settle();

        assertFalse(shown.isShowing());
        assertEquals(Arrays.asList(), logins); // the player stays on the login screen, the game waits
        assertNotNull(ThirdPartyLoginTest.find(loginScreen.getWindow().getDecorView(), "LINE"));
    }

    /** the same refusal with alert type toast: the player reads it in a toast, and no dialog waits for a tap */
    @Test
    public void anErrorAnswerOfAlertTypeToastShowsItsTextInAToast() throws Exception {
        server.setAlertType(MpayAccountServer.CODE_TOKEN_INVALID, 1);
        MpayActivity loginScreen = lineLoginTheServerRefuses();
        assertEquals("line token invalid", ShadowToast.getTextOfLatestToast());
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown == null || !shown.isShowing());
        assertEquals(Arrays.asList(), logins);
        assertNotNull(ThirdPartyLoginTest.find(loginScreen.getWindow().getDecorView(), "LINE"));
    }

    /** the player logs in with a LINE account whose token the server does not know; answers the login screen */
    private MpayActivity lineLoginTheServerRefuses() throws Exception {
        LineLoginApi.signIn("U0000000001", "line-token-unknown");
        startGame(server.getUrl(), "guest", "line");
        SdkMgr.getInst().ntLogin();
        MpayActivity loginScreen = ThirdPartyLoginTest.nextScreen();
        ThirdPartyLoginTest.tap(loginScreen, "LINE");
        MpayActivity lineLogin = ThirdPartyLoginTest.nextScreen();
        ShadowActivity.IntentForResult lineScreen = ThirdPartyLoginTest.nextStarted();
        shadowOf(lineLogin).receiveResult(lineScreen.intent, Activity.RESULT_OK, new Intent());
        ThirdPartyLoginTest.settle();
        assertTrue(server.getRequests().toString(), server.getRequests().contains("POST /api/users/login/v2/line"));
        return loginScreen;
    }

    private Dialog latestDialog() throws Exception {
        for (long end = System.nanoTime() + 10_000_000_000L; System.nanoTime() < end; ) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                return dialog;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        throw new AssertionError("no dialog showed");
    }

    /** an address on this machine where no server answers */
    private static String deadUrl() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    private void startGame(String domain, String... loginTypes) {
        server.setLoginTypes(loginTypes);
        Bundle props = new Bundle();
        props.putString("DOMAIN", domain);
        launch(props);
    }

    /** the game closes and starts again; this time it asks for the automatic login (LOGIN_TYPE 1) */
    private void restartGame(String domain) throws Exception {
        MpayProcess.start();
        Bundle props = new Bundle();
        props.putString("DOMAIN", domain);
        props.putString("LOGIN_TYPE", "1");
        launch(props);
    }

    private void launch(Bundle props) {
        Robolectric.buildActivity(GameActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GameActivity.class).putExtra("unisdk_props", props)).setup();
        SdkMgr.getInst().setLoginListener(new OnLoginDoneListener() {
            @Override
            public void loginDone(int code) {
                logins.add(code);
            }
        });
    }
}
