/*
 * Drives mpay's login screen end to end under Robolectric and checks what the game's SDK ends up
 * with. Before each test, startGame starts a local account server, launches the game activity
 * pointed at the server's URL, and records every code the SDK's login listener reports. Each test
 * then calls the SDK's login and builds the mpay activity that the call started. It fills fields
 * and taps buttons by resource id or channel title, and checks the listener codes, the SDK's UIN
 * and SESSION properties, and the requests the server logged. Taps and waits advance the main
 * looper in small steps and also sleep in real time, so that server answers can arrive and be
 * handled.
 */
package com.netease.ntunisdk.neteaseglobal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.epicgames.ue4.GameActivity;
import com.netease.mpay.oversea.MpayActivity;
import com.netease.mpay.oversea.R;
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
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** The game logs in through mpay's login screen with an e-mail account or a NetEase passport (account-server stand-in). */
@RunWith(RobolectricTestRunner.class)
public class NeteaseGlobalEmailLoginTest {
    /**
     * JUnit makes a new instance for each test, so each test gets a fresh server that startGame
     * starts and stopServer stops. Accounts, mailed codes and request logs are never shared
     * between tests.
     */
    private final MpayAccountServer server = new MpayAccountServer();
    /**
     * Codes from the login listener in the order they arrive. Tests compare its toString, so "[0]"
     * means exactly one login reported with code 0, and "[]" means none was reported.
     */
    private final List<Integer> logins = new ArrayList<>();
    private GameActivity game;
    private View screen;

    @Before
    public void startGame() throws Exception {
        MpayProcess.start();
        // The tests reach the e-mail and passport channels by their titles, so those login types
        // must be among the ones the server offers.
        server.setLoginTypes("guest", "nt_email", "nt_passport");
        server.setRestoreType(2); // a device with no account gets the login screen
        server.start();
        Bundle props = new Bundle();
        // Passed to the game in the unisdk_props extra, so mpay's requests go to this local server
        // instead of a remote one.
        props.putString("DOMAIN", server.getUrl());
        game = Robolectric.buildActivity(GameActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GameActivity.class).putExtra("unisdk_props", props)).setup().get();
        // Set after the game activity is set up, so the listener catches every later login result.
        SdkMgr.getInst().setLoginListener(new OnLoginDoneListener() {
            @Override
            public void loginDone(int code) {
                logins.add(code);
            }
        });
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void anEmailRegisteredWithTheMailedCodeLogsTheGameIn() throws Exception {
        registerOnTheEmailPage("ann@example.com", "secret123");

        // The server keeps the code it would have mailed to this address. Null means registration
        // never reached the server.
        String code = server.mailedCode("ann@example.com");
        assertNotNull("the stand-in mailed no code", code);
        type(R.id.netease_mpay_oversea__hydra_email_code, code);
        click(view(R.id.netease_mpay_oversea__positive_button));
        // Polls until the listener fires or ten seconds pass. The login makes a round trip to the
        // server, so the settle inside click may end before the answer is handled.
        waitFor(() -> !logins.isEmpty());

        assertEquals("[0]", logins.toString());
        // UIN holds the uid of the logged-in account, and the test uses it to find that account on
        // the server. The following check requires SESSION to be one of that account's two tokens.
        String uid = SdkMgr.getInst().getPropStr("UIN");
        MpayAccountServer.Account account = server.findAccount(uid);
        assertEquals("ann@example.com", account.account);
        // the session the server handed out for this login
        assertTrue(Arrays.asList(account.token, account.loginToken).contains(SdkMgr.getInst().getPropStr("SESSION")));
        assertTrue(server.getRequests().toString(), server.getRequests().contains("POST /api/users/login/v2/email/login"));
    }

