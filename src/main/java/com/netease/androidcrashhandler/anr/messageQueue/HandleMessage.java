/*
 * Records one main-thread dispatch. The Looper log line and start uptime are set at construction,
 * finish adds the cost, and parse2Json emits message, start and cost.
 */
package com.netease.androidcrashhandler.anr.messageQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主线程处理过（或正在处理）的一条 message
 */
public class HandleMessage {
    // Looper 打印的 ">>>>> Dispatching to ..." 内容
    private final String mMessage;
    private final long mStartTime;
    // 处理耗时，-1 表示还没处理完
    private long mCost = -1;

    public HandleMessage(String message, long startTime) {
        mMessage = message;
        mStartTime = startTime;
    }

    public void finish(long endTime) {
        // E.g. a start of 5000 and an end of 5230 give a cost of 230 ms. A second call overwrites
        // the cost.
        mCost = endTime - mStartTime;
    }

    public JSONObject parse2Json() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("message", mMessage);
        json.put("start", mStartTime);
        json.put("cost", mCost);
        return json;
    }
}
