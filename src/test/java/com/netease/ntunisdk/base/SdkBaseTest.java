/*
 * Checks how an SdkExtend placed in the main channel's loginSdkInstMap shares props, login state
 * and listeners with the main SdkBase. Each test first initialises SdkMgr with the application, so
 * main is the instance SdkMgr returns.
 */
package com.netease.ntunisdk.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.netease.ntunisdk.SdkExtend;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The main channel shares its props and the game's listeners with the channels in its maps. */
@RunWith(RobolectricTestRunner.class)
public class SdkBaseTest {
    private SdkBase main;
    private SdkBase login;

    @Before
    public void init() {
        Application app = RuntimeEnvironment.getApplication();
        SdkMgr.init(app);
        main = (SdkBase) SdkMgr.getInst();
        login = new SdkExtend(app);
        // Being in main's map is what lets the extend channel read the app's props through main.
        main.loginSdkInstMap.put("extend_login", login);
    }

    @Test
    public void channelsReadTheAppPropsButKeepTheirOwn() {
        // JF_GAMEID is never set on this channel, so the value comes from the app's props.
        assertEquals("ma100asia", login.getPropStr("JF_GAMEID"));
        // A prop set on main is visible to the channel, but UIN set on the channel stays out of
        // main.
        main.setPropStr("UNISDK_LBS_URL", "http://127.0.0.1:1/lbs");
        login.setPropStr("UIN", "extendUid");
        login.setPropStr("LOGIN_LEVEL", "high");

        assertEquals("http://127.0.0.1:1/lbs", login.getPropStr("UNISDK_LBS_URL"));
        assertEquals(null, main.getPropStr("UIN"));
        // "high" is not a number, so getPropInt returns the default 7.
        assertEquals(7, login.getPropInt("LOGIN_LEVEL", 7));
        assertEquals(1, login.getPropInt("INNER_MODE_SECOND_CHANNEL", 0));

        // main's login state does not make the channel count as logged in; only its own login()
        // does, with uid "SdkExtendUid".
        main.setLoginStat(1);
        assertFalse(login.hasLogin());
        login.login();
        assertTrue(login.hasLogin());
        assertEquals("SdkExtendUid", login.getLoginUid());
    }

    @Test
    public void ntExtendFuncReachesEveryChannelAndTheirAnswersReachTheGame() throws Exception {
        final List<String> answers = new ArrayList<>();
        final List<OrderInfo> orders = new ArrayList<>();
        SdkMgr.getInst().setExtendFuncListener(new OnExtendFuncListener() {
            @Override
            public void onExtendFuncCall(String json) {
                answers.add(json);
            }
        });
        SdkMgr.getInst().setOrderListener(new OnOrderCheckListener() {
            @Override
            public void orderCheckDone(OrderInfo orderInfo) {
                orders.add(orderInfo);
            }
        });

        // The "extend" channel answers the call; two answers reach the game's listener, and the
        // second carries result true for the app's own package.
        SdkMgr.getInst().ntExtendFunc("{\"methodId\":\"hasPackageInstalled\",\"channel\":\"extend\",\"appId\":\"com.netease.ma100asia\"}");
        OrderInfo order = new OrderInfo("gold_60");
        // checkOrderDone on the extend channel reaches the game's order listener with the same
        // OrderInfo object.
        login.checkOrderDone(order);

        assertEquals(2, answers.size());
        assertEquals(true, new JSONObject(answers.get(1)).getBoolean("result"));
        assertSame(order, orders.get(0));
    }
}