    @Test
    public void aWrongCodeEndsInItsErrorAndLogsNobodyIn() throws Exception {
        registerOnTheEmailPage("ann@example.com", "secret123");

        // Worked example: a mailed code of 123456 gives 123457, and 999999 wraps to 0 through the
        // modulo. Either way the typed code differs from the mailed one.
        String wrong = String.valueOf((Integer.parseInt(server.mailedCode("ann@example.com")) + 1) % 1000000);
        type(R.id.netease_mpay_oversea__hydra_email_code, wrong);
        click(view(R.id.netease_mpay_oversea__positive_button));
        // The rejection shows only as the latest toast's text, so the wait is on that message and
        // not on the listener.
        waitFor(() -> "verification code is wrong".equals(ShadowToast.getTextOfLatestToast()));

        assertEquals("[]", logins.toString());
        // A rejected code must never reach the e-mail login endpoint, and the code field must
        // still be in the screen's view tree.
        assertFalse(server.getRequests().contains("POST /api/users/login/v2/email/login"));
        assertNotNull("still on the code screen", view(R.id.netease_mpay_oversea__hydra_email_code));
    }

    @Test
    public void aNetEasePassportFromMoreLogsTheGameIn() throws Exception {
        server.addPassport("bob@163.com", "pass1234");
        openLoginScreen();
        // The passport channel sits on the "More" page, so it takes two taps to reach.
        click(channel("More"));
        click(channel("NetEase Passport"));
        type(R.id.netease_mpay_oversea__passport_email_text, "bob@163.com");
        type(R.id.netease_mpay_oversea__passport_password_text, "pass1234");
        click(view(R.id.netease_mpay_oversea__positive_button));
        waitFor(() -> !logins.isEmpty());

        assertEquals("[0]", logins.toString());
        assertEquals("bob@163.com", server.findAccount(SdkMgr.getInst().getPropStr("UIN")).account);
    }

    // ---- harness: the game's login call, mpay's screen, taps and waits

    /** the login screen's e-mail page: register with an address and a password; the stand-in mails a code */
    private void registerOnTheEmailPage(String address, String password) throws Exception {
        openLoginScreen();
        click(channel("E-mail"));
        click(view(R.id.netease_mpay_oversea__hydra_email_register));
        type(R.id.netease_mpay_oversea__hydra_email_text, address);
        type(R.id.netease_mpay_oversea__hydra_email_password_text, password);
        click(view(R.id.netease_mpay_oversea__positive_button));
    }

    private void openLoginScreen() throws Exception {
        // The login call starts the mpay activity with an intent on the game. Robolectric records
        // that intent rather than launching it, so the test takes it and builds the activity
        // itself.
        SdkMgr.getInst().ntLogin();
        settle();
        Intent next = shadowOf(game).getNextStartedActivity();
        assertNotNull("login opened no screen", next);
        // The started intent must name MpayActivity; otherwise building it below would set up the
        // wrong screen.
        assertEquals(MpayActivity.class.getName(), next.getComponent().getClassName());
        Activity mpay = Robolectric.buildActivity(MpayActivity.class, next).setup().get();
        // view, type and channel all search this decor view, so openLoginScreen must run before
        // any of them.
        screen = mpay.getWindow().getDecorView();
        settle();
    }

    private View view(int id) {
        return screen.findViewById(id);
    }

    private void type(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    /** the channel button (its text's parent) with this title */
    private View channel(String title) {
        TextView text = withText(screen, title);
        assertNotNull("no channel " + title, text);
        // The title is a text view inside the clickable button, so the tap is sent to its parent.
        return (View) text.getParent();
    }

    private static TextView withText(View v, String text) {
        // Searches depth first, children in order, and returns the first match. contentEquals
        // compares the CharSequence text directly, so styled text still matches.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = withText(((ViewGroup) v).getChildAt(i), text);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** a tap, a while after the last one (mpay drops taps closer than half a second), then the screen settles */
    private static void click(View v) throws InterruptedException {
        assertNotNull(v);
        // Moves the main looper's clock on by a full second before each tap, so no tap falls too
        // soon after the previous one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        v.performClick();
        settle();
    }

    /** runs the screen's frames and the answers of the background requests for a while */
    private static void settle() throws InterruptedException {
        // Thirty rounds of a 20 ms looper step plus a 10 ms real sleep: about 600 ms of simulated
        // time and 300 ms of wall-clock time per settle.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        // The deadline is ten seconds of wall-clock time from nanoTime. The condition is checked
        // before each round, so one that already holds returns without advancing the looper.
        for (long end = System.nanoTime() + 10_000_000_000L; !done.call(); ) {
            assertTrue("timed out", System.nanoTime() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }
}
