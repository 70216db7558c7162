/*
 * Holds one queued download request (its JSON and callback) with a priority read from the JSON and
 * an ordering number from a global counter. cancel reports a Cancel state for the request and then
 * drops both references through erase.
 */
package com.dev.downloader.model;

import com.dev.downloader.adapter.CancelCallbackAdapter;
import com.dev.downloader.callback.DownloadJobCallback;
import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.utils.OrderGenerator;

import org.json.JSONObject;

public class SubStore
{
    public final short priority;
    public final int order;
    public JSONObject jsonObject;
    public DownloadJobCallback callback;

    public SubStore(JSONObject jsonObject, DownloadJobCallback callback)
    {
        this.jsonObject = jsonObject;
        this.callback = callback;
        this.order = OrderGenerator.incrementAndGet();
        // Falls back to BaseModel's default priority when the JSON has no "priority"; the int is
        // narrowed to short.
        this.priority = (short) jsonObject.optInt("priority", BaseModel.getDefaultPriority());
    }

    /**
     * Builds a small JSON with downloadid and orbitid and passes it with ErrorState.Cancel to the
     * callback adapter; exceptions are caught and ignored.
     */
    public void cancel()
    {
        try
        {
            JSONObject cancelObj = new JSONObject();
            cancelObj.putOpt("downloadid", jsonObject.optString("downloadid"));
            // A request without an orbitid gets a new one built from a fresh session id.
            cancelObj.putOpt("orbitid", jsonObject.optString("orbitid", OrbitId.newInstance(SessionId.newInstance()).value()));
            CancelCallbackAdapter.callbackState(cancelObj, callback, ErrorState.Cancel);

            erase();
        } catch (Exception e)
        {
        }
    }

    public void erase()
    {
        jsonObject = null;
        callback = null;
    }
}
