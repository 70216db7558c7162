/*
 * Drives the catch_screenshot channel through SdkMgr.ntExtendFunc and collects every JSON answer
 * it sends back through the extend listener. A small ContentProvider registered under the
 * MediaStore authority stands in for the system's image store. takeScreenshot inserts a pending
 * row, writes the bytes through the resolver, then publishes the row, and each insert and update
 * sends a change notification the channel can observe. Tests filter the collected answers by
 * methodId to check registration, permission handling, folder filtering and foreground state.
 * AsyncTasks run inline and the main looper is idled by hand, so answers are in the list by the
 * time they are read.
 */
package com.netease.ntunisdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.epicgames.ue4.GameActivity;
import com.netease.ntunisdk.base.OnExtendFuncListener;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.catchscreen.RespUtil;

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
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The game registers catch_screenshot through ntExtendFunc; screenshots the system adds to MediaStore reach its extend
 * listener. Class and test names stay clear of the channel's path keywords (screenshot, snapshot ...): Robolectric's
 * storage folder is named after them.
 */
@RunWith(RobolectricTestRunner.class)
public class CatchScreenChannelTest {

    /** The system's media store as far as a screenshot goes: a row per image, its file under its relative path. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Rows stay in insert order and nothing is removed, so a row's id is its index plus one;
         * the first insert gets _ID 1 and sits at index 0.
         */
        private final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            // Returning true marks the provider as loaded; it has no setup of its own.
            return true;
        }

        private ContentValues row(Uri uri) {
            // parseId reads the number at the end of the uri, so an item uri ending in 3 maps to
            // index 2.
            return rows.get((int) ContentUris.parseId(uri) - 1);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The caller's values are copied, so later changes to the caller's ContentValues leave
            // the stored row alone.
            ContentValues row = new ContentValues(values);
            row.put(MediaStore.Images.Media._ID, rows.size() + 1);
            // When no DATA path is given, as in takeScreenshot, one is built from external
            // storage, RELATIVE_PATH and DISPLAY_NAME, and its folder is created;
            // "Pictures/Screenshots" with "Screenshot_1.png" gives
            // <external>/Pictures/Screenshots/Screenshot_1.png, the file openFile later opens.
            if (!row.containsKey(MediaStore.Images.Media.DATA)) {
                File dir = new File(Environment.getExternalStorageDirectory(), row.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
                dir.mkdirs();
                row.put(MediaStore.Images.Media.DATA, new File(dir, row.getAsString(MediaStore.Images.Media.DISPLAY_NAME)).getPath());
            }
            rows.add(row);
            // The new row count equals the id just assigned, so the returned uri addresses the row
            // that was just stored.
            Uri item = ContentUris.withAppendedId(uri, rows.size());
            // Observers are told of the item uri at once, while the row still has IS_PENDING 1 and
            // its file is empty.
            getContext().getContentResolver().notifyChange(item, null);
            return item;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            row(uri).putAll(values);
            // The new values are merged into the existing row, and observers get a second change;
            // takeScreenshot uses this to clear IS_PENDING once the file is written. It always
            // reports one row changed.
            getContext().getContentResolver().notifyChange(uri, null);
            return 1;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The cursor's columns are exactly the caller's projection, so callers must pass one.
            MatrixCursor cursor = new MatrixCursor(projection);
            // selection, selectionArgs and sortOrder are ignored; the order is fixed by the branch
            // below.
            List<ContentValues> found = new ArrayList<>();
            // A uri ending in digits addresses a single row; any other uri, such as the collection
            // uri, lists every row.
            if (uri.getLastPathSegment().matches("\\d+")) {
                found.add(row(uri));
            } else {
                for (int i = rows.size() - 1; i >= 0; i--) {  // newest first
                    found.add(rows.get(i));
                }
            }
            for (ContentValues row : found) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    // A column the row lacks comes back as null rather than failing the query.
                    values[i] = row.get(projection[i]);
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                // The row's DATA file is opened with the caller's mode string; "w" opens it
                // write-only, creating and truncating it.
                return ParcelFileDescriptor.open(new File(row(uri).getAsString(MediaStore.Images.Media.DATA)),
                        ParcelFileDescriptor.parseMode(mode));
            } catch (Exception e) {
                // The checked exception from opening the file is rethrown unchecked, because
                // openFile declares none.
                throw new IllegalStateException(e);
            }
        }

        @Override
        public String getType(Uri uri) {
            // Every uri reports png, whatever MIME_TYPE its row holds.
            return "image/png";
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // Nothing is ever deleted, which keeps ids equal to positions for row().
            return 0;
        }
    }

    /**
     * Parsed answers in arrival order; answers(methodId) filters this list.
     */
    private final List<JSONObject> received = new ArrayList<>();
    private ActivityController<GameActivity> launcher;
    private ContentResolver resolver;

    @Before
    public void startApp() {
        // as Android 14+ does for an app targeting it: a receiver of other apps' broadcasts must say it is exported
        System.setProperty("robolectric.validateReceiverExportFlags", "true");
        // An AsyncTask's background step runs on the calling thread instead of a pool, for the
        // rest of this test.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The fake provider is installed before the activity starts, so every resolver call to the
        // media store authority reaches it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The controller is kept, not only the activity, so tests can pause, stop, restart and
        // resume the game.
        launcher = Robolectric.buildActivity(GameActivity.class).setup();
        // Every answer must be valid JSON; a malformed one fails the test with the raw text as the
        // message.
        SdkMgr.getInst().setExtendFuncListener(new OnExtendFuncListener() {
            @Override
            public void onExtendFuncCall(String json) {
                try {
                    received.add(new JSONObject(json));
                } catch (Exception e) {
                    throw new AssertionError(json, e);
                }
            }
        });
    }

    @After
    public void resetExecutor() {
        // The property and the AsyncTask executor are both reset, so the next test class starts
        // with Robolectric's defaults.
        System.clearProperty("robolectric.validateReceiverExportFlags");
        ShadowPausedAsyncTask.overrideExecutor(null);
    }

    private static void grantMediaPermission() {
        // The grant is made on the application's shadow, so permission checks made through the app
        // context pass from here on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
    }

    private static void call(String methodId) {
        // The request JSON is built by hand and methodId is inserted as is, so it must not contain
        // quotes or backslashes.
        SdkMgr.getInst().ntExtendFunc("{\"channel\":\"catch_screenshot\",\"methodId\":\"" + methodId + "\"}");
    }

    /** as the system's screenshot service saves one: a pending row, the png written through the resolver, then published */
    private byte[] takeScreenshot(String relativePath, String name) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, relativePath);
        values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        values.put(MediaStore.Images.Media.IS_PENDING, 1);
        // The insert creates the pending row and sends the first change notification.
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // The name is part of the content, so each shot has different bytes and a test can tell
        // which file the channel reported; ISO-8859-1 maps each char to one byte.
        byte[] png = ("\u0089PNG screenshot " + name).getBytes("ISO-8859-1");
        // closing the stream closes the descriptor (ParcelFileDescriptor.close needs java.io opened to reflection)
        try (FileOutputStream out = new FileOutputStream(resolver.openFileDescriptor(uri, "w").getFileDescriptor())) {
            out.write(png);
        }
        values = new ContentValues();
        values.put(MediaStore.Images.Media.IS_PENDING, 0);
        // Clearing IS_PENDING sends the second change, this time with the file complete.
        resolver.update(uri, values, null, null);
        // The paused main looper's clock moves one second ahead, so change callbacks and anything
        // posted with a delay of up to a second run before the bytes are returned.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return png;
    }

    private List<JSONObject> answers(String methodId) {
        // Matches are kept in arrival order; when nothing matches, the list is empty and get(0) on
        // it fails the test.
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject jo : received) {
            if (methodId.equals(jo.optString("methodId"))) {
                found.add(jo);
            }
        }
        return found;
    }

    private static String uniqueName() {
        // nanoTime makes each name distinct, so a shot never overwrites or reuses an earlier file.
        return "Screenshot_" + System.nanoTime() + ".png";
    }

    @Test
    public void newShotAfterRegisterReachesTheGameWithItsFile() throws Exception {
        grantMediaPermission();
        call("registerSystemScreenshot");
        // With the permission granted beforehand, the register answer must say enable true.
        assertTrue(answers("registerSystemScreenshot").get(0).getBoolean("enable"));

        String name = uniqueName();
        byte[] png = takeScreenshot("Pictures/Screenshots", name);

        // Exactly one systemScreenshot answer is expected, with respCode 0 and a file whose name
        // and bytes match what was written through the resolver.
        List<JSONObject> shots = answers("systemScreenshot");
        assertEquals(1, shots.size());
        assertEquals("catch_screenshot", shots.get(0).getString("channel"));
        assertEquals(0, shots.get(0).getInt("respCode"));
        File file = new File(shots.get(0).getString("file"));
        assertEquals(name, file.getName());
        assertArrayEquals(png, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void unregisterStopsTheShots() throws Exception {
        grantMediaPermission();
        call("registerSystemScreenshot");
        call("unregisterSystemScreenshot");
        // The unregister answer says enable false, and a shot taken after it yields no
        // systemScreenshot answer.
        assertFalse(answers("unregisterSystemScreenshot").get(0).getBoolean("enable"));

        takeScreenshot("Pictures/Screenshots", uniqueName());

        assertTrue(answers("systemScreenshot").isEmpty());
    }

    @Test
    public void onlyShotsOutsideHiddenFoldersCount() throws Exception {
        grantMediaPermission();
        call("registerSystemScreenshot");

        // The test expects a camera folder and a dot-named folder to be skipped, even when the
        // path ends in Screenshots, while a Screenrecorder folder counts.
        takeScreenshot("DCIM/Camera", "IMG_" + System.nanoTime() + ".jpg");
        takeScreenshot("Pictures/.thumbnails/Screenshots", uniqueName());
        assertTrue(answers("systemScreenshot").isEmpty());

        String name = "Screenrecord_" + System.nanoTime() + ".png";
        takeScreenshot("DCIM/Screenrecorder", name);
        assertEquals(1, answers("systemScreenshot").size());
        assertEquals(name, new File(answers("systemScreenshot").get(0).getString("file")).getName());
    }

    @Test
    public void shotTakenBeforeThePermissionArrivesOnceTheGameGetsIt() throws Exception {
        call("registerSystemScreenshot");
        // Without the permission, register still answers, with enable false.
        assertFalse(answers("registerSystemScreenshot").get(0).getBoolean("enable"));

        String name = uniqueName();
        byte[] png = takeScreenshot("Pictures/Screenshots", name);
        // The two notifications for the shot produce exactly one onChange answer and no report.
        assertEquals(1, answers("onChange").size());
        assertTrue(answers("systemScreenshot").isEmpty());

        call("request4check");
        ShadowActivity activity = shadowOf(launcher.get());
        // request4check makes the activity ask for READ_MEDIA_IMAGES alone; the grant is set on
        // the shadow first and then handed to the activity as the system's result.
        assertArrayEquals(new String[]{Manifest.permission.READ_MEDIA_IMAGES}, activity.getLastRequestedPermission().requestedPermissions);
        grantMediaPermission();
        launcher.get().onRequestPermissionsResult(activity.getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.READ_MEDIA_IMAGES}, new int[]{0});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // After the grant, the latest register answer says enable true, and the shot taken earlier
        // is reported once with its original bytes.
        List<JSONObject> registers = answers("registerSystemScreenshot");
        assertTrue(registers.get(registers.size() - 1).getBoolean("enable"));
        List<JSONObject> shots = answers("systemScreenshot");
        assertEquals(1, shots.size());
        assertArrayEquals(png, Files.readAllBytes(new File(shots.get(0).getString("file")).toPath()));
    }

    @Test
    public void withPermissionTipsTheAppsPermissionKitAsksAndItsGrantTurnsItOn() throws Exception {
        // With this feature set, request4check must still end in a READ_MEDIA_IMAGES request, and
        // its grant must turn the channel on; the answers here are read without idling the looper.
        SdkMgr.getInst().setFeature("ENABLE_UNISDK_PERMISSION_TIPS", true);
        call("registerSystemScreenshot");
        call("request4check");
        ShadowActivity.PermissionsRequest asked = shadowOf(launcher.get()).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_MEDIA_IMAGES}, asked.requestedPermissions);
        grantMediaPermission();
        launcher.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0});

        List<JSONObject> registers = answers("registerSystemScreenshot");
        assertTrue(registers.get(registers.size() - 1).getBoolean("enable"));
    }

    @Test
    public void deniedPermissionLeavesItOffAndTellsTheGame() throws Exception {
        call("registerSystemScreenshot");
        call("request4check");
        int requestCode = shadowOf(launcher.get()).getLastRequestedPermission().requestCode;
        // A grant result of -1 is PackageManager.PERMISSION_DENIED.
        launcher.get().onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.READ_MEDIA_IMAGES}, new int[]{-1});
        shadowOf(Looper.getMainLooper()).idle();

        List<JSONObject> registers = answers("registerSystemScreenshot");
        assertFalse(registers.get(registers.size() - 1).getBoolean("enable"));
        // A denial also sends uniSDKPermissionDenied, which names the channel and lists the
        // permission first.
        JSONObject denied = answers("uniSDKPermissionDenied").get(0);
        assertEquals("catch_screenshot", denied.getString("channel"));
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, denied.getJSONArray("permissions").getString(0));

        takeScreenshot("Pictures/Screenshots", uniqueName());
        assertTrue(answers("systemScreenshot").isEmpty());
    }

    @Test
    public void shotsWhileTheGameIsInTheBackgroundAreNotReported() throws Exception {
        grantMediaPermission();
        call("registerSystemScreenshot");

        // The activity moves to the background, and a shot taken while it is there must not be
        // reported.
        launcher.pause().stop();
        takeScreenshot("Pictures/Screenshots", uniqueName());
        assertTrue(answers("systemScreenshot").isEmpty());

        launcher.restart().start().resume();
        // After resume, the looper is idled so anything posted during resume runs before the next
        // shot, which must be reported.
        shadowOf(Looper.getMainLooper()).idle();
        takeScreenshot("Pictures/Screenshots", uniqueName());
        assertEquals(1, answers("systemScreenshot").size());
    }

    @Test
    public void outOfOrderAndUnknownCallsGetTheirCodes() throws Exception {
        call("request4check");
        JSONObject check = answers("request4check").get(0);
        // request4check sent before any register gets errorCode 3, with the message RespUtil gives
        // for that code.
        assertEquals(3, check.getInt("errorCode"));
        assertEquals(RespUtil.parseErrorCode(3), check.getString("errorMsg"));

        call("takeScreenshotNow");
        JSONObject unknown = answers("takeScreenshotNow").get(0);
        // A methodId the channel does not handle gets respCode 1, with RespUtil's message for it.
        assertEquals(1, unknown.getInt("respCode"));
        assertEquals(RespUtil.parseCode(1), unknown.getString("respMsg"));

        // This is the test's first register call, so get(0) is its answer; the extra limitSize
        // field must not stop it from answering respCode 0.
        SdkMgr.getInst().ntExtendFunc("{\"channel\":\"catch_screenshot\",\"methodId\":\"registerSystemScreenshot\",\"limitSize\":\"1k\"}");
        assertEquals(0, answers("registerSystemScreenshot").get(0).getInt("respCode"));
    }
}
