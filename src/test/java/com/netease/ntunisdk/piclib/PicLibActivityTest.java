/*
 * Robolectric tests of the picture library opened by a game call. Each test seeds a fake
 * MediaStore provider with two PNGs written to the cache folder, and registers their bytes with
 * the content resolver. It then starts GameActivity and records two things: the permission replies
 * that reach the library, and what the game's extend-function listener receives. A test opens
 * PicLibActivity from the intent the launcher started and answers the permission request. It then
 * picks, edits or cancels in the album, and hands the library's result to the launcher to read the
 * single JSON the game gets. The last test checks how a permission reply's fields decide
 * "granted".
 */
package com.netease.ntunisdk.piclib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.epicgames.ue4.GameActivity;
import com.netease.ntunisdk.base.OnExtendFuncListener;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.piclib.utils.PermissionRequest;
import com.netease.ntunisdk.piclib.utils.ResUtil;
import com.netease.ntunisdk.piclib.utils.UniExtendFuncHandler;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The game opens the picture library through UniSDK from the launcher; the app's permission kit asks on the launcher
 * and the test answers the system's permission dialog for the user.
 */
@RunWith(RobolectricTestRunner.class)
public class PicLibActivityTest {
    /** the system's MediaStore with the two pictures of the test: rows from this provider, the files' bytes
     *  through the content resolver (addPicture); the camera app's pictures, which this app may read but not write */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Static so the provider instance Robolectric creates and the test share them. Indexes
         * match: files.get(i) has size sizes.get(i).
         */
        static final List<File> files = new ArrayList<>();
        static final List<int[]> sizes = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Columns follow the projection asked for, so any column the library requests exists;
            // names not handled below read as 0.
            MatrixCursor cursor = new MatrixCursor(projection);
            // the files table only: no thumbnails
            for (int i = 0; uri.getPath().endsWith("/file") && i < files.size(); i++) {
                // The loop condition gives every table other than files an empty cursor with the
                // requested columns.
                Object[] row = new Object[projection.length];
                for (int c = 0; c < projection.length; c++) {
                    switch (projection[c]) {
                        // 1-based, so row i matches the URI addPicture registered for file i+1;
                        // tall.png is id 2, .../media/2.
                        case "_id": row[c] = i + 1; break;
                        case "_data": row[c] = files.get(i).getAbsolutePath(); break;
                        case "mime_type": row[c] = "image/png"; break;
                        // Reads the stored size; one test sets 0,0 here so the library has to
                        // measure the file itself.
                        case "width": row[c] = sizes.get(i)[0]; break;
                        case "height": row[c] = sizes.get(i)[1]; break;
                        case "_size": row[c] = files.get(i).length(); break;
                        case "bucket_display_name": row[c] = "Camera"; break;
                        case "_display_name": row[c] = files.get(i).getName(); break;
                        default: row[c] = 0;
                    }
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI reports image/png, the one mime type the rows carry.
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Every write throws; the measured-size test expects the library to send the picture
            // all the same.
            throw new SecurityException(uri + " belongs to the camera app");
        }
    }

    private GameActivity launcher;
    private final List<JSONObject> gameReceived = new ArrayList<>();
    /** the permission kit's replies that reach the picture library */
    private final List<JSONObject> replies = new ArrayList<>();
    /**
     * Kept in a field so tearDown unregisters the same instance that setUp registered.
     */
    private final UniExtendFuncHandler.IExtendFuncListener replyListener = replies::add;
    private ShadowActivity.IntentForResult started;
    private ActivityController<PicLibActivity> picLib;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The lists are static, so they are emptied before this test adds its two pictures.
        MediaStoreProvider.files.clear();
        MediaStoreProvider.sizes.clear();
        // wide.png is 80 by 40 and tall.png is 30 by 60. This order fixes album positions 0 and 1,
        // and media ids 1 and 2.
        addPicture(app, "wide.png", 80, 40);
        addPicture(app, "tall.png", 30, 60);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // a new app process: FileProvider would keep the folders of the last test's app
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();

