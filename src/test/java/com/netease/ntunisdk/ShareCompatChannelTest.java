/*
 * Launches GameActivity, asks the ngshare_compat channel to share by sending ntExtendFunc JSON
 * with methodId ntShare, and inspects the intents the activity started. shareResults collects each
 * onShareFinished value, and an empty list means the share is still open. install adds a bare
 * PackageInfo so the channel finds the target app. gameImage writes a file under the external
 * files dir, which is served through the compat FileProvider.
 */
package com.netease.ntunisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import androidx.core.content.FileProvider;

import com.epicgames.ue4.GameActivity;
import com.netease.ntunisdk.base.OnShareListener;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The game shares through ngshare_compat with ntExtendFunc("ntShare"); the system share intent goes to the channel's app. */
@RunWith(RobolectricTestRunner.class)
public class ShareCompatChannelTest {
    /**
     * LINE's package is both the app installed for channel 114 and the id in the store link when
     * it is missing.
     */
    private static final String LINE = "jp.naver.line.android";

    private final List<Boolean> shareResults = new ArrayList<>();
    private ActivityController<GameActivity> launcher;

    @Before
    public void startApp() {
        // FileProvider keeps each authority's roots for the process; Robolectric gives every test new storage folders
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // AsyncTask work runs inline on the calling thread, so the share is prepared before
        // ntExtendFunc returns; the override is static, which is why @After clears it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        launcher = Robolectric.buildActivity(GameActivity.class).setup();
        SdkMgr.getInst().setShareListener(new OnShareListener() {
            @Override
            public void onShareFinished(boolean success) {
                shareResults.add(success);
            }
        });
    }

    @After
    public void resetExecutor() {
        // null restores the default executor, so later tests don't keep running AsyncTasks inline.
        ShadowPausedAsyncTask.overrideExecutor(null);
    }

