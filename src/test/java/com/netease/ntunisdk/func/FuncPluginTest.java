/*
 * Drives the func plug-ins through SdkMgr's ntExtendFunc with a live GameActivity: store review
 * requests and the asset-pack calls getPackStates, fetchPack, removePack and the pack-update
 * listener. Asset packs are faked as folders under the activity's files directory, which pack()
 * builds before the request. Each test calls idle() after its requests and only then reads the
 * answers gathered by the extend listener. That listener fails the test on any answer that is not
 * JSON.
 */
package com.netease.ntunisdk.func;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.epicgames.ue4.GameActivity;
import com.netease.ntunisdk.base.OnExtendFuncListener;
import com.netease.ntunisdk.base.SdkMgr;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The game reaches the func plug-ins (the "func" lines of the channel list) through SdkMgr.getInst().ntExtendFunc
 * and reads their answers on its extend listener.
 */
@RunWith(RobolectricTestRunner.class)
public class FuncPluginTest {
    /**
     * Answers in arrival order, new for each test.
     */
    private final List<JSONObject> received = new ArrayList<>();
    private GameActivity activity;

    @Before
    public void startApp() {
        // Kept so the tests can reach this same activity's files directory, package manager and
        // started activities.
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        SdkMgr.getInst().setExtendFuncListener(new OnExtendFuncListener() {
            @Override
            public void onExtendFuncCall(String json) {
                try {
                    received.add(new JSONObject(json));
                } catch (Exception e) {
                    // Unlike the extend channel tests, text that is not JSON fails the test here,
                    // so every answer must parse.
                    throw new AssertionError(json, e);
                }
            }
        });
    }

    /** runs the main thread until the answers (posted there by the review and asset-pack tasks) are in */
    private void idle() throws InterruptedException {
        // Runs 50 rounds of 10 ms sleeps, giving other threads roughly half a second or more of
        // real time and running queued main-thread work in each round.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private File pack(String name, int bytes) throws Exception {
        // The layout is read as a pack: files/assetpacks/<name>/assets, holding one data file
        // whose size becomes the pack's downloaded bytes.
        File dir = new File(activity.getFilesDir(), "assetpacks/" + name + "/assets");
        // mkdirs must create the folder, so building the same pack name twice in one test would
        // fail here.
        assertTrue(dir.mkdirs());
        FileOutputStream out = new FileOutputStream(new File(dir, "data.bin"));
        // Only the number of bytes matters; for example, pack("maps", 300) should be reported as
        // 300 bytes downloaded.
        out.write(new byte[bytes]);
        out.close();
        // Returns the pack folder, the parent of assets, which is the path the answers report.
        return dir.getParentFile();
    }

    @Test
    public void appStoreCommentWithoutPlayStoreAnswersItCannotReachTheStore() throws Exception {
        // No app in the emulated package manager can open the store link, so the answer is a
        // failure with a message.
        SdkMgr.getInst().ntExtendFunc("{\"methodId\":\"AppStoreComment\"}");
        idle();

        assertEquals(1, received.size());
        assertEquals("AppStoreComment", received.get(0).getString("methodId"));
        assertFalse(received.get(0).getBoolean("result"));
        assertEquals("can not link to app store", received.get(0).getString("message"));
    }

    @Test
    public void appStoreCommentForAnotherAppOpensItsStorePage() throws Exception {
        // This is the store page URL expected for the appId in the request; registering a resolver
        // for exactly this intent makes the link openable.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.other.game"));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "Store";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, store);

        SdkMgr.getInst().ntExtendFunc("{\"methodId\":\"AppStoreComment\",\"appId\":\"com.other.game\"}");
        idle();

        Intent started = shadowOf(activity).getNextStartedActivity();
        // The view intent is wrapped in a chooser, and opening it sends no answer to the game.
        assertEquals(Intent.ACTION_CHOOSER, started.getAction());
        Intent target = started.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(view.getData(), target.getData());
        assertTrue(received.isEmpty());
    }

