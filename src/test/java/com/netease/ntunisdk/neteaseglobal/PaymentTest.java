/*
 * Each test registers product gold_60, maps it to a Play SKU for the google_play channel, starts
 * the account server and a game aimed at it, and routes login and order results from the SDK
 * listeners into blocking queues. The static await drains those queues while idling the main
 * looper. The first test pays through google_play. The others remove that channel, so ntCheckOrder
 * goes to mpay's payment wall instead. The wall needs a signed-in user, creates the order on the
 * account server and opens an MpayActivity whose web view loads that order's page. The tests move
 * the Robolectric clock forward between wall orders and before leaving the page.
 */
package com.netease.ntunisdk.neteaseglobal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import com.android.billingclient.api.PlayStore;
import com.android.billingclient.api.SkuDetails;
import com.epicgames.ue4.GameActivity;
import com.netease.mpay.oversea.MpayActivity;
import com.netease.mpay.oversea.R;
import com.netease.mpay.server.MpayAccountServer;
import com.netease.ntunisdk.base.GamerInterface;
import com.netease.ntunisdk.base.OnLoginDoneListener;
import com.netease.ntunisdk.base.OnOrderCheckListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The game's ntCheckOrder on netease_global: the order goes to the pay channel the app ships (google_play), or, where
 * the app ships none, to mpay's payment wall (an order on the account server, paid on its web page).
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    /**
     * The Play product id: added to PlayStore in setUp and linked to gold_60 for google_play by
     * regSdkPid.
     */
    private static final String SKU = "com.netease.ma100asia.gold60";

    private final MpayAccountServer server = new MpayAccountServer();
    /**
     * Listener results go into blocking queues so that await can poll with a 20 ms timeout between
     * looper idles.
     */
    private final BlockingQueue<Integer> logins = new LinkedBlockingQueue<>();
    private final BlockingQueue<OrderInfo> orders = new LinkedBlockingQueue<>();
    /**
     * The game activity that open() reads started intents from; any mpay screen must be started
     * from it.
     */
    private GameActivity game;
    private GamerInterface sdk;

    @Before
    public void setUp() throws Exception {
        MpayProcess.start();
        // Reset first, then add a single inapp product for the SKU priced NT$30 (30000000 micros,
        // TWD).
        PlayStore.reset();
        PlayStore.addProduct(new SkuDetails("{\"productId\":\"" + SKU + "\",\"type\":\"inapp\",\"price\":\"NT$30\","
                + "\"price_amount_micros\":30000000,\"price_currency_code\":\"TWD\",\"title\":\"60 Gold\","
                + "\"description\":\"A pouch of gold\"}"));
        // The values the wall test reads back from the created order come from here: goods_name
        // "60 Gold" and goods_count "1".
        OrderInfo.regProduct("gold_60", "60 Gold", 0.99f, 1);
        OrderInfo.regSdkPid("gold_60", "google_play", SKU);
        server.start();
        Bundle props = new Bundle();
        props.putString("DOMAIN", server.getUrl());
        game = Robolectric.buildActivity(GameActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GameActivity.class).putExtra("unisdk_props", props)).setup().get();
        // Runs whatever the game's setup posted to the main looper before the listeners are set.
        idle();
        sdk = SdkMgr.getInst();
        sdk.setLoginListener(new OnLoginDoneListener() {
            @Override
            public void loginDone(int code) {
                logins.add(code);
            }
        });
        sdk.setOrderListener(new OnOrderCheckListener() {
            @Override
            public void orderCheckDone(OrderInfo orderInfo) {
                orders.add(orderInfo);
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        MpayProcess.start(); // and leave none of this app's to the next test
    }

    @Test
    public void orderGoesToTheGooglePlayChannelTheAppShips() throws Exception {
        // No purchase has been set for the SKU yet, so this first order returns channel
        // google_play with status 11.
        sdk.ntCheckOrder(order("o-1"));
        OrderInfo unpaid = await(orders, server);
        assertEquals("google_play", unpaid.getOrderChannel());
        assertEquals(11, unpaid.getOrderStatus());

        // With a purchase set for the SKU, the next order o-2 comes back with status 2.
        PlayStore.setPurchase(SKU);
        sdk.ntCheckOrder(order("o-2"));
        OrderInfo paid = await(orders, server);
        assertEquals("o-2", paid.getOrderId());
        assertEquals(2, paid.getOrderStatus());
        // Play took the order: nothing went to the account server's payment wall
        assertNull(server.findOrder("o-2"));
    }

    @Test
    public void withoutAPayChannelThePaymentWallCreatesTheOrderAndAPageClosedUnpaidIsNotPaid() throws Exception {
        // Sign-in comes after the channel is removed, so the order below goes to the wall with a
        // user present.
        withoutGooglePlay();
        signIn();

        sdk.ntCheckOrder(order("o-wall"));

        // The order makes the game start MpayActivity with launch_type 26; open builds that page
        // and returns it.
        Activity page = open(26);
        // The order's params come from the OrderInfo: goods_id, goods_name and count from
        // regProduct, currency "USD" from order(), and game_order_info as JSON that carries
        // orderId.
        MpayAccountServer.Order created = server.findOrder("o-wall");
        assertNotNull(server.getRequests().toString(), created);
        assertEquals(sdk.getLoginUid(), created.userId);
        assertEquals("gold_60", created.params.get("goods_id"));
        assertEquals("60 Gold", created.params.get("goods_name"));
        assertEquals("1", created.params.get("goods_count"));
        assertEquals("USD", created.params.get("currency"));
        assertEquals("o-wall", new JSONObject(created.params.get("game_order_info")).getString("orderId"));
        WebView web = page.findViewById(R.id.netease_mpay_oversea__webview);
        // The page's web view is expected to have loaded the server URL plus "/pay/" plus the id
        // the server gave the order.
        assertEquals(server.getUrl() + "/pay/" + created.id, shadowOf(web).getLastLoadedUrl());

        // the player leaves the page without paying
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // performClick returns true only if a click listener handled the tap; that back tap
        // finishes the page and reports the order with status 3 and reason 2003.
        assertTrue(page.findViewById(R.id.netease_mpay_oversea__title_bar_back).performClick());
        OrderInfo done = await(orders, server);
        assertTrue(page.isFinishing());
        assertEquals("o-wall", done.getOrderId());
        assertEquals(3, done.getOrderStatus());
        assertEquals("2003", done.getOrderErrReason());
    }

    @Test
    public void paymentWallFailsTheOrderForNoUserABadOrderOrOneTheServerRefuses() throws Exception {
        withoutGooglePlay();

        // no user signed in: no order is made
        sdk.ntCheckOrder(order("o-nobody"));
        // With nobody signed in, the order fails with status 3 and reason 2004.
        OrderInfo nobody = await(orders, server);
        assertEquals(3, nobody.getOrderStatus());
        assertEquals("2004", nobody.getOrderErrReason());

        signIn();
        // an order of no goods is not sent
        OrderInfo none = order("o-none");
        // A count of 0 is refused with reason 2001 before any request, so the server has no order
        // o-none.
        none.setCount(0);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        sdk.ntCheckOrder(none);
        assertEquals("2001", await(orders, server).getOrderErrReason());
        assertNull(server.findOrder("o-none"));

        // the server makes each game order once: a second one for the same id is refused
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        // The first o-twice opens the wall page (launch_type 26), and open() takes that intent
        // from the game.
        sdk.ntCheckOrder(order("o-twice"));
        open(26);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        sdk.ntCheckOrder(order("o-twice"));
        OrderInfo refused = await(orders, server);
        assertEquals(3, refused.getOrderStatus());
        assertEquals("2001", refused.getOrderErrReason());
        // Because open() already took the first page's intent, null here means the refused second
        // order started no screen.
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    /**
     * With the google_play entry gone from the SDK's instance map, the game sees no pay channel.
     */
    private void withoutGooglePlay() {
        // an app built without the google_play channel
        ((SdkBase) sdk).getSdkInstMap().remove("google_play");
    }

    /**
     * Login opens MpayActivity with launch_type 0; the login listener must then report code 0.
     */
    private void signIn() throws InterruptedException {
        sdk.ntLogin();
        open(0);
        assertEquals(0, (int) await(logins, server));
    }

    /**
     * Polls the game's started intents every 20 ms, idling meanwhile; after 10 s it fails and
     * lists the server's requests. The intent must target MpayActivity and carry the given
     * launch_type (-1 when the extra is absent). The activity is then built and set up, and the
     * looper idled once more.
     */
    private Activity open(int launchType) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        Intent next;
        while ((next = shadowOf(game).getNextStartedActivity()) == null) {
            assertTrue("no mpay screen started; the account server had " + server.getRequests(), System.currentTimeMillis() < deadline);
            idle();
            Thread.sleep(20);
        }
        assertEquals(MpayActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(launchType, next.getIntExtra("launch_type", -1));
        Activity activity = Robolectric.buildActivity(MpayActivity.class, next).setup().get();
        idle();
        return activity;
    }

    /**
     * The count is left as OrderInfo sets it; the wall test reads it back as "1".
     */
    private static OrderInfo order(String orderId) {
        OrderInfo order = new OrderInfo("gold_60");
        order.setOrderId(orderId);
        order.setOrderCurrency("USD");
        return order;
    }

    /** the next answer the game's listener put in the queue, running the main looper meanwhile (10 s at most) */
    static <T> T await(BlockingQueue<T> queue, MpayAccountServer server) throws InterruptedException {
        // The deadline uses wall-clock time; idling before each poll lets callbacks posted to the
        // main looper reach the queue. The server is used only for the failure message.
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            idle();
            T item = queue.poll(20, TimeUnit.MILLISECONDS);
            if (item != null) {
                return item;
            }
        }
        throw new AssertionError("no answer within 10s; the account server had " + server.getRequests());
    }

    /**
     * Runs every task that is due now on the main looper's queue.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
