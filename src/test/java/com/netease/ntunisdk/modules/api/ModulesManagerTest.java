/*
 * Robolectric tests of ModulesManager on a real GameActivity. Before each test, the shared
 * instance is re-initialised with a fresh activity. A callback for the gmbridgeGeneral source's
 * permission answers records each answer's JSON and the source and module it was addressed to. The
 * permission tests drive the system permission dialog and the settings screen through Robolectric
 * shadows, and check when answers arrive and what result codes they carry. The deviceInfo test
 * checks getUDID with and without the Android ID, and the "" returned for an unknown module.
 */
package com.netease.ntunisdk.modules.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.epicgames.ue4.GameActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ModulesManagerTest {
    private Activity activity;
    private final List<JSONObject> answers = new ArrayList<>();
    /** who asked and which module answered, as the callback hears them */
    private final List<String> routes = new ArrayList<>();

    @Before
    public void startApp() {
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        // reInit rather than init, because the singleton outlives each test and init would keep
        // the previous test's activity.
        ModulesManager.getInst().reInit(activity);
        // Added again in every test; the same key replaces the callback left by the previous test,
        // whose lists are gone.
        ModulesManager.getInst().addModuleCallback("gmbridgeGeneral", "permission", new ModulesCallback() {
            @Override
            public void extendFuncCallback(String source, String target, String extras) {
                routes.add(source + " > " + target);
                try {
                    answers.add(new JSONObject(extras));
                } catch (Exception e) {
                    // An answer that is not JSON fails the test at the moment it arrives.
                    throw new AssertionError(extras, e);
                }
            }
        });
    }

    private void request(String extra) {
        // extra is spliced in right after the permission name, so a non-empty value must begin
        // with a comma.
        ModulesManager.getInst().extendFunc("gmbridgeGeneral", "permission",
                "{\"methodId\":\"requestPermission\",\"permissionName\":\"android.permission.CAMERA\"" + extra + "}");
    }

    @Test
    public void permissionAnswersAtOnceWhenGrantedAndAfterThePlayersChoiceOtherwise() {
        request("");
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        // The permission is not held yet, so nothing is answered until the player decides.
        assertTrue(answers.isEmpty());

        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // The test expects "1" for a denial, addressed to the source and module the callback was
        // added for.
        assertEquals("1", answers.get(0).optString("result"));
        assertEquals("gmbridgeGeneral > permission", routes.get(0));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        request("");
        // With the permission already held, the answer arrives during extendFunc itself; -1 as the
        // default makes a missing respCode fail.
        assertEquals("0", answers.get(1).optString("result"));
        assertEquals(0, answers.get(1).optInt("respCode", -1));
    }

    @Test
    public void refusedForGoodGoesToTheSettingsAndAnswersOnReturn() {
        request(",\"gotoSetting\":\"true\",\"gotoSettingReason\":\"The camera takes your avatar.\"");
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The camera takes your avatar.", shadowOf(dialog).getMessage().toString());
        assertTrue(answers.isEmpty());
        // Consumes the permission request's started activity so the next call returns the settings
        // screen.
        shadowOf(activity).getNextStartedActivityForResult(); // the system's permission dialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets work the click queued on the main looper run before the settings screen is looked
        // for.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // ModulesManager.onActivityResult passes on only the request code, so RESULT_CANCELED does
        // not matter; "0" reflects the permission granted just before.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals("0", answers.get(0).optString("result"));
    }

    @Test
    public void deviceInfoUdidIsTheAndroidIdOrAKeptIdWithoutIt() {
        // Set before the first call so every UDID request below runs with an Android ID present.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // Asked first and compared below with a call from a different source, which must return
        // the same kept id.
        String kept = ModulesManager.getInst().extendFunc("mpay", "deviceInfo", "{\"methodId\":\"getUDID\",\"isNoAndroidId\":true}");

        assertEquals("a1b2c3d4e5f60718", ModulesManager.getInst().extendFunc("mpay", "deviceInfo", "{\"methodId\":\"getUDID\"}"));
        assertNotEquals("a1b2c3d4e5f60718", kept);
        assertEquals(kept, ModulesManager.getInst().extendFunc("orbit3.4.7", "deviceInfo", "{\"methodId\":\"getUDID\",\"isNoAndroidId\":true}"));
        assertEquals("", ModulesManager.getInst().extendFunc("mpay", "noSuchModule", "{\"methodId\":\"getUDID\"}"));
    }
}
