/*
 * Drives the extend channel the way the game does: each test sends a JSON request naming a
 * methodId through SdkMgr's ntExtendFunc and checks the JSON answers gathered by the extend
 * listener, which is set before every test. The tests assert straight after each call without
 * running the main looper, so these answers are expected to arrive during the call itself.
 */
package com.netease.ntunisdk.extend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;

import com.epicgames.ue4.GameActivity;
import com.netease.ntunisdk.base.OnExtendFuncListener;
import com.netease.ntunisdk.base.SdkMgr;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The game calls the extend channel through SdkMgr.getInst().ntExtendFunc and reads its extend listener. */
@RunWith(RobolectricTestRunner.class)
public class ExtendChannelTest {
    /**
     * Parsed answers in the order they arrived. JUnit makes a new instance for each test, so the
     * list starts empty every time; an answer that is not valid JSON is left out instead of
     * failing the test.
     */
    private final List<JSONObject> received = new ArrayList<>();

    @Before
    public void startApp() {
        Robolectric.buildActivity(GameActivity.class).setup();
        SdkMgr.getInst().setExtendFuncListener(new OnExtendFuncListener() {
            @Override
            public void onExtendFuncCall(String json) {
                try {
                    received.add(new JSONObject(json));
                } catch (Exception e) {
                    // catch_screenshot hands a text it cannot read back as it came
                }
            }
        });
    }

    @Test
    public void hasPackageInstalledAnswersForInstalledAndMissingApps() throws Exception {
        PackageInfo line = new PackageInfo();
        line.packageName = "jp.naver.line.android";
        // Only this package is installed in the emulated package manager, so the first query
        // should answer true and the second, for a package never installed, false.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(line);

        SdkMgr.getInst().ntExtendFunc("{\"methodId\":\"hasPackageInstalled\",\"channel\":\"extend\",\"appId\":\"jp.naver.line.android\"}");
        // This uses a different methodId from the line above, yet its answer carries the same
        // appId and result fields.
        SdkMgr.getInst().ntExtendFunc("{\"methodId\":\"hasAppInstalled\",\"channel\":\"extend\",\"appId\":\"com.kakao.talk\"}");

        assertEquals(2, received.size());
        assertEquals("jp.naver.line.android", received.get(0).getString("appId"));
        assertTrue(received.get(0).getBoolean("result"));
        assertEquals("com.kakao.talk", received.get(1).getString("appId"));
        assertFalse(received.get(1).getBoolean("result"));
    }

    @Test
    public void deviceBatteryStateReportsLevelAndCharging() throws Exception {
        // Level 37 on a scale of 50 is to be reported as the percentage 37 * 100 / 50 = 74.
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 37)
                .putExtra(BatteryManager.EXTRA_SCALE, 50)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING);
        // Sent sticky so the system keeps the intent and it can still be read after the broadcast
        // is over.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);

        SdkMgr.getInst().ntExtendFunc("{\"methodId\":\"DeviceBatteryState\",\"channel\":\"extend\"}");

        assertEquals(1, received.size());
        JSONObject result = received.get(0);
        assertEquals("DeviceBatteryState", result.getString("methodId"));
        assertEquals("74", result.getString("level"));
        // 2 is the value of BATTERY_STATUS_CHARGING, sent back as text with its readable name in
        // state_desc.
        assertEquals("2", result.getString("state"));
        assertEquals("charging", result.getString("state_desc"));
    }

    @Test
    public void unknownMethodIdAndBadJsonGetNoAnswer() {
        SdkMgr.getInst().ntExtendFunc("{\"methodId\":\"noSuchMethod\",\"channel\":\"extend\"}");
        SdkMgr.getInst().ntExtendFunc("not json");

        // After a request with an unknown methodId and one with text that is not JSON, no parsed
        // answer may be left.
        assertTrue(received.isEmpty());
    }
}
