package com.netease.ntunisdk.base;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.epicgames.ue4.GameActivity;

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

    @Test
    public void launcherStartsUniSdkAndEveryChannelReportsItsInit() {
        Robolectric.buildActivity(GameActivity.class).setup();

        List<String> reports = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.startsWith("init: main=") || item.msg.startsWith("init finished: ")
                    || item.msg.startsWith("channel not in the build") || item.msg.startsWith("UniSDK init finished")) {
                reports.add(item.msg);
                System.out.println(item.msg);
            }
        }
        assertTrue(reports.toString(), reports.contains("init finished: channel=extend code=0")
                || reports.contains("init finished: channel=extend code=0 (main)"));
    }

    @Test
    public void applicationRunsTheChannelsApplicationHooks() {
        Application app = RuntimeEnvironment.getApplication();

        assertTrue(app instanceof NtSdkApplication);
        // ApplicationExtend's attach hook: ExtendStartupRecord has marked the first launch as seen
        assertFalse(app.getSharedPreferences("ExtendStartupRecord", Context.MODE_PRIVATE).getBoolean("IS_FIRST", true));
    }
}
