/*
 * Drives a game activity through SdkMgr's extendFunc ids under Robolectric, then checks what the
 * account server recorded, which screens opened and what the game's listeners heard. Before each
 * test, startGame resets process-wide SDK statics with MpayProcess.start, starts the class-wide
 * server on first use, builds a fresh GameActivity and registers listeners that fill this test's
 * lists. drive, nextStarted and waitForExtend run the main looper, opening activities started by
 * the game or an open screen, until a condition holds or time runs out. Tests that change server
 * settings undo them in finally blocks, because the server lives across tests.
 */
package com.netease.ntunisdk.neteaseglobal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.epicgames.ue4.GameActivity;
import com.netease.mpay.server.MpayAccountServer;
import com.netease.ntunisdk.base.OnExtendFuncListener;
import com.netease.ntunisdk.base.OnLoginDoneListener;
import com.netease.ntunisdk.base.OnLogoutDoneListener;
import com.netease.ntunisdk.base.OnOrderCheckListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.mpay.oversea.MpayActivity;
import com.netease.mpay.oversea.PluginHelper;
import com.netease.mpay.oversea.R;
import java.io.File;
import com.netease.mpay.oversea.config2.ClickGuard;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** netease_global's extendFunc ids as the game sends them from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class NeteaseGlobalExtendTest {
    // one stand-in for the class: mpay keeps the device the server registered in static state, as over a game's run
    private static MpayAccountServer server;
    /**
     * Login result codes in the order the listener received them; guestLogin requires exactly one,
     * with code 0.
     */
    private final List<Integer> logins = new ArrayList<>();
    /**
     * Every extend-function callback, parsed as JSON; waitForExtend searches it by methodId.
     */
    private final List<JSONObject> extendCalls = new ArrayList<>();
    /**
     * Activities that drive or a test opened from started intents, in opening order, without the
     * game itself; after guestLogin it holds one entry, so a size above one means a further page
     * opened.
     */
    private final List<Activity> screens = new ArrayList<>();
    /**
     * Rebuilt for each test; drive polls it first for started activities, and nextStarted polls
     * only it.
     */
    private GameActivity game;

    @Before
    public void startGame() throws Exception {
        ClickGuard.resetCache();  // mpay's guard against repeated calls is static; each test is a fresh start of the game
        // Runs before the activity is built, so the new game starts without the previous test's
        // SDK context, guards and open stores, while stored files stay on the device.
        MpayProcess.start();
        // Only the first test starts the server; later tests reuse its accounts and request log,
        // so request counts include earlier tests' calls.
        if (server == null) {
            server = new MpayAccountServer();
            server.start();
        }
        // DOMAIN is the only prop passed in, so the SDK talks to this server's URL and other props
        // keep their defaults until a test sets them through SdkMgr.
        Bundle props = new Bundle();
        props.putString("DOMAIN", server.getUrl());
        // setup() takes the activity through create, start and resume before any test call is
        // made.
        game = Robolectric.buildActivity(GameActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GameActivity.class).putExtra("unisdk_props", props)).setup().get();
        // Registered on the SdkMgr instance each time, so callbacks go into this test's own lists.
        SdkMgr.getInst().setLoginListener(new OnLoginDoneListener() {
            @Override
            public void loginDone(int code) {
                logins.add(code);
            }
        });
        // Logout results are ignored; tests that log out check the following login instead.
        SdkMgr.getInst().setLogoutListener(new OnLogoutDoneListener() {
            @Override
            public void logoutDone(int code) {
            }
        });
        SdkMgr.getInst().setExtendFuncListener(new OnExtendFuncListener() {
            @Override
            public void onExtendFuncCall(String json) {
                try {
                    extendCalls.add(new JSONObject(json));
                } catch (Exception e) {
                    // Turns an answer that is not JSON into a test failure raised from the
                    // listener itself, with the raw string as the message.
                    throw new AssertionError(json, e);
                }
            }
        });
    }

    /**
     * Runs once after the class's tests; clearing the field lets startGame's null check start a
     * new server if the class runs again in this JVM.
     */
    @AfterClass
    public static void stopServer() {
        server.stop();
        server = null;
    }

    /** runs the main looper and opens each screen an activity starts, until done says so or 10 s pass */
    private void drive(java.util.function.BooleanSupplier done) throws InterruptedException {
        // The ten-second default bound used by most waits.
        drive(done, 10_000);
    }

    /**
     * Milliseconds become a nanoTime deadline, 10_000 times 1_000_000 giving 10_000_000_000 ns;
     * done is checked first, so an already true condition returns without idling.
     */
    private void drive(java.util.function.BooleanSupplier done, long millis) throws InterruptedException {
        for (long end = System.nanoTime() + millis * 1_000_000L; !done.getAsBoolean() && System.nanoTime() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            // Polls a copy with the game in front, so screens opened during this pass are appended
            // to screens without changing the list being iterated; a new screen is polled on the
            // next pass.
            List<Activity> from = new ArrayList<>(screens);
            from.add(0, game);
            for (Activity a : from) {
                // getNextStartedActivity removes the intent it returns, so each started intent
                // opens one activity only once.
                Intent next = shadowOf(a).getNextStartedActivity();
                if (next != null) {
                    Class<? extends Activity> type = loadClass(next);
                    // The started intent becomes a new, resumed activity; its result is never
                    // handed back to the activity that started it.
                    screens.add(Robolectric.buildActivity(type, next).setup().get());
                }
            }
            // The deadline is on the real clock, so each pass sleeps 10 ms to let other threads,
            // such as the server's, make progress between idles.
            Thread.sleep(10);
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> loadClass(Intent intent) {
        try {
            // Resolves the intent's explicit component; an intent without one would fail here with
            // a NullPointerException.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private void guestLogin() throws InterruptedException {
        // LOGIN_TYPE is set as an int prop to 4 before ntLogin; the assertion message lists the
        // server's requests and open screens to show where a login stalled.
        SdkMgr.getInst().setPropInt("LOGIN_TYPE", 4);
        SdkMgr.getInst().ntLogin();
        drive(() -> !logins.isEmpty());
        assertEquals("login " + server.getRequests() + " screens " + screens, List.of(0), logins);
    }

    private JSONObject waitForExtend(String methodId) throws InterruptedException {
        // Returns the first answer with that methodId, so if a test triggers the same id twice, it
        // gets the earlier answer.
        drive(() -> extendCalls.stream().anyMatch(j -> methodId.equals(j.optString("methodId"))));
        return extendCalls.stream().filter(j -> methodId.equals(j.optString("methodId"))).findFirst()
                .orElseThrow(() -> new AssertionError("no " + methodId + " answer: " + extendCalls));
    }

    /** a player's tap: mpay's click guard ignores taps within half a second of the last, by the device's clock */
    private static void tap(android.view.View view) {
        // Advancing the looper clock a second first puts any earlier tap outside the half-second
        // window; performClick returns true only when a click listener is set, so a view without
        // one fails the test.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertTrue(view.performClick());
    }

    private MpayAccountServer.Account player() {
        // Looks the account up by the SDK's current login uid, so it shows the server's record for
        // whoever is logged in now.
        return server.findAccount(SdkMgr.getInst().getLoginUid());
    }

    /**
     * Returns the earliest opened screen of that type, even when a later one matches too.
     */
    private <T extends Activity> T screen(Class<T> type) {
        for (Activity a : screens) {
            if (type.isInstance(a)) {
                return type.cast(a);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " among " + screens);
    }

    @Test
    public void uploadEmailReachesTheAccountAndTheGameHearsTheResult() throws Exception {
        guestLogin();

        // A well-formed address, which the server stores on the logged-in guest's account.
        SdkMgr.getInst().ntExtendFunc("{\"methodId\":\"uploadEmail\",\"email\":\"kim@game.example\"}");
        JSONObject answer = waitForExtend("uploadEmail");

        // Success comes back as result true with code 0.
        assertTrue(answer.toString(), answer.getBoolean("result"));
        assertEquals(0, answer.getInt("code"));
        assertEquals("kim@game.example", player().email);
    }

    @Test
    public void uploadEmailTheStandInRefusesComesBackAsAServerError() throws Exception {
        guestLogin();

        // Text with no @ sign, which the server refuses.
        SdkMgr.getInst().ntExtendFunc("{\"methodId\":\"uploadEmail\",\"email\":\"not an address\"}");
        JSONObject answer = waitForExtend("uploadEmail");

        // The refusal reaches the game as result false with the server's code and message, and the
        // account's email stays unset.
        assertEquals(answer.toString(), false, answer.getBoolean("result"));
        assertEquals(1003, answer.getInt("code"));
        assertEquals("invalid email", answer.getString("message"));
        assertEquals(null, player().email);
    }

    @Test
    public void feedbackPageSendsTheTypedAddressAndTheGameHearsSuccess() throws Exception {
        guestLogin();

        SdkMgr.getInst().ntExtendFunc("{\"methodId\":\"openFeedback\"}");
        drive(() -> screens.size() > 1);
        // Takes the newest screen; if it is not an MpayActivity, page is null and the assertion
        // message lists all screens.
        MpayActivity page = screens.get(screens.size() - 1) instanceof MpayActivity ? (MpayActivity) screens.get(screens.size() - 1) : null;
        assertNotNull(screens.toString(), page);
        // launch_type 23 is the extra this id's page carries.
        assertEquals(23, page.getIntent().getIntExtra("launch_type", -1));
        // The input view can appear only after later looper passes, so the test waits for it
        // before typing.
        drive(() -> page.findViewById(R.id.netease_mpay_oversea__input) != null);
        ((EditText) page.findViewById(R.id.netease_mpay_oversea__input)).setText("kim@game.example");
        tap(page.findViewById(R.id.netease_mpay_oversea__submit));
        JSONObject answer = waitForExtend("openFeedback");

        assertTrue(answer.toString(), answer.getBoolean("result"));
        assertEquals("kim@game.example", player().email);
    }

    @Test
    public void needTransferPNGuestTellsTheGameWhetherALocalGuestIsThere() throws Exception {
        // Called without a login; the answer holds errorCode 0 and a result object with
        // hasLocalGuest.
        SdkMgr.getInst().ntExtendFunc("{\"methodId\":\"needTransferPNGuest\"}");
        JSONObject answer = waitForExtend("needTransferPNGuest");

        assertEquals(0, answer.getInt("errorCode"));
        assertEquals(answer.toString(), false, answer.getJSONObject("result").getBoolean("hasLocalGuest"));
    }

    @Test
    public void openLVUWithoutLoginFailsTheGamesOrder() throws Exception {
        SdkMgr.getInst().ntLogout();  // no player signed in (mpay keeps the last login over the game's runs)
        List<OrderInfo> orders = new ArrayList<>();
        SdkMgr.getInst().setOrderListener(new OnOrderCheckListener() {
            @Override
            public void orderCheckDone(OrderInfo order) {
                orders.add(order);
            }
        });

        // orderInfo is a JSON string inside the JSON call, hence the double escaping: the game
        // sends {"productId":"gem_60"} as a string value.
        SdkMgr.getInst().ntExtendFunc("{\"methodId\":\"openLVU\",\"orderInfo\":\"{\\\"productId\\\":\\\"gem_60\\\"}\"}");
        drive(() -> !orders.isEmpty());

        assertEquals(1, orders.size());
        assertEquals("gem_60", orders.get(0).getProductId());
        // The failure comes through the order listener, not the extend listener: status 3 with the
        // reason text, keeping the product id.
        assertEquals(3, orders.get(0).getOrderStatus());
        assertEquals("need set birthday", orders.get(0).getOrderErrReason());
    }

    @Test
    public void anUnknownIdIsIgnored() throws Exception {
        guestLogin();
        // A condition that never holds makes drive run the looper for the full second.
        drive(() -> false, 1000);  // the login's last calls settle
        // Baseline taken after the login settles, so only the unknown id's requests would raise
        // it.
        int requests = server.getRequests().size();

        SdkMgr.getInst().ntExtendFunc("{\"methodId\":\"noSuchMethod\"}");
        drive(() -> false, 1000);

        // Nothing answered, no further screen and no new request: the id produces no effect at
        // all.
        assertEquals(new ArrayList<>(), extendCalls);
        assertEquals(1, screens.size());
        assertEquals(requests, server.getRequests().size());
    }

    /** the next screen the game activity started, not yet opened */
    private Intent nextStarted() throws InterruptedException {
        // Polls only the game and leaves the intent unopened, so tests can read its extras and
        // build the activity themselves.
        Intent next = null;
        for (long end = System.nanoTime() + 10_000_000_000L; next == null && System.nanoTime() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(game).getNextStartedActivity();
            if (next == null) {
                Thread.sleep(10);
            }
        }
        assertNotNull("no screen was opened", next);
        return next;
    }

    @Test
    public void userCenterEntriesOpenTheirPages() throws Exception {
        guestLogin();

        // Each call's intent is taken before the next call, so the three intents are matched to
        // their ids in order.
        SdkMgr.getInst().ntExtendFunc("{\"methodId\":\"presentUserCenterDynamicEntry\",\"key\":\"switch\"}");
        Intent userCenter = nextStarted();
        SdkMgr.getInst().ntExtendFunc("{\"methodId\":\"generateMigrateCode\"}");
        Intent migrateCode = nextStarted();
        SdkMgr.getInst().ntExtendFunc("{\"methodId\":\"transferPNGuest\"}");
        Intent transfer = nextStarted();

        // The user-center entry passes the game's key through as NAV_CONTENT alongside launch_type
        // 7.
        assertEquals(7, userCenter.getIntExtra("launch_type", -1));
        assertEquals("switch", userCenter.getStringExtra("NAV_CONTENT"));
        assertEquals(33, migrateCode.getIntExtra("launch_type", -1));
        assertEquals(35, transfer.getIntExtra("launch_type", -1));
    }

    @Test
    public void registerBirthdayOnceTheAgeIsKnownTellsTheGameItIsRegistered() throws Exception {
        guestLogin();  // the stand-in's guest has its age status known (minor_status 0)

        SdkMgr.getInst().ntExtendFunc("{\"methodId\":\"registerBirthday\"}");
        JSONObject answer = waitForExtend("registerBirthday");

        // errorCode 1 with the message, the known minor_status in result, and no page started.
        assertEquals(1, answer.getInt("errorCode"));
        assertEquals("You have registered birthday!", answer.getString("errorMsg"));
        assertEquals(0, answer.getJSONObject("result").getInt("minor_status"));
        assertTrue(shadowOf(game).getNextStartedActivity() == null);
    }

    @Test
    public void showAASDialogShowsTheGamesMessageInMpaysDialog() throws Exception {
        // No login is needed; one idle lets the dialog show.
        SdkMgr.getInst().ntExtendFunc("{\"methodId\":\"showAASDialog\",\"message\":\"You have played for 3 hours.\"}");
        shadowOf(Looper.getMainLooper()).idle();

        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertTrue(texts(dialog.getWindow().getDecorView()).toString(), texts(dialog.getWindow().getDecorView()).contains("You have played for 3 hours."));
    }

    /**
     * Collects the text of every TextView, including Buttons and EditTexts, depth-first in child
     * order; an EditText gives its typed text, not its hint.
     */
    private static List<String> texts(android.view.View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof android.widget.TextView) {
            out.add(String.valueOf(((android.widget.TextView) view).getText()));
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    /**
     * The hint the skin gives the feedback page's input.
     */
    private static final String SKIN_TEXT = "Skinned: tell us how to reach you";

    /** a whole mpay skin with one text of its own (make_mpay_skin.sh), signed with a test key */
    private File testSkin() throws Exception {
        // mkdirs returns false when the folder already exists, so the check accepts either
        // outcome.
        File skin = new File(game.getFilesDir(), "skins/mpay_skin.apk");
        assertTrue(skin.getParentFile().mkdirs() || skin.getParentFile().isDirectory());
        try (java.io.InputStream in = getClass().getResourceAsStream("mpay_skin.apk")) {
            // Copies the classpath resource beside this class; REPLACE_EXISTING lets each test
            // overwrite the copy an earlier test left.
            java.nio.file.Files.copy(in, skin.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        return skin;
    }

    /** the hint of the feedback page's input, as the page is drawn */
    private String feedbackHint() throws Exception {
        // Logs in first, since the feedback page is opened after a login as in the feedback test.
        guestLogin();
        SdkMgr.getInst().ntExtendFunc("{\"methodId\":\"openFeedback\"}");
        drive(() -> screens.size() > 1);
        MpayActivity page = (MpayActivity) screens.get(screens.size() - 1);
        drive(() -> page.findViewById(R.id.netease_mpay_oversea__input) != null);
        // String.valueOf turns a missing hint into "null", the value the unsigned-skin test
        // compares against.
        return String.valueOf(((EditText) page.findViewById(R.id.netease_mpay_oversea__input)).getHint());
    }

    @Test
    public void aSkinTheGameNamesDrawsMpaysScreens() throws Exception {
        String testKey = "d7351162f036f4f9e0e31b0d39172b82";  // the test skin's certificate MD5
        // The key is added to the skin info's signature list and removed in finally, so later
        // tests see the list without it.
        PluginHelper.getSkinInfo().getSignatures().add(testKey);  // as NetEase's own key is on mpay's list
        try {
            // setSkin takes the file's absolute path; the skin shows on pages opened afterwards.
            SdkMgr.getInst().ntExtendFunc(new JSONObject().put("methodId", "setSkin").put("path", testSkin().getAbsolutePath()).toString());

            assertEquals(SKIN_TEXT, feedbackHint());
            assertTrue(PluginHelper.isSkinApplied());
        } finally {
            PluginHelper.getSkinInfo().getSignatures().remove(testKey);
        }
    }

    @Test
    public void aSkinNotSignedWithAKeyOnMpaysListIsNotDrawn() throws Exception {
        SdkMgr.getInst().ntExtendFunc(new JSONObject().put("methodId", "setSkin").put("path", testSkin().getAbsolutePath()).toString());

        assertEquals("null", feedbackHint());  // the app's own page has no hint
        assertEquals(false, PluginHelper.isSkinApplied());
    }

    @Test
    public void openLVUForAPlayerOpensTheAgePageWithTheRegionsOfTheStandIn() throws Exception {
        // The order listener is set before login so an order failure at any point is caught.
        List<OrderInfo> orders = new ArrayList<>();
        SdkMgr.getInst().setOrderListener(new OnOrderCheckListener() {
            @Override
            public void orderCheckDone(OrderInfo order) {
                orders.add(order);
            }
        });
        guestLogin();

        SdkMgr.getInst().ntExtendFunc("{\"methodId\":\"openLVU\",\"orderInfo\":\"{}\"}");
        Intent agePage = nextStarted();
        // The age page is opened here directly; drive then runs it until its configs request
        // reaches the server.
        screens.add(Robolectric.buildActivity(MpayActivity.class, agePage).setup().get());
        drive(() -> server.getRequests().contains("GET /api/kid_protect/configs"));
        // Gives a failed order up to a second to arrive; the assertions expect none.
        drive(() -> !orders.isEmpty(), 1000);

        assertEquals("the age page failed the order", new ArrayList<>(), orders);
        // The age page is still open, having loaded its configs without failing.
        assertEquals(false, screens.get(screens.size() - 1).isFinishing());
        assertEquals(37, agePage.getIntExtra("launch_type", -1));
        assertEquals("lvu_person_info", agePage.getStringExtra("NAV_CONTENT"));
        assertTrue(server.getRequests().toString(), server.getRequests().contains("GET /api/kid_protect/configs"));
    }

    /** a player buys gems and the game asks for the age page first (openLVU); it shows */
    private Activity agePage(List<OrderInfo> orders) throws Exception {
        // Sets the order listener, logs in, calls openLVU for gem_60, and opens the resulting age
        // page itself.
        SdkMgr.getInst().setOrderListener(new OnOrderCheckListener() {
            @Override
            public void orderCheckDone(OrderInfo order) {
                orders.add(order);
            }
        });
        guestLogin();
        SdkMgr.getInst().ntExtendFunc("{\"methodId\":\"openLVU\",\"orderInfo\":\"{\\\"productId\\\":\\\"gem_60\\\"}\"}");
        Intent next = nextStarted();
        assertEquals("lvu_person_info", next.getStringExtra("NAV_CONTENT"));
        Activity page = Robolectric.buildActivity(MpayActivity.class, next).setup().get();
        screens.add(page);
        // Returns once the page's date field exists, so tests can pick a birthday straight away.
        drive(() -> page.findViewById(R.id.netease_mpay_oversea__lvu_date_text) != null);
        return page;
    }

    /** picks the birthday in the page's date picker (month from 1) */
    private static void pickBirthday(Activity page, int year, int month, int day) {
        // tap advances the clock before each click, so the two taps are not merged by the click
        // guard.
        tap(page.findViewById(R.id.netease_mpay_oversea__lvu_date_text));
        android.app.Dialog picker = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.DatePicker) picker.findViewById(R.id.netease_mpay_oversea__date_picker)).updateDate(year, month - 1, day);
        tap(picker.findViewById(R.id.netease_mpay_oversea__confirm));
        // Lets the picked date reach the page before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aBirthdayGivenOnTheAgePageReachesTheAccountAndTheGamesOrderGoesOn() throws Exception {
        List<OrderInfo> orders = new ArrayList<>();
        Activity page = agePage(orders);
        // Picks 15 May 1990, then taps the page's positive button, which shows a confirmation
        // dialog.
        pickBirthday(page, 1990, 5, 15);
        tap(page.findViewById(R.id.netease_mpay_oversea__positive_button));
        android.app.Dialog confirm = org.robolectric.shadows.ShadowDialog.getLatestDialog();  // "Japan, 05-15-1990?"
        assertTrue(texts(confirm.getWindow().getDecorView()).toString(), texts(confirm.getWindow().getDecorView()).toString().contains("05-15-1990"));
        tap(confirm.findViewById(R.id.netease_mpay_oversea__positive_button));
        drive(() -> !orders.isEmpty());

        // The account stores the date day-month-year with no separators: 15, 05, 1990 give
        // 15051990.
        assertEquals("15051990", player().birthday);
        assertEquals("JP", player().birthdayRegion);
        assertTrue(page.isFinishing());
        // the game's order went on to the billing server (none is set in this game: JfGas's own error)
        assertEquals(1, orders.size());
        assertEquals("gem_60", orders.get(0).getProductId());
        assertEquals("JF_GAS3_URL not set", orders.get(0).getOrderErrReason());
    }

    @Test
    public void anUnderAgeBirthdayIsNotTakenAndNothingReachesTheServer() throws Exception {
        List<OrderInfo> orders = new ArrayList<>();
        Activity page = agePage(orders);
        // Counts update requests already logged on the shared server, so only this test's ones are
        // compared.
        int posted = java.util.Collections.frequency(server.getRequests(), "POST /api/kid_protect/update_birthday");  // by the tests before
        // January 1st ten years ago.
        pickBirthday(page, java.time.LocalDate.now().getYear() - 10, 1, 1);  // ten years old: under Japan's age line

        // The page disables its confirm button and shows the age-limit toast instead.
        assertEquals(false, page.findViewById(R.id.netease_mpay_oversea__positive_button).isEnabled());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.netease_mpay_oversea__lvu_limit_age_tips),
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // Tapping the disabled button does nothing: the page stays open, no update request is sent
        // and no order comes back.
        tap(page.findViewById(R.id.netease_mpay_oversea__positive_button));
        drive(() -> false, 500);
        assertEquals(false, page.isFinishing());
        assertEquals(posted, java.util.Collections.frequency(server.getRequests(), "POST /api/kid_protect/update_birthday"));
        assertEquals(null, player().birthday);
        assertEquals(new ArrayList<>(), orders);
    }

    /** the login screen of a logged-out player (the stand-in's config sends such a device to it) */
    private MpayActivity loginScreen() throws Exception {
        // Restore type 1 makes a logged-out device go to the login screen on ntLogin; tests reset
        // it to 0 in finally.
        server.setRestoreType(1);
        SdkMgr.getInst().ntLogout();
        int opened = screens.size();
        SdkMgr.getInst().ntLogin();
        // Waits for a screen opened after the call whose channel text view exists.
        drive(() -> screens.size() > opened && screens.get(screens.size() - 1).findViewById(R.id.netease_mpay_oversea__channel_text) != null);
        return (MpayActivity) screens.get(screens.size() - 1);
    }

    @Test
    public void hideLoginCloseButtonHidesTheLoginScreensClose() throws Exception {
        try {
            SdkMgr.getInst().ntExtendFunc("{\"methodId\":\"hideLoginCloseButton\"}");
            MpayActivity screen = loginScreen();

            // The close button is hidden as INVISIBLE, so the screen's layout is unchanged.
            assertEquals(android.view.View.INVISIBLE, screen.findViewById(R.id.netease_mpay_oversea__close).getVisibility());
        } finally {
            server.setRestoreType(0);
        }
    }

    @Test
    public void setForbidChannelsTakesTheChannelOffTheLoginScreen() throws Exception {
        // Offers Google beside guest, so the test can see setForbidChannels take it away; finally
        // restores guest alone.
        server.setLoginTypes("guest", "google");
        try {
            SdkMgr.getInst().ntExtendFunc("{\"methodId\":\"setForbidChannels\",\"channels\":[\"google\"]}");
            MpayActivity screen = loginScreen();

            assertTrue(texts(screen.getWindow().getDecorView()).toString(), texts(screen.getWindow().getDecorView()).contains("Guest"));
            assertEquals(android.view.View.VISIBLE, screen.findViewById(R.id.netease_mpay_oversea__close).getVisibility());  // not hidden by the game
            assertEquals(texts(screen.getWindow().getDecorView()).toString(), false, texts(screen.getWindow().getDecorView()).contains("Google"));
        } finally {
            server.setRestoreType(0);
            server.setLoginTypes("guest");
        }
    }

    /** the game's language (its LANGUAGE_CODE prop, handed on by setLanguage) is the one mpay's calls ask the server for */
    @Test
    public void theLanguageTheGameSetsReachesTheServerOnTheNextLogin() throws Exception {
        // The game's prop is upper case; the server's record shows the lower-case code it
        // received.
        SdkMgr.getInst().setPropStr("LANGUAGE_CODE", "JA");
        SdkMgr.getInst().ntExtendFunc("{\"methodId\":\"setLanguage\"}");
        guestLogin();

        assertEquals("ja", player().lang);
    }

    @Test
    public void hideRegisterBirthdayCloseButtonHidesTheAgePagesCloseForAPlayerAskedForABirthday() throws Exception {
        // Sets the server's minor status before login so registerBirthday opens the age page;
        // finally restores 0 for later tests.
        server.setMinorStatus(301);  // the player has not given a birthday, which the game asks for
        try {
            SdkMgr.getInst().ntExtendFunc("{\"methodId\":\"hideRegisterBirthdayCloseButton\"}");
            guestLogin();
            SdkMgr.getInst().ntExtendFunc("{\"methodId\":\"registerBirthday\"}");
            Intent next = nextStarted();
            Activity page = Robolectric.buildActivity(MpayActivity.class, next).setup().get();
            screens.add(page);
            drive(() -> page.findViewById(R.id.netease_mpay_oversea__lvu_close) != null);
            drive(() -> page.findViewById(R.id.netease_mpay_oversea__lvu_date_text) != null);
            // Read before the birthday is given, while the page is still open.
            int closeVisibility = page.findViewById(R.id.netease_mpay_oversea__lvu_close).getVisibility();
            // the player can only go on: gives a birthday, and the game hears it
            pickBirthday(page, 1990, 5, 15);
            tap(page.findViewById(R.id.netease_mpay_oversea__positive_button));
            tap(org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.netease_mpay_oversea__positive_button));
            JSONObject answer = waitForExtend("registerBirthday");

            assertEquals("lvu_person_info", next.getStringExtra("NAV_CONTENT"));
            assertEquals(android.view.View.INVISIBLE, closeVisibility);
            // Once the birthday is confirmed, registerBirthday answers with errorCode 0 and the
            // account holds the date.
            assertEquals(answer.toString(), 0, answer.getInt("errorCode"));
            assertEquals("15051990", player().birthday);
        } finally {
            server.setMinorStatus(0);
        }
    }
}
