/*
 * Boots GameActivity as the launcher would and checks UniSDK's init reports in the captured
 * Robolectric log, then checks that the application class ran a channel's attach hook. The first
 * test passes the game's props to the activity as a Bundle under the "unisdk_props" extra.
 */
package com.netease.ntunisdk.base;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.epicgames.ue4.GameActivity;
import com.netease.mpay.server.MpayAccountServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** Starts the app as Android does and prints what UniSDK made and what each channel's init reported. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** the account-server stand-in runs; the game's DOMAIN setting points netease_global at it */
    @Test
    public void launcherStartsUniSdkAndEveryChannelReportsItsInit() throws Exception {
        // The server is started before the activity, so the DOMAIN url answers during init, and it
        // is stopped in finally even if setup throws.
        MpayAccountServer server = new MpayAccountServer();
        server.start();
        String url = server.getUrl();
        try {
            Bundle props = new Bundle();
            props.putString("DOMAIN", url);
            Robolectric.buildActivity(GameActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), GameActivity.class).putExtra("unisdk_props", props)).setup();
        } finally {
            server.stop();
        }

        List<String> reports = new ArrayList<>();
        // ShadowLog keeps every log line from the run; only those starting with the listed
        // prefixes are kept, and they are printed so the init sequence shows in the test output.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.startsWith("init: main=") || item.msg.startsWith("init finished: ")
                    || item.msg.startsWith("channel not in the build") || item.msg.startsWith("UniSDK init finished")
                    || item.msg.startsWith("use custom domain")) {
                reports.add(item.msg);
                System.out.println(item.msg);
            }
        }
        // Reports are compared as whole strings, so "use custom domain: " must be followed by
        // exactly the server's url.
        assertTrue(reports.toString(), reports.contains("use custom domain: " + url));
        assertTrue(reports.toString(), reports.contains("init finished: channel=netease_global code=0 (main)"));
        assertTrue(reports.toString(), reports.contains("init finished: channel=extend code=0"));
    }

    @Test
    public void applicationRunsTheChannelsApplicationHooks() {
        Application app = RuntimeEnvironment.getApplication();

        // The app under Robolectric is built from the manifest's application class, which must be
        // NtSdkApplication.
        assertTrue(app instanceof NtSdkApplication);
        // ApplicationExtend's attach hook: ExtendStartupRecord has marked the first launch as seen
        assertFalse(app.getSharedPreferences("ExtendStartupRecord", Context.MODE_PRIVATE).getBoolean("IS_FIRST", true));
    }
}
