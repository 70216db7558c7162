package com.netease.unisdk.gmbridge5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.epicgames.ue4.GameActivity;
import com.netease.ntunisdk.base.OnExtendFuncListener;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.unisdk.gmbridge5.activity.GMWebviewActivity;
import com.netease.unisdk.gmbridge5.activity.GMWebviewActivityEx3;
import com.netease.unisdk.gmbridge5.aidl.GMRemoteService;
import com.netease.unisdk.gmbridge5.view.LoadingDialog;
import com.netease.unisdk.gmbridgelib.R;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The calls a game makes on the gmbridge channel, from the launcher, and the GM page's calls back. */
@RunWith(RobolectricTestRunner.class)
public class GmBridgeTest {
    /**
     * Created fresh for each test and stopped in tearDown, so that each test gets its own port.
     */
    private HttpServer server;
    private String host;
    /**
     * Raw request bodies that the upload context received, in arrival order; the upload test waits
     * on this queue.
     */
    private final LinkedBlockingQueue<byte[]> uploads = new LinkedBlockingQueue<byte[]>();
    private ActivityController<GameActivity> launcher;
    /**
     * JSON strings of every call the bridge made to the game. The listener set in setUp fills this
     * queue, and awaitCall and drainCalls empty it.
     */
    private final LinkedBlockingQueue<String> toGame = new LinkedBlockingQueue<String>();

