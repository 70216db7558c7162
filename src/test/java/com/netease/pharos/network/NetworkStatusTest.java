/*
 * Checks how NetworkStatus reacts as Robolectric's shadow ConnectivityManager switches the active
 * network between wifi, mobile and none. Util.isNeedReadIp is read after each NetworkStatus.change
 * call: false means the tasks have run again and read the local IP, and true means they have not.
 */
package com.netease.pharos.network;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.netease.ntunisdk.modules.api.ModulesManager;
import com.netease.pharos.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkStatusTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A negative type leaves no active network; any other type becomes a connected, available
     * NetworkInfo of that type with subtype 0.
     */
    private void connect(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void changeOfConnectionRestartsOrStopsTheTasks() throws Exception {
        // ModulesManager is initialised before NetworkStatus is used, and the wifi connection is
        // set before initialize so that change sees each later switch as a real change.
        ModulesManager.getInst().init(app);
        NetworkStatus status = NetworkStatus.getInstance();
        connect(ConnectivityManager.TYPE_WIFI);
        status.initialize(app);

        // wifi -> mobile: tasks restart at once and read the local ip again
        connect(ConnectivityManager.TYPE_MOBILE);
        status.change(app);
        assertFalse(Util.isNeedReadIp.get());

        // mobile -> none: tasks stop, nothing reads the ip
        connect(-1);
        status.change(app);
        assertTrue(Util.isNeedReadIp.get());

        // none -> wifi: tasks restart 2 s later
        connect(ConnectivityManager.TYPE_WIFI);
        status.change(app);
        assertTrue(Util.isNeedReadIp.get());
        // Polls at most 50 times, 100 ms apart, so the 2 s delayed restart has up to about 5 s to
        // clear the flag before the final assert.
        for (int i = 0; i < 50 && Util.isNeedReadIp.get(); i++) {
            Thread.sleep(100);
        }
        assertFalse(Util.isNeedReadIp.get());
    }
}
