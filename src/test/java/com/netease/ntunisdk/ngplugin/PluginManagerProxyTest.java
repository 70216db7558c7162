/*
 * Robolectric tests of loading a skin APK through PluginManagerProxy. Each test clears the shared
 * TextCache, takes the proxy for one key and resets it. It then loads skin.apk from a file path or
 * an asset name with a SkinCheckInfo, whose MD5 list and number decide whether the skin is
 * accepted. Accepted skins replace a string and a colour and can be shown through a ProxyActivity;
 * refused ones leave the host's values. The initPlugin helper waits for the proxy's callback while
 * pumping the main looper, so every check runs after loading has ended.
 */
package com.netease.ntunisdk.ngplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.AssetManager;
import android.os.Looper;

import com.netease.ma100asia.R;
import com.netease.ntunisdk.ngplugin.common.skin.SkinCheckInfo;
import com.netease.ntunisdk.ngplugin.dynamic.TextCache;
import com.netease.ntunisdk.ngplugin.proxy.PluginManagerProxy;
import com.netease.ntunisdk.ngplugin.proxy.PluginTextProxy;
import com.netease.ntunisdk.ngplugin.skin.ProxyActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Skin plug-in loading through the proxy mpay's PluginHelper uses. */
@RunWith(RobolectricTestRunner.class)
public class PluginManagerProxyTest {
    // certificate MD5 of skin.apk (printed by make_skin_apk.sh)
    static final String SKIN_MD5 = "66e9de98c6a3ac44a749d040bfe8c256";
    /**
     * Host values the refused-skin test expects to read back when no skin applies.
     */
    static final String HOST_NAME = "ma100asia";
    static final int HOST_COLOR = 0xff9e9e9e;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Activity activity;
    private PluginManagerProxy proxy;

    @Before
    public void setUp() {
        // Cleared so texts cached during an earlier test do not carry over into this one.
        TextCache.getInstance().textHashMap.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        proxy = PluginManagerProxy.getInstance("MpayOversea");
        // getInstance hands back an object per key that outlives each test, so it is reset before
        // use.
        proxy.reset();
    }

    /**
     * Reads the skin.apk resource next to this class; REPLACE_EXISTING is needed because
     * TemporaryFolder.newFile has already created dst.
     */
    static File copySkin(File dst) throws Exception {
        try (InputStream in = PluginManagerProxyTest.class.getResourceAsStream("skin.apk")) {
            Files.copy(in, dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return dst;
    }

    static void initPlugin(PluginManagerProxy proxy, Activity activity, String path, SkinCheckInfo info) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // A latch records the callback from whatever thread runs it.
        proxy.initPlugin(activity, activity.getResources(), path, info, done::countDown);
        long end = System.currentTimeMillis() + 20000;
        // Waits up to 20 s, idling the main looper every 20 ms so work posted there can run; the
        // loop ends as soon as the latch opens.
        while (!done.await(20, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails with a message if the 20 s pass without the callback.
        assertEquals("plug-in callback ran", 0, done.getCount());
    }

    static SkinCheckInfo whitelist(String... md5s) {
        // 450 and "3.5.0" are the same for every accepted case. The refused test raises the number
        // to 451 to get a rejection with the correct MD5.
        return new SkinCheckInfo(450L, "3.5.0", md5s);
    }

    @Test
    public void skinFromFilePathReplacesStringAndColor() throws Exception {
        File skin = copySkin(tmp.newFile("skin.apk"));

        // The list starts with a non-matching entry, so a match anywhere in it is enough.
        initPlugin(proxy, activity, skin.getAbsolutePath(), whitelist("0123", SKIN_MD5));

        assertTrue(proxy.getApplySkin());
        assertEquals("skin title", proxy.getString(activity, R.string.app_name));
        assertEquals(0xff123456, proxy.getColor(R.color.notification_icon_bg_color).intValue());
    }

    @Test
    public void proxyActivityShowsSkinAndLeadsBackToOrigin() throws Exception {
        initPlugin(proxy, activity, copySkin(tmp.newFile("skin.apk")).getAbsolutePath(), whitelist(SKIN_MD5));

        Activity skinned = proxy.getProxyActivity(activity);
        assertTrue(skinned instanceof ProxyActivity);
        assertEquals("skin title", skinned.getString(R.string.app_name));
        // Switched off inside try/finally so a failing assertion cannot leave the shared proxy
        // with dynamic texts off for later tests.
        proxy.setDynamicTextSwitch(false);  // mpay reads its texts through PluginTextProxy, with or without dynamic texts
        try {
            assertEquals("skin title", PluginTextProxy.getString(skinned, R.string.app_name));
        } finally {
            proxy.setDynamicTextSwitch(true);
        }
        AlertDialog dialog = new AlertDialog.Builder(skinned).setMessage("m").create();
        dialog.show();
        assertTrue(dialog.isShowing());
        // The proxy maps back to the exact activity it was created from.
        assertSame(activity, proxy.getOriginActivity(skinned));
    }

    @Test
    public void skinFromAssetNameReplacesStringAndColor() throws Exception {
        // the host's assets get an extra entry assets/ngplugin_skin.apk
        File zip = tmp.newFile("extra_assets.zip");
        // The entry path puts the skin under assets/ once the zip is added as an asset path.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("assets/ngplugin_skin.apk"));
            Files.copy(copySkin(tmp.newFile("a.apk")).toPath(), out);
        }
        // addAssetPath is reached by reflection because it is not public API.
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(activity.getAssets(), zip.getAbsolutePath());

        // Upper-cased to show that the MD5 comparison ignores case.
        initPlugin(proxy, activity, "ngplugin_skin.apk", whitelist(SKIN_MD5.toUpperCase()));

        assertTrue(proxy.getApplySkin());
        assertEquals("skin title", proxy.getString(activity, R.string.app_name));
        assertEquals(0xff123456, proxy.getColor(R.color.notification_icon_bg_color).intValue());
    }

    /** a screen with no skin to load is answered at once, and once: a skin loaded later answers only its own caller */
    @Test
    public void aCallerAnsweredWithoutASkinIsNotAnsweredAgainWhenASkinLoads() throws Exception {
        int[] answers = {0};
        // With a null path and null info, the callback runs before initPlugin returns, so the
        // count is already 1.
        proxy.initPlugin(activity, activity.getResources(), null, null, () -> answers[0]++);
        assertEquals(1, answers[0]);

        // A real load on the same proxy afterwards must not call the first caller again, so its
        // count stays at 1.
        initPlugin(proxy, activity, copySkin(tmp.newFile("skin.apk")).getAbsolutePath(), whitelist(SKIN_MD5));

        assertEquals(1, answers[0]);
    }

    @Test
    public void skinOutsideWhitelistOrTooOldIsRefused() throws Exception {
        File skin = copySkin(tmp.newFile("skin.apk"));
        // One info lists an MD5 that is not the skin's; the other has the right MD5 but 451
        // instead of 450. Each must leave the host's string and colour in place.
        SkinCheckInfo[] refused = {whitelist("d88039b97a993573bb6a2eccefbbe205"), new SkinCheckInfo(451L, "3.5.0", new String[]{SKIN_MD5})};
        for (SkinCheckInfo info : refused) {
            initPlugin(proxy, activity, skin.getAbsolutePath(), info);

            assertFalse(proxy.getApplySkin());
            assertEquals(HOST_NAME, proxy.getString(activity, R.string.app_name));
            assertEquals(HOST_COLOR, proxy.getColor(R.color.notification_icon_bg_color).intValue());
        }
    }
}
