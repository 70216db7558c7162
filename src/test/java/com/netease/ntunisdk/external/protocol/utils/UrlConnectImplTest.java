/*
 * Checks the protocol library's two HTTP calls, UrlConnectImpl.fetch and post, against a JDK
 * HttpServer on the loopback address, started before each test and stopped after it. fetch should
 * return a Response holding the status, the headers and the gunzipped body split into lines, or
 * status 500 when the page or the server is missing. post should return the answer as text, or
 * null when no server answers.
 */
package com.netease.ntunisdk.external.protocol.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/** The protocol library's requests against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class UrlConnectImplTest {
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the base URL;
        // a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // the protocol config: gzip when asked, 304 when the client already has this version
        server.createContext("/api/config", exchange -> {
            if ("v1".equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
                // A length of -1 sends the 304 with no body at all.
                exchange.sendResponseHeaders(304, -1);
                exchange.close();
                return;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // The two JSON lines are gzipped and sent with Content-Encoding gzip, so fetch must
            // unzip the body before splitting it on the newline.
            GZIPOutputStream gzip = new GZIPOutputStream(body);
            gzip.write("{\"VersionId\":1}\n{\"Hash\":\"ab\"}".getBytes("UTF-8"));
            gzip.close();
            exchange.getResponseHeaders().add("Content-Encoding", "gzip");
            exchange.getResponseHeaders().add("ETag", "v1");
            // The length given is that of the compressed bytes, since those are what is written.
            exchange.sendResponseHeaders(200, body.size());
            exchange.getResponseBody().write(body.toByteArray());
            exchange.close();
        });
        // echoes what was posted
        server.createContext("/api/upload", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream got = new ByteArrayOutputStream();
            byte[] buf = new byte[256];
            int n;
            // Reads the posted body in 256-byte chunks until the stream ends, so a body of any
            // size is echoed whole.
            while ((n = in.read(buf)) > 0) {
                got.write(buf, 0, n);
            }
            // The "got " prefix lets the test tell the server's answer apart from the bytes it
            // posted.
            byte[] answer = ("got " + got.toString("UTF-8")).getBytes("UTF-8");
            exchange.sendResponseHeaders(200, answer.length);
            OutputStream out = exchange.getResponseBody();
            out.write(answer);
            exchange.close();
        });
        server.start();
        // Built from the port the system picked; each test appends a path to it.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void fetchReturnsStatusHeadersAndTheUnzippedLines() {
        Response response = UrlConnectImpl.fetch(base + "/api/config", null);

        assertEquals(200, response.getStatus());
        List<String> etag = null;
        // Header names are matched ignoring case, since the JDK server may change how it spells
        // ETag.
        for (Map.Entry<String, List<String>> field : response.getHeader().entrySet()) {
            if ("ETag".equalsIgnoreCase(field.getKey())) {
                etag = field.getValue();
            }
        }
        assertEquals(Arrays.asList("v1"), etag);
        assertEquals(Arrays.asList("{\"VersionId\":1}", "{\"Hash\":\"ab\"}"), response.getContent());
    }

    @Test
    public void fetchOfAnUnchangedProtocolReturns304WithoutContent() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("If-None-Match", "v1");

        Response response = UrlConnectImpl.fetch(base + "/api/config", headers);

        assertEquals(304, response.getStatus());
        // A 304 has no body, so fetch is to give null content, not an empty list.
        assertNull(response.getContent());
    }

    @Test
    public void fetchOfAMissingPageOrServerReturns500() {
        assertEquals(500, UrlConnectImpl.fetch(base + "/nothing", null).getStatus());
        // The JDK server answers the unknown path with 404 and fetch reports it as 500; once the
        // server stops, the refused connection must give the same 500.
        server.stop(0);
        assertEquals(500, UrlConnectImpl.fetch(base + "/api/config", null).getStatus());
    }

    @Test
    public void postReturnsTheServersAnswerOrNull() {
        assertEquals("got accept=1", UrlConnectImpl.post(base + "/api/upload", "accept=1".getBytes()));
        server.stop(0);
        // With the server gone, post gives null instead of throwing.
        assertNull(UrlConnectImpl.post(base + "/api/upload", "accept=1".getBytes()));
    }
}
