/*
 * Turns login-flow milestones and user clicks into TrackEvent objects and forwards each one to a
 * single registered callback. Every trace call logs the event's JSON at debug level, and without a
 * callback nothing else happens. Trace events go to onTrace together with their status, and user
 * actions go to onTraceUserAction.
 */
package com.netease.mpay.oversea.trackers;

import com.netease.mpay.oversea.widget.LogUtil2;

import org.json.JSONObject;

public class Monitor {

    /**
     * Only STATUS_SUCCESS counts as success in TrackEvent's result field; failed and cancel both
     * give result 1.
     */
    public static final int STATUS_FAILED = 10;
    public static final int STATUS_SUCCESS = 0;
    public static final int STATUS_CANCEL = 1;

    public interface Callback {
        void onTraceUserAction(String name, JSONObject data);

        void onTrace(String name, int status, JSONObject data);
    }

    private Callback traceCallback;
    private static Monitor instance;

    private Monitor() {}

    public static Monitor getInstance() {
        if (instance == null) {
            synchronized (Monitor.class) {
                if (instance == null) {
                    instance = new Monitor();
                }
            }
        }
        return instance;
    }

    public void init() {

    }

    public Monitor addTraceCallback(Callback callback) {
        // Replaces any earlier callback instead of adding to a list; returning this allows
        // chaining.
        traceCallback = callback;
        return this;
    }

    public void traceLoginStart(String tag) {
        trace(new TrackEvent.LoginStartEvent(tag));
    }

    public void traceLoginDone(String tag, String extra, String fail_trace, int status, int loginType) {
        trace(new TrackEvent.LoginDoneEvent(tag, status).withLoginType(extra, loginType));
    }

    public void traceSpecLoginStart(String tag, String specType) {
        trace(new TrackEvent.SpecLoginStartEvent(tag).withLoginType(specType));
    }

    public void traceSpecLoginDone(String tag, String specType, int status, int errCode) {
        trace(new TrackEvent.SpecLoginDoneEvent(tag, status).withLoginType(specType, errCode));
    }

    public void traceUserAction(String page, String button) {
        // The page becomes the event name and the button goes into the payload; UserActionEvent
        // does not read the 0.
        trace(new TrackEvent.UserActionEvent(page).withLoginType(button, 0));
    }

    public void traceTokenVerifyStart(String tag) {
        trace(new TrackEvent.TokenVerifyStartEvent(tag));
    }

    public void traceGetTokenStart(String tag, String loginType, boolean isWebview) {
        TrackEvent event = new TrackEvent.GetTokenStartEvent(tag).withWebview(loginType, isWebview);
        trace(event);
    }

    public void traceGetTokenDone(String tag, String loginType, String failTrace, int status, int errCode, boolean isWebview) {
        trace(new TrackEvent.GetTokenDoneEvent(tag, status).withTokenResult(loginType,errCode,isWebview));
    }

    public void traceTokenVerifyDone(String tag, String specType, int errCode) {
        // errCode is used as both status and code, so result is 0 only when errCode is 0.
        trace(new TrackEvent.TokenVerifyDoneEvent(tag, errCode).withLoginType(specType, errCode));
    }

    public void trace(TrackEvent evt) {
        if (evt == null) {
            return;
        }
        LogUtil2.Logger.debug( "trace:" + evt.toJson());
        if (traceCallback != null) {
            // For user actions the name passed is the page, while the JSON's own event_name is the
            // button.
            if (evt.eventType == TrackEvent.TYPE_TRACE) {
                traceCallback.onTrace(evt.eventName, evt.status, evt.toJson());
            } else {
                traceCallback.onTraceUserAction(evt.eventName, evt.toJson());
            }
        }
    }


}