    @Test
    public void getPackStatesAnswersEachPacksStateAndLocation() throws Exception {
        File maps = pack("maps", 300);

        // Two modules are asked for, one present on disk and one not, and they are answered in one
        // message in request order.
        SdkMgr.getInst().ntExtendFunc("{\"methodId\":\"getPackStates\",\"modules\":[\"maps\",\"voices\"]}");
        idle();

        assertEquals(1, received.size());
        JSONObject answer = received.get(0);
        assertTrue(answer.getBoolean("suc"));
        JSONArray results = answer.getJSONArray("results");
        assertEquals(2, results.length());
        JSONObject mapsState = results.getJSONObject(0);
        assertEquals("maps", mapsState.getString("name"));
        assertEquals("COMPLETED", mapsState.getString("statusText"));
        // 300 is the size of the data file written by pack.
        assertEquals(300, mapsState.getLong("bytesDownloaded"));
        assertEquals(maps.getPath(), mapsState.getString("path"));
        assertEquals(maps.getPath() + "/assets", mapsState.getString("assetsPath"));
        assertEquals("STORAGE_FILES", mapsState.getString("packStorageMethodText"));
        JSONObject voicesState = results.getJSONObject(1);
        assertEquals("voices", voicesState.getString("name"));
        assertEquals("NOT_INSTALLED", voicesState.getString("statusText"));
        // A pack that is not installed carries no path fields.
        assertFalse(voicesState.has("path"));
    }

    @Test
    public void fetchPackReportsEachPacksStateToTheRegisteredListener() throws Exception {
        pack("maps", 10);
        // Pack state reports go only to a registered listener, so registering must come before
        // fetchPack.
        SdkMgr.getInst().ntExtendFunc("{\"methodId\":\"registerPackUpdateListener\"}");

        SdkMgr.getInst().ntExtendFunc("{\"methodId\":\"fetchPack\",\"modules\":[\"maps\",\"voices\"]}");
        idle();

        assertEquals(2, received.size());
        // Each pack gets its own onPackStateUpdate message, maps before voices as requested.
        JSONObject maps = received.get(0).getJSONObject("result");
        assertEquals("onPackStateUpdate", received.get(0).getString("methodId"));
        assertEquals("maps", maps.getString("name"));
        assertEquals("COMPLETED", maps.getString("statusText"));
        assertEquals("NO_ERROR", maps.getString("errorText"));
        JSONObject voices = received.get(1).getJSONObject("result");
        assertEquals("voices", voices.getString("name"));
        assertEquals("FAILED", voices.getString("statusText"));
        // A pack missing on disk is reported as a failure with this error, not as a download in
        // progress.
        assertEquals("PLAY_STORE_NOT_FOUND", voices.getString("errorText"));
    }

    @Test
    public void fetchPackReportsNothingOnceTheListenerIsGone() throws Exception {
        SdkMgr.getInst().ntExtendFunc("{\"methodId\":\"registerPackUpdateListener\"}");
        // Unregistering right after registering must leave no listener, so the fetchPack that
        // follows reports to nobody.
        SdkMgr.getInst().ntExtendFunc("{\"methodId\":\"unregisterPackUpdateListener\"}");
        SdkMgr.getInst().ntExtendFunc("{\"methodId\":\"fetchPack\",\"modules\":[\"voices\"]}");
        idle();
        assertTrue(received.isEmpty());

        // the game's activity going away clears the asset-pack listeners too
        SdkMgr.getInst().ntExtendFunc("{\"methodId\":\"registerPackUpdateListener\"}");
        // Destroy handling runs without an unregister call, yet it must still drop the listener
        // registered just before.
        SdkMgr.getInst().handleOnDestroy();
        SdkMgr.getInst().ntExtendFunc("{\"methodId\":\"fetchPack\",\"modules\":[\"voices\"]}");
        idle();
        assertTrue(received.isEmpty());
    }

    @Test
    public void removePackDeletesThePacksFiles() throws Exception {
        File maps = pack("maps", 10);

        // removePack takes a single module name, not a list.
        SdkMgr.getInst().ntExtendFunc("{\"methodId\":\"removePack\",\"module\":\"maps\"}");
        idle();

        assertEquals(1, received.size());
        assertTrue(received.get(0).getBoolean("result"));
        // The whole pack folder must be gone, not just its files.
        assertFalse(maps.exists());
    }
}