    @Before
    public void setUp() throws Exception {
        // Port 0 asks the system for any free port; the real port is read back from getAddress
        // when building URLs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Reads the body to end of stream before answering, so the queued bytes hold the whole
        // multipart request.
        server.createContext("/csa/upload/image", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) != -1; ) {
                body.write(buf, 0, n);
            }
            uploads.add(body.toByteArray());
            // A fixed JSON answer; the upload test expects it to come back, unchanged, as the page
            // callback's argument.
            byte[] answer = "{\"code\":0,\"img\":\"/img/1.jpg\"}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, answer.length);
            OutputStream out = exchange.getResponseBody();
            out.write(answer);
            out.close();
        });
        server.start();
        // Page URL that answerToken gives as the GM host; tests compare opened URLs against it
        // after stripping the query.
        host = "http://127.0.0.1:" + server.getAddress().getPort() + "/gm/index.html";

        // setup() runs the launcher through create, start and resume, so the bridge has a resumed
        // activity to open pages and the float window from.
        launcher = Robolectric.buildActivity(GameActivity.class).setup();
        SdkMgr.getInst().setExtendFuncListener(new OnExtendFuncListener() {
            @Override
            public void onExtendFuncCall(String json) {
                toGame.add(json);
            }
        });
    }

    @After
    public void tearDown() {
        // Pausing the launcher also removes the float window, as the float button test shows;
        // destroy then releases the activity before the next test.
        launcher.pause().stop().destroy();
        server.stop(0);
    }

    /**
     * keyValues must alternate a String key and its value; an odd count fails with an index past
     * the end of the array.
     */
    private void game(String methodId, Object... keyValues) throws Exception {
        JSONObject json = new JSONObject().put("methodId", methodId);
        for (int i = 0; i < keyValues.length; i += 2) {
            json.put((String) keyValues[i], keyValues[i + 1]);
        }
        SdkMgr.getInst().ntExtendFunc(json.toString());
    }

    private void answerToken(String token, JSONArray menus) throws Exception {
        // The response travels as a JSON string nested under "response", not as an object; menus
        // is added only when given.
        JSONObject response = new JSONObject().put("host", host).put("token", token);
        if (menus != null) {
            response.put("menus", menus);
        }
        game("ntSetGenTokenResponse", "response", response.toString());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** the next call with that methodId the game's extend listener receives (the main looper runs meanwhile) */
    private JSONObject awaitCall(String methodId) throws Exception {
        // Calls whose methodId differs are taken off the queue and dropped, so a later awaitCall
        // for them will not see them.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            idle();
            String json = toGame.poll(10, TimeUnit.MILLISECONDS);
            if (json != null && methodId.equals(new JSONObject(json).optString("methodId"))) {
                return new JSONObject(json);
            }
        }
        fail("the game got no " + methodId);
        return null;
    }

    /**
     * Idles once, then takes every call already queued; calls the bridge makes later on other
     * threads are not waited for.
     */
    private List<String> drainCalls() throws Exception {
        idle();
        List<String> methodIds = new ArrayList<String>();
        for (String json; (json = toGame.poll()) != null; ) {
            methodIds.add(new JSONObject(json).optString("methodId"));
        }
        return methodIds;
    }

    /**
     * Idles and polls every 10 ms for up to 5 s, because pages open only after work that is posted
     * to the looper or done on other threads.
     */
    private static Intent awaitStarted(Activity activity) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            idle();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            Thread.sleep(10);
        }
        fail("no activity started");
        return null;
    }

    /**
     * Also checks that the page goes to the plain GMWebviewActivity, the target used when the
     * single process setting is left at 0.
     */
    private Uri awaitGmPage() throws Exception {
        Intent intent = awaitStarted(launcher.get());
        assertEquals(GMWebviewActivity.class.getName(), intent.getComponent().getClassName());
        return Uri.parse(intent.getStringExtra(GMWebviewActivity.GM_WEBVIEW_URL));
    }

    /** the float button window: the launcher's windows other than its own */
    private List<View> floatViews() {
        ShadowWindowManagerImpl wm = Shadow.extract(launcher.get().getWindowManager());
        // Copies the list so that removing the decor view leaves the shadow's own list untouched.
        List<View> views = new ArrayList<View>(wm.getViews());
        views.remove(launcher.get().getWindow().getDecorView());
        return views;
    }

    @Test
    public void openGMPageAsksForTokenOpensTheWholeUrlAndReportsClose() throws Exception {
        // Properties and role are set before the page is opened, so the token request and URL can
        // use them.
        game("ntSetGMProp", "orientation", 2, "language", "en");
        game("ntSetRoleId", "roleId", "role7");
        game("ntOpenGMPage", "refer", "faq");

        awaitCall("genToken");
        // The loading dialog is shown on the looper, so an extra idle is needed before checking
        // the latest dialog.
        idle();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof LoadingDialog);
        assertTrue(loading.isShowing());

        answerToken("tk1", null);
        Intent intent = awaitStarted(launcher.get());
        assertFalse(loading.isShowing());
        Uri url = Uri.parse(intent.getStringExtra(GMWebviewActivity.GM_WEBVIEW_URL));
        // The base URL must equal the host exactly; token, roleid and refer arrive only as query
        // parameters.
        assertEquals(host, url.buildUpon().clearQuery().build().toString());
        assertEquals("tk1", url.getQueryParameter("token"));
        assertEquals("role7", url.getQueryParameter("roleid"));
        assertEquals("faq", url.getQueryParameter("refer"));

        // Builds the page from the very intent the bridge started, so it loads what the bridge
        // chose.
        ActivityController<GMWebviewActivity> web = Robolectric.buildActivity(GMWebviewActivity.class, intent).setup();
        assertEquals(url.toString(), shadowOf(GMWebviewActivity.mWebView).getLastLoadedUrl());
        web.get().findViewById(R.id.r_close).performClick();
        // Moves the main looper's clock 200 ms forward so work the close click posts with a delay
        // runs before isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
        assertTrue(web.get().isFinishing());
        web.pause().stop().destroy();
        awaitCall("onWebClose");
        // Destroying the page clears its static instance.
        assertNull(GMWebviewActivity.getInstance());
    }

    @Test
    public void tokenServesLaterPagesUntilTheRoleChanges() throws Exception {
        game("ntSetRoleId", "roleId", "role1");
        game("ntOpenGMPage", "refer", "faq");
        awaitCall("genToken");
        answerToken("tk1", null);
        awaitGmPage();

        game("ntOpenGMPage", "refer", "news");
        Uri second = awaitGmPage();
        assertEquals("tk1", second.getQueryParameter("token"));
        assertEquals("news", second.getQueryParameter("refer"));
        String notice = "http://127.0.0.1:" + server.getAddress().getPort() + "/notice";
        // A refer that is a full URL is opened as it stands, with no token or role added.
        game("ntOpenGMPage", "refer", notice);
        assertEquals(notice, awaitGmPage().toString());
        // Calls made meanwhile are already queued, so draining after the three opens shows that
        // none of them asked for a token.
        assertFalse(drainCalls().contains("genToken"));

        game("ntSetRoleId", "roleId", "role2");
        game("ntOpenGMPage", "refer", "faq");
        awaitCall("genToken");
        answerToken("tk2", null);
        Uri third = awaitGmPage();
        assertEquals("tk2", third.getQueryParameter("token"));
        assertEquals("role2", third.getQueryParameter("roleid"));
    }

    @Test
    public void answerWithoutTokenAsksTheGameAgain() throws Exception {
        game("ntOpenGMPage", "refer", "faq");
        awaitCall("genToken");
        // An answer with code 500 and no token starts another genToken instead of opening a page,
        // which the null next started activity confirms.
        game("ntSetGenTokenResponse", "response", "{\"code\":500}");
        awaitCall("genToken");
        assertNull(shadowOf(launcher.get()).getNextStartedActivity());
        answerToken("tk1", null);
        assertEquals("faq", awaitGmPage().getQueryParameter("refer"));
    }

    @Test
    public void floatButtonShowsHidesAndFollowsTheLauncher() throws Exception {
        // The float window is one extra launcher window: it follows the launcher's pause and
        // resume while it is visible, and once hidden a resume does not bring it back.
        game("ntSetFloatBtnVisible", "visible", true);
        idle();
        assertEquals(1, floatViews().size());
        launcher.pause();
        assertEquals(0, floatViews().size());
        launcher.resume();
        assertEquals(1, floatViews().size());

        game("ntSetFloatBtnVisible", "visible", false);
        idle();
        assertEquals(0, floatViews().size());
        launcher.pause().resume();
        assertEquals(0, floatViews().size());
    }

    @Test
    public void messageMarksItsMenuAndTheMenuOpensItsPage() throws Exception {
        // An incoming message naming menu_id 2 makes the button's second child visible as soon as
        // the looper runs.
        game("ntReceiveMessage", "message", "{\"msgs\":[{\"menu_id\":\"2\"}]}");
        idle();
        ViewGroup root = (ViewGroup) floatViews().get(0);
        ViewGroup button = (ViewGroup) root.getChildAt(0);
        ViewGroup menus = (ViewGroup) root.getChildAt(1);
        assertEquals(View.VISIBLE, button.getChildAt(1).getVisibility());

        // A click on the button also goes through the token round trip, and this answer's menus
        // fill the menu list.
        button.performClick();
        awaitCall("genToken");
        answerToken("tk1", new JSONArray()
                .put(new JSONObject().put("menu_id", "1").put("name", "FAQ").put("refer", "faq"))
                .put(new JSONObject().put("menu_id", "2").put("name", "Replies").put("refer", "reply")));
        idle();
        assertEquals(View.VISIBLE, menus.getVisibility());
        // The two menus give three children; the entry for the marked menu 2 carries one child
        // more than menu 1's entry.
        assertEquals(3, menus.getChildCount());
        assertEquals(1, ((ViewGroup) menus.getChildAt(0)).getChildCount());
        assertEquals(2, ((ViewGroup) menus.getChildAt(1)).getChildCount());

        // Opening the marked menu hides the button's mark and removes "2" from red_ids in the
        // gm_bridge_data preferences.
        menus.getChildAt(1).performClick();
        assertEquals("reply", awaitGmPage().getQueryParameter("refer"));
        assertEquals(View.GONE, button.getChildAt(1).getVisibility());
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("gm_bridge_data", 0)
                .getStringSet("red_ids", null).contains("2"));
    }

    @Test
    public void singleProcessSettingOpensThePageInItsOwnProcessWithTheSettings() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Binding to GMRemoteService returns the binder of a service Robolectric has set up, so
        // the page can reach it as it would across processes.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GMRemoteService.class),
                Robolectric.setupService(GMRemoteService.class).onBind(null));
        try {
            game("ntSetGMProp", "gm_webview_single_process", 1, "gmShowLoading", 1);
            String notice = "http://127.0.0.1:" + server.getAddress().getPort() + "/notice";
            game("ntOpenGMPage", "refer", notice);
            Intent intent = awaitStarted(launcher.get());
            assertEquals(GMWebviewActivityEx3.class.getName(), intent.getComponent().getClassName());
            assertEquals(notice, intent.getStringExtra(GMWebviewActivity.GM_WEBVIEW_URL));

            // The static is reset after the intent is built, so the visible progress bar shows
            // that the setting reached the page by some other route than this field.
            GmSettings.GM_SHOW_LOADING = 0; // the page's process starts with the defaults
            GMWebviewActivity page = Robolectric.buildActivity(GMWebviewActivityEx3.class, intent).setup().get();
            assertEquals(View.VISIBLE, page.findViewById(R.id.progressBar).getVisibility());
            assertNotNull(GMRemoteService.callback);
        } finally {
            // GmSettings fields are static and would carry into later tests, so they are put back
            // to 0 even when an assert fails.
            GmSettings.GM_WEBVIEW_SINGLE_PROCESS = 0;
            GmSettings.GM_SHOW_LOADING = 0;
        }
    }

    /**
     * Opens a page directly with a ready token, skipping the genToken round trip.
     */
    private GMWebviewActivity openPage() {
        Intent intent = new Intent(launcher.get(), GMWebviewActivity.class)
                .putExtra(GMWebviewActivity.GM_WEBVIEW_URL, host + "?token=tk1");
        return Robolectric.buildActivity(GMWebviewActivity.class, intent).setup().get();
    }

    private static void pageGoesTo(String url) {
        WebView webView = GMWebviewActivity.mWebView;
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    @Test
    public void pageExtendCallsReachTheGameAndTicketComesBack() throws Exception {
        openPage();
        // The extend path name becomes the game call's methodId with a gm prefix, and the
        // URL-decoded params JSON fields appear as top-level keys of that call.
        pageGoesTo("gmbridge://extend/share?params=" + Uri.encode("{\"text\":\"hi\"}"));
        JSONObject share = awaitCall("gmshare");
        assertEquals("hi", share.getString("text"));
        pageGoesTo("gmbridge://extend/close"); // a call with no parameters
        awaitCall("gmclose");

        // The callback parameter names the JavaScript function; the game's getUserTicketRes4gm
        // result is passed to it inside a typeof guard, so a missing function is skipped.
        pageGoesTo("gmbridge://getUserTicket?callback=onTicket");
        game("getUserTicketRes4gm", "result", "ticket42");
        assertEquals("javascript:typeof onTicket !== 'undefined' && onTicket('ticket42')",
                shadowOf(GMWebviewActivity.mWebView).getLastEvaluatedJavascript());
    }

    @Test
    public void pageMessagesReachTheGameAndItsAnswerReachesThePage() throws Exception {
        GMWebviewActivity page = openPage();
        // The page's identifier reaches the game as callback_id, and reqData is passed on as an
        // object.
        page.postMsgToNative("{\"methodId\":\"ngwebview_notify_native\",\"identifier\":\"cb7\","
                + "\"reqData\":{\"event\":\"close_chat\"}}");
        JSONObject notify = awaitCall("ngwebview_notify_native");
        assertEquals("cb7", notify.getString("callback_id"));
        assertEquals("close_chat", notify.getJSONObject("reqData").getString("event"));

        // An answer carrying the same callback_id goes to window.UniSDKNativeCallback, with the
        // result as a quoted JSON string.
        game("NGWebViewCallbackToWeb", "callback_id", "cb7", "result", "done");
        idle();
        String js = shadowOf(GMWebviewActivity.mWebView).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("javascript:window.UniSDKNativeCallback('cb7', '{"));
        assertTrue(js, js.contains("\"result\":\"done\""));
    }

    @Test
    public void pickedImageIsUploadedToTheGmServerAndThePageGetsTheAnswer() throws Exception {
        GMWebviewActivity page = openPage();
        String endpoint = "http://127.0.0.1:" + server.getAddress().getPort() + "/csa/upload/image";
        pageGoesTo("gmbridge://csa/upload/image?url=" + Uri.encode(endpoint) + "&callback=onUpload");
        // Choosing the first item of the dialog is expected to start an ACTION_PICK request; the
        // loop goes through every activity started for a result and keeps that one.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent pick = null;
        for (ShadowActivity.IntentForResult started; (started = shadowOf(page).getNextStartedActivityForResult()) != null; ) {
            if (Intent.ACTION_PICK.equals(started.intent.getAction())) {
                pick = started.intent;
            }
        }
        assertNotNull(pick);

        // A 64 by 48 PNG in the page's cache dir stands for the image the user picked.
        File img = new File(page.getCacheDir(), "picked.png");
        FileOutputStream out = new FileOutputStream(img);
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // As soon as the pick result arrives, the page is told 'uploading', before any network
        // answer.
        shadowOf(page).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(img)));
        assertEquals("javascript:typeof onUpload !== 'undefined' && onUpload('uploading')",
                shadowOf(GMWebviewActivity.mWebView).getLastEvaluatedJavascript());

        byte[] body = uploads.poll(5, TimeUnit.SECONDS);
        assertNotNull(body);
        // ISO-8859-1 turns each byte into one char, so the binary image data cannot upset the
        // search for the multipart file field.
        assertTrue(new String(body, "ISO-8859-1").contains("name=\"file\""));
        String answer = "javascript:typeof onUpload !== 'undefined' && onUpload('{\"code\":0,\"img\":\"/img/1.jpg\"}')";
        // The server's answer comes back on another thread, so the looper is idled until the
        // callback carries the server's JSON or 5 s pass.
        long end = System.currentTimeMillis() + 5000;
        while (!answer.equals(shadowOf(GMWebviewActivity.mWebView).getLastEvaluatedJavascript())
                && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(10);
        }
        assertEquals(answer, shadowOf(GMWebviewActivity.mWebView).getLastEvaluatedJavascript());
    }
}
