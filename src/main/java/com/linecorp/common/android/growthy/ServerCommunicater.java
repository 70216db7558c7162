/*
 * Turns session and purchase events from the Otto bus into JSON logs and POSTs them to a server
 * URL chosen by phase. Each handler builds the shared fields with newLog, adds its own keys, and
 * passes the object to send. send hands a Runnable that calls post to the context's
 * submitNetworkRequest, so the HTTP work does not run inside the handler. The URL is read once
 * from manifest meta-data in the constructor. When it is missing, each send stops with an error
 * log. Start and stop logs are gated by canSendLog, and the response body is never read.
 */
package com.linecorp.common.android.growthy;

import android.os.Build;

import com.squareup.otto.Subscribe;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

class ServerCommunicater {
    private static final String TAG = "ServerCommunicater";
    // manifest meta-data naming the log server of each phase, e.g. com.linecorp.growthy.REAL.ServerUrl
    private static final String META_SERVER_URL = "com.linecorp.growthy.%s.ServerUrl";
    /**
     * Applied separately to connecting and to reading the response, 15 s each.
     */
    private static final int TIMEOUT_MS = 15000;

    private final GrowthyManager.GrowthyPhase mPhase;
    private final GrowthyContext mContext;
    private final String mServerUrl;

    ServerCommunicater(GrowthyManager.GrowthyPhase phase, GrowthyContext context) {
        mPhase = phase;
        mContext = context;
        // Locale.ENGLISH keeps the formatting free of device-locale rules. If getMetaData yields
        // null here, every later send stops at its null check.
        mServerUrl = GrowthyManager.getMetaData(context.getApplicationContext(), String.format(Locale.ENGLISH, META_SERVER_URL, phase.name()));
    }

    @Subscribe
    public void onStart(GrowthyStartEvent event) {
        // When the context disallows this event type, nothing is built or queued for the start
        // event.
        if (!mContext.canSendLog(event.getType())) {
            return;
        }
        try {
            JSONObject log = newLog(event);
            // Start logs add the first-execute flag and return time on top of the common fields
            // from newLog.
            log.put("first_execute", mContext.isFirstExecuted());
            log.put("return_time", mContext.getReturnTime());
            send(log);
        } catch (JSONException e) {
            GLog.e(TAG, "start log error.", e);
        }
    }

    @Subscribe
    public void onStop(GrowthyStopEvent event) {
        if (!mContext.canSendLog(event.getType())) {
            return;
        }
        try {
            JSONObject log = newLog(event);
            // Stop logs add only play_time to the common fields.
            log.put("play_time", mContext.getPlayTime());
            send(log);
        } catch (JSONException e) {
            GLog.e(TAG, "stop log error.", e);
        }
    }

    // the purchase queue is flushed only when the login type allows it
    @Subscribe
    public void onPurchase(GrowthyPurchaseEvent event) {
        // No canSendLog check is made here, so each purchase event is built and sent, subject only
        // to the server URL being set.
        try {
            JSONObject log = newLog(event);
            // The purchase JSON is nested whole as the value of purchase, not merged into the top
            // level.
            log.put("purchase", event.getPurchase());
            send(log);
        } catch (JSONException e) {
            GLog.e(TAG, "purchase log error.", e);
        }
    }

    /**
     * Builds the fields every log shares. A JSONException from any put ends the caller's try
     * block, so that log is not sent.
     */
    private JSONObject newLog(GrowthyEvent event) throws JSONException {
        AdvertisingInfo adInfo = mContext.getAdvertisingInfo();
        JSONObject log = new JSONObject();
        // Locale.ENGLISH keeps the lowercasing independent of the device locale, e.g. START
        // becomes start.
        log.put("event", event.getType().name().toLowerCase(Locale.ENGLISH));
        // Milliseconds become whole seconds by integer division, e.g. 1234567 ms becomes 1234.
        log.put("time", event.getTime() / 1000);
        log.put("phase", mPhase.name());
        log.put("app_id", mContext.getAppId());
        log.put("market_code", mContext.getMarketCode());
        log.put("user_id", mContext.getUserId());
        log.put("login_type", mContext.getLoginType().name());
        log.put("android_id", mContext.getAndroidId());
        log.put("adid", adInfo.getAdvertisingId());
        log.put("ad_tracking_enabled", adInfo.getIsAdIdentifierEnabled());
        log.put("instance_id", mContext.getInstanceID());
        log.put("session_id", mContext.getSessionID());
        log.put("log_id", mContext.getLogID());
        log.put("os", "android");
        log.put("os_version", Build.VERSION.RELEASE);
        log.put("model", Build.MODEL);
        return log;
    }

    private void send(final JSONObject log) {
        // Checked before queuing, so no task is submitted when there is no URL.
        if (mServerUrl == null) {
            GLog.e(TAG, "no server url for phase " + mPhase + ". cannot send log.");
            return;
        }
        mContext.submitNetworkRequest(new Runnable() {
            @Override
            public void run() {
                // The JSON is serialised when the task runs, not when it is queued.
                post(log.toString());
            }
        });
    }

    private void post(String body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(mServerUrl).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Writing and closing the body completes the request before getResponseCode waits for
            // the reply.
            OutputStream out = conn.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            int code = conn.getResponseCode();
            // For codes of 400 and above the body sits on the error stream, which can be null.
            // Either stream is only closed, never read.
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            if (in != null) {
                in.close();
            }
            GLog.d(TAG, "send log : " + body + " -> " + code);
        } catch (Exception e) {
            // Any failure, including a timeout, is logged, and the log is dropped without a retry.
            GLog.e(TAG, "send log failed.", e);
        } finally {
            // disconnect runs after both success and failure.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
