/*
 * Drives billing calls against an HttpServer that starts fresh before each test and stops after
 * it. start sets JF_GAS3_URL once SdkMgr is initialised, so create_order and query_product go to
 * the /gas3 contexts here. Each Answer handler records what the client sent in requests and
 * replies with its fixed JSON. The test thread reads requests with a timed poll, while the
 * handlers run on the server's threads.
 */
package com.netease.ntunisdk.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** Orders and products through the billing server (a loopback server at the app's JF_GAS3_URL). */
@RunWith(RobolectricTestRunner.class)
public class JfGasTest {
    private HttpServer server;
    /**
     * Filled by the server's handler threads and read by the test thread; capacity 4 limits how
     * many requests can be held.
     */
    private final BlockingQueue<String> requests = new ArrayBlockingQueue<>(4);

    @Before
    public void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // create_order refuses the order with code 500, and the test expects its msg to reach the
        // game as the order's error reason.
        server.createContext("/gas3/create_order", new Answer("{\"code\":500,\"msg\":\"product off sale\"}"));
        server.createContext("/gas3/query_product", new Answer("{\"code\":200,\"products\":[{\"productId\":\"gold_60\","
                + "\"name\":\"60 Gold\",\"price\":0.99,\"count\":1,\"sdkPids\":{\"google_play\":\"com.netease.ma100asia.gold60\"}}]}"));
        server.start();
        SdkMgr.init(RuntimeEnvironment.getApplication());
        SdkMgr.getInst().setPropStr("JF_GAS3_URL", "http://127.0.0.1:" + server.getAddress().getPort() + "/gas3");
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void orderTheServerRefusesFailsToTheGame() throws Exception {
        final BlockingQueue<OrderInfo> done = new ArrayBlockingQueue<>(1);
        SdkMgr.getInst().setOrderListener(new OnOrderCheckListener() {
            @Override
            public void orderCheckDone(OrderInfo orderInfo) {
                done.add(orderInfo);
            }
        });

        // The check posts to create_order; the recorded request is parsed as JSON below.
        SdkMgr.getInst().ntCheckOrder(new OrderInfo("gold_60"));

        JSONObject sent = new JSONObject(requests.poll(10, TimeUnit.SECONDS));
        assertEquals("gold_60", sent.getString("productId"));
        // gameid is not set by the test, so it comes from the app's own config.
        assertEquals("ma100asia", sent.getString("gameid"));
        OrderInfo order = done.poll(10, TimeUnit.SECONDS);
        assertNotNull(order);
        // A refused order reaches the game with status 3 and the server's msg.
        assertEquals(3, order.getOrderStatus());
        assertEquals("product off sale", order.getOrderErrReason());
    }

    @Test
    public void queriedProductsGiveNewOrdersTheirChannelIds() throws Exception {
        final BlockingQueue<Boolean> done = new ArrayBlockingQueue<>(1);
        // queryProduct stores the returned products; its callback only signals that the query has
        // finished.
        new JfGas((SdkBase) SdkMgr.getInst()).queryProduct(new JfGas.QueryProductCallback() {
            @Override
            public void callbackResult() {
                done.add(true);
            }
        });
        assertNotNull(done.poll(10, TimeUnit.SECONDS));

        // An OrderInfo created after the query takes its sdkPids, name and price from the queried
        // product; the float price is compared within 0.0001.
        OrderInfo order = new OrderInfo("gold_60");
        assertEquals("com.netease.ma100asia.gold60", order.getSdkPids().get("google_play"));
        assertEquals("60 Gold", order.getProductName());
        assertEquals(0.99f, order.getProductCurrentPrice(), 0.0001f);
        // A round trip through obj2Json and jsonStr2Obj keeps the channel product ids.
        assertEquals("com.netease.ma100asia.gold60",
                OrderInfo.jsonStr2Obj(OrderInfo.obj2Json(order).toString()).getSdkPids().get("google_play"));
    }

    private class Answer implements HttpHandler {
        private final byte[] body;

        Answer(String body) {
            this.body = body.getBytes();
        }

        @Override
        public void handle(HttpExchange exchange) throws java.io.IOException {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream req = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            // Reads until read returns -1 at the end of the body; a read of 0 bytes would also end
            // the loop.
            for (int n; (n = in.read(buf)) > 0; ) {
                req.write(buf, 0, n);
            }
            // A request with no body records its query string instead, so requests sent as URL
            // parameters can still be checked.
            requests.add(req.size() > 0 ? req.toString("UTF-8") : exchange.getRequestURI().getQuery());
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }
}
