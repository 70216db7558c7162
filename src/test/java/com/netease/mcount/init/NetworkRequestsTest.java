/*
 * Sends one POST through NetworkRequests.request to a MockWebServer that answers 500, and checks
 * that the status and body come back. It also checks the method, header and body the server
 * received. Then it shuts the server down and checks that a second request to the same URL throws
 * RequestException with a message starting "Server error: ".
 */
package com.netease.mcount.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.util.HashMap;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkRequestsTest {

    @Test
    public void errorAnswerIsReturnedAndUnreachableServerIsAServerError() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setResponseCode(500).setBody("busy"));
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        String url = "http://127.0.0.1:" + server.getPort() + "/record";
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-type", "application/x-www-form-urlencoded");
        JSONObject body = new JSONObject().put("app_key", "k");

        // A 500 status is returned in the Response2 rather than raised.
        NetworkRequests.Response2 resp = NetworkRequests.request(url, headers, body, 5000, 5000);

        assertEquals(500, resp.statusCode);
        assertEquals("busy", new String(resp.content, "UTF-8"));
        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("application/x-www-form-urlencoded", request.getHeader("Content-type"));
        // The JSON body is sent as its toString text, even with a form-urlencoded content type.
        assertEquals(body.toString(), request.getBody().readUtf8());

        server.shutdown();
        try {
            // After shutdown nothing listens on the port, so the connection fails, and this is
            // reported as a server error.
            NetworkRequests.request(url, headers, body, 5000, 5000);
            fail("no error for an unreachable server");
        } catch (NetworkRequests.RequestException e) {
            assertTrue(e.getErrorMessage(), e.getErrorMessage().startsWith("Server error: "));
        }
    }
}