        launcher = Robolectric.buildActivity(GameActivity.class).setup().get();
        // Registered before any game call so the first permission reply is caught.
        UniExtendFuncHandler.register(replyListener);
        SdkMgr.getInst().setExtendFuncListener(new OnExtendFuncListener() {
            @Override
            public void onExtendFuncCall(String json) {
                try {
                    // Only valid JSON is kept; resultToGame expects exactly one entry.
                    gameReceived.add(new JSONObject(json));
                } catch (Exception ignored) {
                }
            }
        });
    }

    @After
    public void tearDown() {
        UniExtendFuncHandler.unregister(replyListener);
        if (picLib != null) {
            // Runs the library's remaining lifecycle so it ends with the test.
            picLib.pause().stop().destroy();
        }
        // Glide keeps a process-wide instance; tearing it down stops it carrying over to the next
        // test.
        Glide.tearDown();
    }

    private static void addPicture(Application app, String name, int width, int height) throws Exception {
        File file = new File(app.getCacheDir(), name);
        // An all-black RGB image of the given size written as a real PNG, so the file has genuine
        // bytes and dimensions.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        MediaStoreProvider.files.add(file);
        MediaStoreProvider.sizes.add(new int[]{width, height});
        // The id is the list size after adding, so the first picture is .../media/1 and the second
        // .../media/2, matching _id in the provider.
        Uri uri = Uri.parse("content://media/external/images/media/" + MediaStoreProvider.files.size());
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** the game's call; PicLibActivity starts from the launcher with it */
    private PicLibActivity open(String call) {
        SdkMgr.getInst().ntExtendFunc(call);
        // The started intent is kept so the library's result can later be handed back against it.
        started = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(PicLibActivity.class.getName(), started.intent.getComponent().getClassName());
        // Built from that intent so the library sees the game's call parameters.
        picLib = Robolectric.buildActivity(PicLibActivity.class, started.intent).setup();
        return picLib.get();
    }

    /** the user's answer in the system's permission dialog the kit opened on the launcher */
    private void answer(boolean grant) {
        ShadowActivity.PermissionsRequest asked = shadowOf(launcher).getLastRequestedPermission();
        // One result per requested permission. A new int array holds 0, which is
        // PERMISSION_GRANTED, so only the denial needs filling.
        int[] results = new int[asked.requestedPermissions.length];
        if (grant) {
            // The app's permission state is changed as well as the result array, so later
            // permission checks agree with the answer.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        } else {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(asked.requestedPermissions);
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        launcher.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
    }

    /** the picture library's result goes back to the launcher, as Android hands it */
    private JSONObject resultToGame() {
        PicLibActivity activity = picLib.get();
        assertTrue(activity.isFinishing());
        ShadowActivity shadow = shadowOf(activity);
        // Passes the finished library's result code and intent to the launcher, paired with the
        // request it started.
        shadowOf(launcher).receiveResult(started.intent, shadow.getResultCode(), shadow.getResultIntent());
        // A library session must send the game exactly one message.
        assertEquals(1, gameReceived.size());
        return gameReceived.get(0);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds, each a 10 ms sleep plus 20 ms of looper time: about 5 s of real time
        // and 10 s of looper clock. The sleep lets other threads progress.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // Checked once more so a timeout fails with the condition still false.
        assertTrue(condition.getAsBoolean());
    }

    private View find(String id) {
        // Views are found by resource name through ResUtil rather than through R constants.
        return picLib.get().findViewById(ResUtil.getIdId(picLib.get(), id));
    }

    /** the album list once the two pictures are loaded and laid out */
    private RecyclerView album() throws InterruptedException {
        waitFor(() -> {
            RecyclerView rv = (RecyclerView) find("rv_us_pic_lib_local_media");
            // Waits until both pictures are in the adapter and the second view holder is laid out,
            // so clicks at positions 0 and 1 find a view.
            return rv != null && rv.getAdapter().getItemCount() == 2 && rv.findViewHolderForAdapterPosition(1) != null;
        });
        return (RecyclerView) find("rv_us_pic_lib_local_media");
    }

    private static void click(RecyclerView rv, int position, String id) {
        View item = rv.findViewHolderForAdapterPosition(position).itemView;
        // Clicks the child with the given id inside the item; the tests use one id to select a
        // picture and another to open it.
        item.findViewById(ResUtil.getIdId(item.getContext(), id)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void openAlbumSendsBothPickedPicturesToTheGame() throws Exception {
        open("{\"channel\":\"pic_edit\",\"methodId\":\"openAlbum\",\"type\":\"image\",\"maxNum\":9}");
        // The kit asks on the launcher, not on the library, and only for the images permission.
        assertArrayEquals(new String[]{Manifest.permission.READ_MEDIA_IMAGES},
                shadowOf(launcher).getLastRequestedPermission().requestedPermissions);
        // no album before the answer
        assertEquals(0, ((ViewGroup) find("fl_pic_lib_container")).getChildCount());

        answer(true);
        assertEquals(1, replies.size());
        assertEquals("pic_edit", replies.get(0).getString("requestChannel"));
        assertEquals("0", replies.get(0).getString("result"));
        RecyclerView rv = album();
        click(rv, 0, "fl_us_pic_lib_media_selected_click");
        click(rv, 1, "fl_us_pic_lib_media_selected_click");
        find("bt_us_pic_lib_show_send").performClick();
        shadowOf(Looper.getMainLooper()).idle();

        JSONObject result = resultToGame();
        assertEquals("openAlbum", result.getString("methodId"));
        // Code 1 marks pictures sent; the tests below expect 0 for a closed album and -1 for a
        // refused permission.
        assertEquals(1, result.getInt("code"));
        JSONArray entries = result.getJSONArray("result");
        assertEquals(2, entries.length());
        assertEquals(MediaStoreProvider.files.get(0).getAbsolutePath(), entries.getJSONObject(0).getString("path"));
        assertEquals(MediaStoreProvider.files.get(1).getAbsolutePath(), entries.getJSONObject(1).getString("path"));
        // Media id 2 comes from the order in which addPicture registered the pictures.
        assertEquals("content://media/external/images/media/2", entries.getJSONObject(1).getString("uri"));
    }

    /** a picture MediaStore keeps no size for: the library measures it, and sends it although it may not store the size */
    @Test
    public void aPictureWithNoStoredSizeIsMeasuredAndSent() throws Exception {
        // Index 1 is tall.png; with 0,0 stored, the expected 30 by 60 can only come from measuring
        // the file.
        MediaStoreProvider.sizes.set(1, new int[]{0, 0});
        open("{\"channel\":\"pic_edit\",\"methodId\":\"openAlbum\",\"type\":\"image\",\"maxNum\":9}");
        answer(true);
        click(album(), 1, "fl_us_pic_lib_media_selected_click");
        find("bt_us_pic_lib_show_send").performClick();
        // Waits for the finish rather than idling once, since measuring may run beyond one pass of
        // the looper.
        waitFor(() -> picLib.get().isFinishing());

        JSONObject sent = resultToGame().getJSONArray("result").getJSONObject(0);
        assertEquals(30, sent.getInt("width"));
        assertEquals(60, sent.getInt("height"));
    }

    @Test
    public void editScreenCropsThePictureAndSendsTheEditedFile() throws Exception {
        // singleSelected with supportImageEdit and a 1:1 clipRatio makes opening a picture lead to
        // the crop screen.
        open("{\"channel\":\"pic_edit\",\"methodId\":\"openAlbum\",\"type\":\"image\",\"singleSelected\":true,"
                + "\"supportImageEdit\":true,\"clipRatio\":\"1:1\"}");
        answer(true);
        // v_us_pic_lib_click opens the picture, unlike the selection box the other tests click.
        click(album(), 0, "v_us_pic_lib_click");
        // Done is pressed only once the crop bar is shown.
        waitFor(() -> find("rl_us_pic_lib_edit_crop_func_b") != null
                && find("rl_us_pic_lib_edit_crop_func_b").getVisibility() == View.VISIBLE);
        find("iv_us_pic_lib_edit_crop_done").performClick();
        waitFor(() -> picLib.get().isFinishing());

        JSONObject result = resultToGame();
        assertEquals(1, result.getInt("code"));
        JSONArray entries = result.getJSONArray("result");
        assertEquals(1, entries.length());
        JSONObject edited = entries.getJSONObject(0);
        File file = new File(edited.getString("path"));
        // The edited file is named after its source plus _edited_, and its uri goes through the
        // app's own FileProvider authority.
        assertTrue(file.getName(), file.getName().startsWith("wide.png_edited_"));
        assertTrue(edited.getString("uri").startsWith("content://com.netease.ma100asia.piclib.OtherWayFileProvider/"));
        // the 2:1 picture cut to the 1:1 box, written as the file the game gets
        BufferedImage image = ImageIO.read(file);
        // wide.png is 80 by 40, so a 1:1 crop gives equal sides; the reported width and height
        // must match the file written.
        assertEquals(image.getWidth(), image.getHeight());
        assertEquals(image.getWidth(), edited.getInt("width"));
        assertEquals(image.getHeight(), edited.getInt("height"));
    }

    @Test
    public void refusedPermissionAnswersTheGameWithMinusOne() throws Exception {
        open("{\"channel\":\"pic_edit\",\"methodId\":\"openAlbum\",\"type\":\"image\"}");
        answer(false);
        // refused for good: the kit offers the app's settings with the library's reason, the user cancels
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(ResUtil.getString(picLib.get(), "picedit_reject_permission_of_storage_tip"),
                shadowOf(settings).getMessage().toString());
        // Cancelling the settings offer is what finishes the library with code -1 and an empty
        // list.
        settings.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        JSONObject result = resultToGame();
        assertEquals(-1, result.getInt("code"));
        assertEquals(0, result.getJSONArray("result").length());
    }

    @Test
    public void singleSelectionKeepsOnlyTheLastPick() throws Exception {
        open("{\"channel\":\"pic_edit\",\"methodId\":\"openAlbum\",\"type\":\"image\",\"singleSelected\":true}");
        answer(true);
        RecyclerView rv = album();
        click(rv, 0, "fl_us_pic_lib_media_selected_click");
        // In single selection the second pick replaces the first, so only tall.png is sent.
        click(rv, 1, "fl_us_pic_lib_media_selected_click");
        find("bt_us_pic_lib_show_send").performClick();
        shadowOf(Looper.getMainLooper()).idle();

        JSONArray entries = resultToGame().getJSONArray("result");
        assertEquals(1, entries.length());
        assertEquals("tall.png", entries.getJSONObject(0).getString("name"));
    }

    @Test
    public void closingTheAlbumAnswersTheGameWithNoPictures() throws Exception {
        open("{\"channel\":\"pic_edit\",\"methodId\":\"openAlbum\",\"type\":\"image\"}");
        answer(true);
        click(album(), 0, "fl_us_pic_lib_media_selected_click");
        // Cancelling after a pick still sends code 0 with an empty list.
        find("iv_us_pic_lib_show_cancel").performClick();
        shadowOf(Looper.getMainLooper()).idle();

        JSONObject result = resultToGame();
        assertEquals(0, result.getInt("code"));
        assertEquals(0, result.getJSONArray("result").length());
    }

    @Test
    public void permissionReplyCountsAsGrantedOnlyWhenEveryPermissionIs() throws Exception {
        // result holds one code per permission, comma-separated. Only respCode 0 with every code 0
        // counts as granted; a -1 or -2 entry, a non-zero respCode or a missing result each count
        // as refused.
        assertTrue(PermissionRequest.handleRequestResult(new JSONObject("{\"respCode\":0,\"result\":\"0,0\"}")));
        assertFalse(PermissionRequest.handleRequestResult(new JSONObject("{\"respCode\":0,\"result\":\"0,-1\"}")));
        assertFalse(PermissionRequest.handleRequestResult(new JSONObject("{\"respCode\":0,\"result\":\"-2\"}")));
        assertFalse(PermissionRequest.handleRequestResult(new JSONObject("{\"respCode\":1,\"result\":\"0\"}")));
        assertFalse(PermissionRequest.handleRequestResult(new JSONObject("{\"respCode\":0}")));
    }
}
