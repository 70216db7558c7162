/*
 * Runs the game's orders through the google_play channel against PlayStore, whose products and
 * purchases the tests set. setUp resets PlayStore and adds one product Play sells. It also maps
 * one game product to that SKU and a second to a SKU that was never added. Each test calls launch,
 * which builds a GameActivity and registers the order and extend listeners on SdkMgr.getInst().
 * Results land in blocking queues that await drains while idling the main looper. Calling launch
 * again shows what the checked-orders store keeps across a restart, and one test points order
 * creation at a loopback server that hands out a serial number.
 */
package com.netease.ntunisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.PlayStore;
import com.android.billingclient.api.SkuDetails;
import com.epicgames.ue4.GameActivity;
import com.netease.ntunisdk.base.GamerInterface;
import com.netease.ntunisdk.base.OnExtendFuncListener;
import com.netease.ntunisdk.base.OnOrderCheckListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The game pays through the google_play channel: from the launcher, SdkMgr.getInst().ntCheckOrder goes through
 * BillingManager to Play Billing (the PlayStore stand-in: unpaid unless the test sets a purchase).
 */
@RunWith(RobolectricTestRunner.class)
public class SdkGoogleplayTest {
    private static final String SKU = "com.netease.ma100asia.gold60";

    /**
     * Blocking queues pass results from the listeners to the test in arrival order; each await
     * takes exactly one.
     */
    private final BlockingQueue<OrderInfo> orders = new LinkedBlockingQueue<>();
    private final BlockingQueue<JSONObject> extendCalls = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        // Clears the products and purchases left by the previous test before this test's product
        // is added.
        PlayStore.reset();
        PlayStore.addProduct(new SkuDetails("{\"productId\":\"" + SKU + "\",\"type\":\"inapp\",\"price\":\"NT$30\","
                + "\"price_amount_micros\":30000000,\"price_currency_code\":\"TWD\",\"title\":\"60 Gold\","
                + "\"description\":\"A pouch of gold\"}"));
        // gold_60 maps to the SKU PlayStore sells, and gold_999 to a SKU never added, which the
        // failure test uses.
        OrderInfo.regProduct("gold_60", "60 Gold", 0.99f, 1);
        OrderInfo.regSdkPid("gold_60", "google_play", SKU);
        OrderInfo.regProduct("gold_999", "999 Gold", 9.99f, 1);
        OrderInfo.regSdkPid("gold_999", "google_play", "com.netease.ma100asia.gold999");
    }

    @Test
    public void unpaidOrderFailsToTheGameAndNothingIsStored() throws Exception {
        GamerInterface sdk = launch();

        sdk.ntCheckOrder(order("o-unpaid"));

        OrderInfo done = await(orders);
        // No purchase was set, so the order returns status 11 under its own id, and nothing is
        // owned or stored.
        assertEquals(11, done.getOrderStatus());
        assertEquals("o-unpaid", done.getOrderId());
        assertTrue(PlayStore.getOwnedPurchases().isEmpty());
        assertTrue(googlePlay().getCheckedOrders().isEmpty());
    }

    @Test
    public void paidOrderMadeOnTheBillingServerCompletesIsConsumedAndStored() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/gas3/create_order", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = "{\"code\":200,\"sn\":\"sn-0001\"}".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        try {
            GamerInterface sdk = launch();
            // The order below has an empty id, and the assertions show it taking the serial from
            // this server.
            sdk.setPropStr("JF_GAS3_URL", "http://127.0.0.1:" + server.getAddress().getPort() + "/gas3");
            PlayStore.setPurchase(SKU);

            OrderInfo order = order("");
            order.setUserData("chest-3");
            sdk.ntCheckOrder(order);

            OrderInfo done = await(orders);
            assertEquals(2, done.getOrderStatus());
            assertEquals("sn-0001", done.getOrderId());
            assertEquals("google_play", done.getOrderChannel());
            assertEquals("role-7", done.getUserName());
            assertEquals("chest-3", done.getUserData());
            JSONObject receipt = new JSONObject(done.getOrderEtc());
            assertEquals(SKU, receipt.getString("productId"));
            assertEquals("sn-0001", receipt.getString("obfuscatedProfileId"));
            // Consumption is answered on the main looper, so it is idled once more before checking
            // that the purchase is no longer owned.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("consumed", PlayStore.getOwnedPurchases().isEmpty());
        } finally {
            // Stopped in finally so a failed assertion does not leave the server running into the
            // relaunch below.
            server.stop(0);
        }

        // the checked-orders store keeps the order for the game's next start
        launch();
        List<OrderInfo> checked = googlePlay().getCheckedOrders();
        assertEquals(1, checked.size());
        assertEquals("sn-0001", checked.get(0).getOrderId());
        assertEquals("gold_60", checked.get(0).getProductId());
        assertEquals("chest-3", checked.get(0).getUserData());
        assertEquals(2, checked.get(0).getOrderStatus());
    }

    @Test
    public void checkedOrderTheGameRemovesIsGoneAfterRestart() throws Exception {
        GamerInterface sdk = launch();
        PlayStore.setPurchase(SKU);
        sdk.ntCheckOrder(order("o-delivered"));
        assertEquals(2, await(orders).getOrderStatus());

        // The order is removed by id before the relaunch, so the relaunched SDK finds no checked
        // orders.
        googlePlay().removeCheckedOrders("o-delivered");

        launch();
        assertTrue(googlePlay().getCheckedOrders().isEmpty());
    }

    @Test
    public void orderFailsForAProductPlayDoesNotSellOrAForbiddenCurrency() throws Exception {
        GamerInterface sdk = launch();

        // gold_999's SKU was never added to PlayStore, so the order fails with status 3.
        OrderInfo unknown = new OrderInfo("gold_999");
        unknown.setOrderId("o-unknown");
        unknown.setOrderChannel("google_play");
        sdk.ntCheckOrder(unknown);
        assertEquals(3, await(orders).getOrderStatus());

        // PRICE_LOCALE_ID: the currencies allowed, or with a leading NOT the ones refused
        sdk.setPropInt("ENABLE_CHECK_CURRENCY", 1);
        // TWD is refused, and the product is priced in TWD, so the order returns 9 under its own
        // id.
        sdk.setPropStr("PRICE_LOCALE_ID", "NOT;zh_TW_TWD");
        sdk.ntCheckOrder(order("o-not-twd"));
        OrderInfo refused = await(orders);
        assertEquals(9, refused.getOrderStatus());
        assertEquals("o-not-twd", refused.getOrderId());

        // An allow-list without TWD refuses the order as well.
        sdk.setPropStr("PRICE_LOCALE_ID", "en_US_USD;ja_JP_JPY");
        sdk.ntCheckOrder(order("o-usd-only"));
        assertEquals(9, await(orders).getOrderStatus());

        // An allow-list containing TWD, with a purchase set, lets the order reach 2.
        sdk.setPropStr("PRICE_LOCALE_ID", "en_US_USD;zh_TW_TWD");
        PlayStore.setPurchase(SKU);
        sdk.ntCheckOrder(order("o-twd-ok"));
        assertEquals(2, await(orders).getOrderStatus());
    }

    @Test
    public void querySkuDetailsAnswersTheGamesExtendListenerWithWhatPlaySells() throws Exception {
        GamerInterface sdk = launch();

        // skus is a semicolon-separated list; only the SKU PlayStore knows comes back, and the
        // other is left out of the result.
        sdk.ntExtendFunc("{\"methodId\":\"querySkuDetails\",\"channel\":\"google_play\",\"itemType\":\"inapp\","
                + "\"skus\":\"" + SKU + ";com.netease.ma100asia.none\"}");

        JSONObject answer = await(extendCalls);
        assertEquals("querySkuDetails", answer.getString("methodId"));
        assertEquals(0, answer.getInt("respCode"));
        // result arrives as a JSON array encoded in a string, hence the second parse.
        JSONArray result = new JSONArray(answer.getString("result"));
        assertEquals(1, result.length());
        assertEquals(SKU, result.getJSONObject(0).getString("productId"));
        assertEquals("NT$30", result.getJSONObject(0).getString("price"));
        // priceAmountMicros comes back as a string: 30000000 micros are 30 units of the currency.
        assertEquals("30000000", result.getJSONObject(0).getString("priceAmountMicros"));
        assertEquals("TWD", result.getJSONObject(0).getString("priceCurrencyCode"));

        // A methodId the channel does not handle still gets an answer, with respCode 1.
        sdk.ntExtendFunc("{\"methodId\":\"queryNothing\",\"channel\":\"google_play\"}");
        JSONObject unknown = await(extendCalls);
        assertEquals("queryNothing", unknown.getString("methodId"));
        assertEquals(1, unknown.getInt("respCode"));
    }

    /** starts the game's activity as Android does and listens as the game does */
    private GamerInterface launch() {
        // setup() takes the activity through create, start and resume; idling afterwards runs work
        // the launch posted to the main looper.
        Robolectric.buildActivity(GameActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        GamerInterface sdk = SdkMgr.getInst();
        sdk.setOrderListener(new OnOrderCheckListener() {
            @Override
            public void orderCheckDone(OrderInfo orderInfo) {
                orders.add(orderInfo);
            }
        });
        sdk.setExtendFuncListener(new OnExtendFuncListener() {
            @Override
            public void onExtendFuncCall(String json) {
                try {
                    extendCalls.add(new JSONObject(json));
                } catch (Exception e) {
                    throw new AssertionError(json, e);
                }
            }
        });
        return sdk;
    }

    private static SdkBase googlePlay() {
        // Looks up google_play in the main SDK's instance map; the cast result is null if it is
        // missing.
        return (SdkBase) ((SdkBase) SdkMgr.getInst()).getSdkInstMap().get("google_play");
    }

    private static OrderInfo order(String orderId) {
        OrderInfo order = new OrderInfo("gold_60");
        order.setOrderId(orderId);
        order.setOrderChannel("google_play");
        order.setUserName("role-7");
        return order;
    }

    /** runs the main thread, where Play answers, until a result arrives */
    private static <T> T await(BlockingQueue<T> queue) throws InterruptedException {
        // Polls in 20 ms slices for up to 10 s, idling the main looper before each poll, and
        // throws on timeout rather than returning null.
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            T item = queue.poll(20, TimeUnit.MILLISECONDS);
            if (item != null) {
                return item;
            }
        }
        throw new AssertionError("no result within 10s");
    }
}
