/*
 * Checks HTTPQueue's resend of a kept item against an HttpServer that fails only its first
 * request. The callback records each result as "transParam:result" in a blocking queue, which the
 * test polls with timeouts. The order matters: addItem records the failure, the first checkResend
 * delivers the item, and a second checkResend must send nothing.
 */
package com.netease.ntunisdk.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.netease.ntunisdk.base.utils.HTTPCallback;
import com.netease.ntunisdk.base.utils.HTTPQueue;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** A kept (bSync) item the server failed is sent again by checkResend, and only until the server took it. */
@RunWith(RobolectricTestRunner.class)
public class HTTPQueueTest {

    @Test
    public void failedKeptItemIsResentOnce() throws Exception {
        final AtomicInteger calls = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/sdc", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                byte[] body = "{\"code\":0}".getBytes();
                // calls counts every request the server receives; the first one gets 503 and every
                // later one gets 200, with the same body each time.
                exchange.sendResponseHeaders(calls.incrementAndGet() == 1 ? 503 : 200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        // Capacity 4 is enough here, since at most two results are expected.
        final BlockingQueue<String> results = new ArrayBlockingQueue<>(4);
        HTTPQueue queue = HTTPQueue.getInstance("HTTPQueueTest");
        queue.init(RuntimeEnvironment.getApplication(), new HTTPCallback() {
            @Override
            public boolean processResult(String result, String transParam) {
                results.add(transParam + ":" + result);
                return true;
            }
        });
        try {
            HTTPQueue.QueueItem item = HTTPQueue.NewQueueItem();
            item.method = "POST";
            item.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/sdc";
            item.bSync = true;
            item.transParam = "SDC";
            item.setBody("{\"udid\":\"x\"}");
            queue.addItem(item);
            // The 503 reaches the callback with a null result, giving "SDC:null".
            assertEquals("SDC:null", results.poll(10, TimeUnit.SECONDS));

            // checkResend sends the kept item again; this time the server answers 200 and its body
            // is passed through.
            queue.checkResend();
            assertEquals("SDC:{\"code\":0}", results.poll(10, TimeUnit.SECONDS));

            // Once the server has taken the item, a further checkResend sends nothing: no result
            // arrives within 1 second and the server has seen exactly 2 requests.
            queue.checkResend();
            assertNull(results.poll(1, TimeUnit.SECONDS));
            assertEquals(2, calls.get());
        } finally {
            // The queue is closed before the server stops, even if an assertion failed.
            queue.close();
            server.stop(0);
        }
    }
}
