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
import android.widget.EditText;
import android.widget.TextView;

import com.epicgames.ue4.GameActivity;
import com.netease.mpay.oversea.MpayActivity;
import com.netease.mpay.oversea.R;
import com.netease.mpay.server.MpayAccountServer;
import com.netease.ntunisdk.base.GamerInterface;
import com.netease.ntunisdk.base.OnLoginDoneListener;
import com.netease.ntunisdk.base.OnLogoutDoneListener;
import com.netease.ntunisdk.base.SdkMgr;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** The game's user center (ntOpenManager) and role upload (ntUpLoadUserInfo) on netease_global, from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class UserCenterTest {
    private final MpayAccountServer server = new MpayAccountServer();
    /**
     * The listeners feed these queues. The tests read them with a timed wait or check them for
     * emptiness.
     */
    private final BlockingQueue<Integer> logins = new LinkedBlockingQueue<>();
    private final BlockingQueue<Integer> logouts = new LinkedBlockingQueue<>();
    private GameActivity game;
    private GamerInterface sdk;
    @Rule
    public final TestName test = new TestName();

    @Before
    public void setUp() throws Exception {
        // the game's login types; e-mail accounts only where a test binds one (with them, the security e-mail is set on the e-mail page)
        server.setLoginTypes(test.getMethodName().startsWith("bindTabBindsAnEmail") ? new String[]{"guest", "twitter", "nt_email"} : new String[]{"guest", "twitter"});
        server.setUnbindEnabled(true);
        server.start();
        MpayProcess.start();
        Bundle props = new Bundle();
        // DOMAIN points the SDK at this test's account server.
        props.putString("DOMAIN", server.getUrl());
        game = Robolectric.buildActivity(GameActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GameActivity.class).putExtra("unisdk_props", props)).setup().get();
        idle();
        sdk = SdkMgr.getInst();
        sdk.setLoginListener(new OnLoginDoneListener() {
            @Override
            public void loginDone(int code) {
                logins.add(code);
            }
        });
        // a guest signs in (no login screen for a new device in the stand-in's config: the device's guest logs in)
        sdk.ntLogin();
        open(0);
        // setUp blocks until login code 0 arrives. Every test starts signed in, with that login
        // already taken off the queue.
        assertEquals(0, (int) PaymentTest.await(logins, server));
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        MpayProcess.start(); // and leave none of this app's to the next test
    }

    @Test
    public void userCenterOpensOnTheHomeTabForTheSignedInUserAndClosesBackToTheGame() throws Exception {
        sdk.ntOpenManager();

        Activity center = open(7);
        waitFor("GET /api/games/user_center/tab_config");
        TextView id = center.findViewById(R.id.netease_mpay_oversea__id);
        // Without an assertion in the loop, a timeout falls through to the assertNotNull below.
        for (long end = System.currentTimeMillis() + 10000; id == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);  // the tab config's answer is on its way to the page
            idle();
            id = center.findViewById(R.id.netease_mpay_oversea__id);
        }
        assertNotNull(id);
        assertTrue(id.getText().toString(), id.getText().toString().contains(sdk.getLoginUid()));

        // The screen is checked as not finishing before the close, so the later isFinishing proves
        // the close button ended it.
        assertFalse(center.isFinishing());
        click(center.findViewById(R.id.netease_mpay_oversea__close));
        // closed with the user unchanged: no login news for the game, which stays signed in
        assertTrue(center.isFinishing());
        // Only setUp's login reached the listener, and it was already taken, so any entry here is
        // an extra one.
        assertTrue(logins.isEmpty());
        assertTrue(sdk.hasLogin());
    }

    @Test
    public void roleInfoTheGameUploadsReachesTheAccountServerOncePerChange() throws Exception {
        sdk.setPropStr("USERINFO_UID", "role-7");
        sdk.setPropStr("USERINFO_NAME", "Knight");
        sdk.setPropStr("USERINFO_GRADE", "12");
        sdk.setPropStr("USERINFO_HOSTID", "3");
        sdk.setPropStr("USERINFO_HOSTNAME", "Asia-3");

        sdk.ntUpLoadUserInfo();

        MpayAccountServer.Account account = server.findAccount(sdk.getLoginUid());
        JSONObject role = new JSONObject(awaitRole(account, "role-7"));
        assertEquals("Knight", role.getString("nickname"));
        assertEquals("12", role.getString("grade"));
        assertEquals("Asia-3", role.getString("host_name"));

        // the same role info again is not sent; a changed one is
        int sent = count("POST /api/users/roles");
        sdk.ntUpLoadUserInfo();
        sdk.setPropStr("USERINFO_GRADE", "13");
        sdk.ntUpLoadUserInfo();
        long deadline = System.currentTimeMillis() + 10000;
        // The upload is asynchronous, so this polls the stored role JSON until the quoted new
        // grade appears.
        while (!account.roles.get("role-7").contains("\"13\"") && System.currentTimeMillis() < deadline) {
            idle();
            Thread.sleep(20);
        }
        assertEquals("13", new JSONObject(account.roles.get("role-7")).getString("grade"));
        assertEquals(sent + 1, count("POST /api/users/roles"));
    }

    @Test
    public void switchAccountTabLogsInANewGuestAndTheGameHearsTheSwitch() throws Exception {
        String first = sdk.getLoginUid();
        sdk.setLogoutListener(new OnLogoutDoneListener() {
            @Override
            public void logoutDone(int code) {
                logouts.add(code);
            }
        });
        Activity center = openUserCenter();

        click(tab(center, 1));  // the "switch" tab
        click(item(center, R.id.netease_mpay_oversea__login_channel_list, 0));  // guest, the first of the game config's login types
        Activity login = openFrom(center, 27);
        // The count of 2 is a total that includes setUp's guest login, not two new requests.
        waitFor("POST /api/users/login/guest", 2);
        returnResult(login, center);

        assertEquals(0, (int) PaymentTest.await(logins, server));
        assertTrue(center.isFinishing());
        String second = sdk.getLoginUid();
        assertFalse(second, first.equals(second));
        assertNotNull(server.findAccount(second));
        // After a switch made through the user center, the SDK property reads 1. The default 0 is
        // returned when the property is absent.
        assertEquals(1, sdk.getPropInt("GLOBAL_SWITCH_ACCOUNT", 0));
        assertTrue("the switch is a login of the other account, no logout", logouts.isEmpty());
    }

    /** takes the mpay screen the game's activity started, checks its launch type and shows it */
    private Activity open(int launchType) {
        idle();
        // getNextStartedActivity consumes the intent it returns. setUp's open(0) therefore takes
        // the login screen, and a later open(7) sees the user center rather than that older start.
        Intent next = shadowOf(game).getNextStartedActivity();
        assertNotNull("no mpay screen started", next);
        assertEquals(MpayActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(launchType, next.getIntExtra("launch_type", -1));
        // setup() drives create, start and resume, so the screen starts its own requests.
        return Robolectric.buildActivity(MpayActivity.class, next).setup().get();
    }

    @Test
    public void securityEmailIsSetWithTheCodeMailedToIt() throws Exception {
        MpayAccountServer.Account account = server.findAccount(sdk.getLoginUid());
        Activity center = openUserCenter();

        click(item(center, R.id.netease_mpay_oversea__user_center_entry_list, 1));  // home: bind, security e-mail, logout
        click(item(center, R.id.netease_mpay_oversea__safe_mail_items, 0));  // set the security e-mail
        ((EditText) view(center, R.id.netease_mpay_oversea__mail_input)).setText("kim@game.example");
        click(view(center, R.id.netease_mpay_oversea__positive_button));
        waitFor("POST /api/users/security_email/send_code");
        ((EditText) view(center, R.id.netease_mpay_oversea__code_input)).setText(server.mailedCode("kim@game.example"));
        click(view(center, R.id.netease_mpay_oversea__positive_button));
        waitFor("POST /api/users/security_email/verify");

        assertEquals("kim@game.example", account.securityEmail);
        assertEquals(null, server.mailedCode("kim@game.example"));  // the code is used up
        assertFalse(center.isFinishing());  // the user center stays, on the result
        assertTrue(logins.isEmpty());
    }

    @Test
    public void bindTabUnbindsTheTwitterAccountTheUserBoundElsewhere() throws Exception {
        MpayAccountServer.Account account = server.findAccount(sdk.getLoginUid());
        server.bindProvider(account.id, "twitter", "2244994945");
        Activity center = openUserCenter();

        click(tab(center, 2));  // the "bind" tab: Twitter is bound
        waitFor("GET /api/games/user/info", 2);
        click(item(center, R.id.netease_mpay_oversea__bound_list, 0));
        // The unbind asks for confirmation in a dialog. Its positive button is pressed on the
        // latest dialog shown.
        click(org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.netease_mpay_oversea__positive_button));  // sure?
        waitFor("POST /api/users/unbind");
        String done = RuntimeEnvironment.getApplication().getString(R.string.netease_mpay_oversea__unbind_success);
        // This loop stops on the success toast, not on a view. The toast is the only sign on the
        // page that the unbind answer was handled.
        for (long end = System.currentTimeMillis() + 10000; !done.equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
                && System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();  // the server's answer is on its way to the page
        }

        assertEquals(null, account.bound.get(5));
        assertEquals(done, org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(logins.isEmpty());
        assertTrue(sdk.hasLogin());  // the user keeps the guest account
    }

    @Test
    public void bindTabBindsAnEmailWithTheCodeMailedToItToTheSameAccount() throws Exception {
        String uid = sdk.getLoginUid();
        MpayAccountServer.Account account = server.findAccount(uid);
        Activity center = openUserCenter();

        click(tab(center, 2));  // the "bind" tab: Twitter and e-mail are not bound
        waitFor("GET /api/games/user/info", 2);
        click(item(center, R.id.netease_mpay_oversea__unbind_list, 1));  // e-mail: its login page, which registers one
        click(view(center, R.id.netease_mpay_oversea__hydra_email_register));
        ((EditText) view(center, R.id.netease_mpay_oversea__hydra_email_text)).setText("kim@game.example");
        ((EditText) view(center, R.id.netease_mpay_oversea__hydra_email_password_text)).setText("secret123");
        click(view(center, R.id.netease_mpay_oversea__positive_button));
        waitFor("POST /api/users/login/v2/email/send_code");
        ((EditText) view(center, R.id.netease_mpay_oversea__hydra_email_code)).setText(server.mailedCode("kim@game.example"));
        click(view(center, R.id.netease_mpay_oversea__positive_button));
        waitFor("POST /api/users/login/v2/email/login");
        // positive_button is an id shared by several pages. Waiting for the tips view first makes
        // sure the next click hits the "bound" page's OK and not the code page's.
        view(center, R.id.netease_mpay_oversea__tips);  // "bound"; its OK goes back to the bind tab
        click(view(center, R.id.netease_mpay_oversea__positive_button));
        waitFor("GET /api/games/user/info", 3);
        TextView email = view(center, R.id.netease_mpay_oversea__hydra_email).findViewById(R.id.netease_mpay_oversea__bind_title);
        // The e-mail row's title stays empty until the third user info answer fills it.
        for (long end = System.currentTimeMillis() + 10000; email.length() == 0 && System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();  // the user info's answer is on its way to the page
        }

        assertEquals("kim@game.example", account.bound.get(22));
        assertEquals("secret123", account.password);
        assertEquals(uid, sdk.getLoginUid());  // the same account, now with an e-mail
        assertEquals("kim@game.example", email.getText().toString());  // the bind tab's e-mail row shows it
        assertFalse(center.isFinishing());
        assertTrue(logins.isEmpty());
    }

    /** the game opens the user center; its home tab shows once the tab config is in */
    private Activity openUserCenter() throws InterruptedException {
        sdk.ntOpenManager();
        Activity center = open(7);
        waitFor("GET /api/games/user_center/tab_config");
        for (long end = System.currentTimeMillis() + 10000; center.findViewById(R.id.netease_mpay_oversea__id) == null; ) {
            assertTrue("the home tab did not show", System.currentTimeMillis() < end);
            Thread.sleep(20);
            idle();
        }
        return center;
    }

    /** the screen's view with that id, once its page shows */
    private static View view(Activity screen, int id) throws InterruptedException {
        // A view with this id can exist on a page that is no longer shown. The loop waits until it
        // is visible, not just present.
        for (long end = System.currentTimeMillis() + 10000; screen.findViewById(id) == null || !screen.findViewById(id).isShown(); Thread.sleep(20)) {
            assertTrue("no view " + id + " shown", System.currentTimeMillis() < end);
            idle();
        }
        return screen.findViewById(id);
    }

    /** the user center's tab at that place in its navigation bar */
    private static View tab(Activity center, int index) throws InterruptedException {
        return item(center, R.id.netease_mpay_oversea__uc_navigation_bar, index);
    }

    /** the list's item at that place, once the list has laid it out */
    private static View item(Activity screen, int listId, int index) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(20)) {
            // Advancing the clock 100 ms on each pass lets delayed posts on the page become due.
            // idle() alone runs only what is due now.
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            idle();
            android.view.ViewGroup list = screen.findViewById(listId);
            if (list != null && list.isShown()) {
                // Robolectric does not lay out views by itself, and a list makes its rows only on
                // layout. An exact 8000 by 8000 pixel spec lets every row of these short lists
                // fit.
                list.measure(View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
                list.layout(0, 0, list.getMeasuredWidth(), list.getMeasuredHeight());
                if (list.getChildCount() > index) {
                    View child = list.getChildAt(index);
                    View label = child.findViewById(R.id.netease_mpay_oversea__nav_item);
                    // Navigation bar rows are clicked through their nav_item label. Rows without
                    // one are clicked as a whole.
                    return label != null ? label : child;
                }
            }
            assertTrue("no item " + index + " in the list " + list, System.currentTimeMillis() < end);
        }
    }

    /** the mpay screen a screen started for its result, shown */
    private Activity openFrom(Activity from, int launchType) throws InterruptedException {
        Intent next = null;
        // A screen started for a result appears on the starting activity's shadow, not on the
        // game's. That is why this polls `from`.
        for (long end = System.currentTimeMillis() + 10000; next == null; Thread.sleep(20)) {
            assertTrue("no screen started", System.currentTimeMillis() < end);
            idle();
            next = shadowOf(from).getNextStartedActivity();
        }
        assertEquals(launchType, next.getIntExtra("launch_type", -1));
        return Robolectric.buildActivity(MpayActivity.class, next).setup().get();
    }

    /** hands the screen's result to the screen that started it, once it finished */
    private void returnResult(Activity child, Activity parent) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !child.isFinishing(); Thread.sleep(20)) {
            // The failure message lists the server's requests, to show which step never happened.
            assertTrue("the screen did not finish; the server had " + server.getRequests(), System.currentTimeMillis() < end);
            idle();
        }
        // Separately built activities do not pass results to each other. This hands the finished
        // screen's result code and intent to the parent's onActivityResult.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    /** a user's tap, a second after the last (mpay's buttons ignore taps in quick succession) */
    private static void click(View view) {
        // The clock is moved forward rather than slept, so the one-second gap costs no real time.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        assertTrue(view.performClick());
        idle();
    }

    private void waitFor(String request) throws InterruptedException {
        waitFor(request, 1);
    }

    /** waits until the stand-in has had that request n times */
    private void waitFor(String request, int n) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        // Counts cover every request since the server started, including setUp's. So n is a
        // running total for the test, not a count of new requests since the call.
        while (count(request) < n) {
            assertTrue(request + " not made: " + server.getRequests(), System.currentTimeMillis() < deadline);
            idle();
            Thread.sleep(20);
        }
        // One more idle lets callbacks that the answer posted to the main looper run before the
        // caller reads the page.
        idle();
    }

    private int count(String request) {
        int n = 0;
        for (String r : server.getRequests()) {
            n += r.equals(request) ? 1 : 0;
        }
        return n;
    }

    private static String awaitRole(MpayAccountServer.Account account, String roleId) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!account.roles.containsKey(roleId)) {
            // Roles are stored under their role id once the upload arrives. A missing key after
            // ten seconds fails the test.
            assertTrue("role not uploaded", System.currentTimeMillis() < deadline);
            idle();
            Thread.sleep(20);
        }
        return account.roles.get(roleId);
    }

    private static void idle() {
        // This runs the main looper's tasks that are due now. It never advances the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