    private static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    private File gameImage() throws Exception {
        // The nanoTime suffix makes each file name unique; the first test compares it with the
        // last path segment of the stream URI.
        File image = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "share_" + System.nanoTime() + ".png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A few bytes are written so the file exists and is not empty.
            out.write("\u0089PNG".getBytes("ISO-8859-1"));
        }
        return image;
    }

    private static void share(JSONObject info) throws Exception {
        // put adds methodId to the caller's own JSON object and returns it; idling the main looper
        // then runs posted tasks, so started intents and toasts can be checked.
        SdkMgr.getInst().ntExtendFunc(info.put("methodId", "ntShare").toString());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static JSONObject image(File file, int shareChannel) throws Exception {
        return new JSONObject().put("type", "TYPE_IMAGE").put("image", file.getPath())
                .put("text", "my score").put("shareChannel", shareChannel);
    }

    private ShadowActivity game() {
        return shadowOf(launcher.get());
    }

    @Test
    public void imageToAnInstalledAppStartsTheShareIntentForIt() throws Exception {
        install(LINE);
        File file = gameImage();

        share(image(file, 114));

        // For an installed app, the share arrives as a chooser that wraps an ACTION_SEND pinned to
        // that app's package.
        Intent chooser = game().getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(LINE, send.getPackage());
        assertEquals("image/*", send.getType());
        assertEquals("my score", send.getStringExtra(Intent.EXTRA_TEXT));
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is a content URI from the compat FileProvider authority, not a plain file
        // path.
        assertEquals("com.netease.ma100asia.compat.fileprovider", stream.getAuthority());
        assertEquals(file.getName(), stream.getLastPathSegment());
        // No result yet: the share stays open until the player comes back to the game.
        assertTrue(shareResults.isEmpty());
    }

    @Test
    public void imageToAnAppNotInstalledFailsAndOpensItsStorePage() throws Exception {
        // LINE is not installed here, so the share fails at once, exactly one store-page VIEW
        // intent is started, and a toast names the app.
        share(image(gameImage(), 114));

        assertEquals(1, shareResults.size());
        assertFalse(shareResults.get(0));
        Intent store = game().getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + LINE, store.getDataString());
        // null here proves no second activity was started.
        assertNull(game().getNextStartedActivity());
        assertEquals("LINE is not installed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void appWithAShareActivityGetsItDirectly() throws Exception {
        install("com.facebook.katana");

        share(image(gameImage(), 108));

        // Channel 108 starts the send intent directly, with no chooser, on an explicit component
        // in the app.
        Intent send = game().getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.facebook.katana", send.getComponent().getPackageName());
        assertEquals("com.facebook.composer.shareintent.ImplicitShareIntentHandlerDefaultAlias", send.getComponent().getClassName());
    }

    @Test
    public void channelsWithoutARowGoToThePlainChooserOrToNoApp() throws Exception {
        JSONObject link = new JSONObject().put("type", "TYPE_LINK").put("link", "https://game.example/invite")
                .put("text", "join me");

        // The link JSON is copied through toString so the shareChannel set on one copy does not
        // leak into the other. Channel 99 gives a chooser with no package, and the text is joined
        // as "text: link".
        share(new JSONObject(link.toString()).put("shareChannel", 99));
        Intent any = game().getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertNull(any.getPackage());
        assertEquals("text/plain", any.getType());
        assertEquals("join me: https://game.example/invite", any.getStringExtra(Intent.EXTRA_TEXT));

        // Channel 777 still starts a chooser, but its send intent is pinned to a package name that
        // no installed app has.
        share(new JSONObject(link.toString()).put("shareChannel", 777));
        Intent none = game().getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("has.no.this.package", none.getPackage());
    }

    @Test
    public void missingFilesAndRemoteVideosFailTheShare() throws Exception {
        install(LINE);

        // Three failing requests: a missing image file, a video given as an http URL, and JSON
        // with no type. Each reports false, and none starts an activity.
        share(image(new File(RuntimeEnvironment.getApplication().getFilesDir(), "gone.png"), 114));
        share(new JSONObject().put("type", "TYPE_VIDEO").put("videoUrl", "http://game.example/clip.mp4").put("shareChannel", 114));
        share(new JSONObject().put("shareChannel", 114));

        assertEquals(3, shareResults.size());
        assertFalse(shareResults.get(0) || shareResults.get(1) || shareResults.get(2));
        assertNull(game().getNextStartedActivityForResult());
    }

    @Test
    public void backInTheGameTheShareEnds() throws Exception {
        install(LINE);
        share(image(gameImage(), 114));
        assertTrue(shareResults.isEmpty());

        // Pausing and resuming the game stands for coming back from the share app; idling 600 ms
        // runs the delayed main-looper task that then ends the share with false.
        launcher.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

        assertEquals(1, shareResults.size());
        assertFalse(shareResults.get(0));
    }

    @Test
    public void hasPlatformAnswersByAppName() {
        install(LINE);
        // The compat channel is looked up under the key "ngshare_compat" in the main SdkBase's map
        // of channels.
        SdkBase compat = (SdkBase) ((SdkBase) SdkMgr.getInst()).getSdkInstMap().get("ngshare_compat");

        // hasPlatform takes an app name: LINE is installed, so it answers true; kakaotalk is known
        // but not installed, and nosuchapp is unknown, so both answer false.
        assertTrue(compat.hasPlatform("LINE"));
        assertFalse(compat.hasPlatform("kakaotalk"));
        assertFalse(compat.hasPlatform("nosuchapp"));
    }
    @Test
    public void backToGameButtonFloatsOverTheShareAppOnceTheOverlayIsAllowed() throws Exception {
        install(LINE);
        GameActivity activity = launcher.get();
        // Declaring SYSTEM_ALERT_WINDOW and turning on the back-button feature while overlays are
        // refused makes the share ask for the overlay permission first.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).requestedPermissions =
                new String[]{Manifest.permission.SYSTEM_ALERT_WINDOW};
        SdkMgr.getInst().setFeature("NGSHARE_COMPAT_BACK_GAME_BTN", true);
        ShadowSettings.setCanDrawOverlays(false);

        share(image(gameImage(), 114));
        Intent ask = game().getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.getAction());
        assertEquals("package:com.netease.ma100asia", ask.getDataString());

        // Overlays are allowed before the RESULT_OK is delivered; idling 2 seconds lets the share
        // go on and start the LINE chooser.
        ShadowSettings.setCanDrawOverlays(true);
        game().receiveResult(ask, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent send = game().getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(LINE, send.getPackage());

        // Views are snapshotted before the pause, so the set difference afterwards holds exactly
        // the views that were added when the game left the foreground.
        ShadowWindowManagerImpl windows = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE));
        List<View> before = new ArrayList<>(windows.getViews());
        launcher.pause();
        List<View> floating = new ArrayList<>(windows.getViews());
        floating.removeAll(before);
        assertEquals(1, floating.size());
        // Clicking the floating button starts GameActivity through the application context and
        // removes the button from the window manager.
        floating.get(0).performClick();
        Intent back = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), back.getComponent().getClassName());
        assertFalse(windows.getViews().contains(floating.get(0)));
    }
}
