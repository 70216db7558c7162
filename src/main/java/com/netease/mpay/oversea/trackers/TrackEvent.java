/*
 * Models one tracked event as a name, a status and an optional JSON payload, which toJson
 * serializes for Monitor. Each subclass fixes its event name and adds fields through a with*
 * builder that replaces the payload with a new object and returns the event. Done-style events add
 * result (0 on success, 1 otherwise) and code, and start events use status 9999, which toJson
 * leaves out. UserActionEvent uses its own payload shape and JSON.
 */
package com.netease.mpay.oversea.trackers;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class TrackEvent {

    public static final int TYPE_TRACE = 1;
    public static final int TYPE_USER_ACTION = 2;

    /**
     * Monitor chooses which callback to call by this value; only UserActionEvent changes it.
     */
    public int eventType = TYPE_TRACE;
    public String eventName;
    public int status;
    protected JSONObject data;

    /**
     * The event name comes from the second argument; subclasses pass their fixed name there, and
     * UserActionEvent passes the page tag.
     */
    public TrackEvent(String evtName, String useraction, int status) {
        this.eventName = useraction;
        this.status = status;
    }

    protected TrackEvent withLoginType(String loginTypeString, int loginType) {
        // A fresh object is made on each call, so calling a builder twice keeps only the last
        // call's fields. A null or empty name adds no login_type, and the int is read only by
        // overrides.
        data = new JSONObject();
        try {
            if (!TextUtils.isEmpty(loginTypeString)) {
                data.put("login_type", loginTypeString);
            }
        } catch (Exception ignored) {
        }
        return this;
    }

    public JSONObject toJson() {
        JSONObject event = new JSONObject();
        try {
            event.put("event_name", eventName);
            // For example, LoginStartEvent gives {"event_name":"login_start"} with no status, and
            // there is no event_data unless a builder ran.
            if (status != 9999) {
                event.put("status", status);
            }
            if (data != null) {
                event.put("event_data", data);
            }
        } catch (Exception ignored) {
        }
        return event;
    }

    public static class LoginStartEvent extends TrackEvent {
        public LoginStartEvent(String tag) {
            super(tag, "login_start", 9999);
        }
    }

    public static class LoginDoneEvent extends TrackEvent {
        public LoginDoneEvent(String tag, int status) {
            super(tag, "login_done", status);
        }

        @Override
        protected TrackEvent withLoginType(String loginTypeStr, int loginType) {
            super.withLoginType(loginTypeStr, loginType);
            try {
                // Calling super first creates data, so these puts never hit a null payload; a
                // status of STATUS_FAILED (10) gives result 1, with the given int as code.
                data.put("result", status == Monitor.STATUS_SUCCESS ? 0 : 1);
                data.put("code", loginType);
            } catch (Throwable ignored) {
            }
            return this;
        }
    }

    public static class SpecLoginStartEvent extends TrackEvent {
        public SpecLoginStartEvent(String tag) {
            super(tag, "login_spec_type_start", 9999);
        }

        /**
         * An overload, not an override, that fixes the int to 0, so the payload holds only
         * login_type.
         */
        protected TrackEvent withLoginType(String loginType) {
            return super.withLoginType(loginType, 0);
        }
    }

    public static class SpecLoginDoneEvent extends TrackEvent {
        public SpecLoginDoneEvent(String tag, int status) {
            super(tag, "login_spec_type_done", status);
        }

        @Override
        protected TrackEvent withLoginType(String loginTypeString, int loginType) {
            super.withLoginType(loginTypeString, loginType);
            try {
                data.put("code", loginType);
                data.put("result", status == Monitor.STATUS_SUCCESS ? 0 : 1);
            } catch (Throwable ignored) {
            }
            return this;
        }
    }

    public static class GetTokenStartEvent extends TrackEvent {
        public GetTokenStartEvent(String tag) {
            super(tag, "login_get_token_start", 9999);
        }

        protected TrackEvent withWebview(String loginType, boolean isWebview) {
            // status here is 9999 from the constructor, and the base method does not read it.
            super.withLoginType(loginType, status);
            try {
                data.put("is_webview", isWebview ? 1 : 0);
                return this;
            } catch (JSONException e) {
                // Unlike the other builders, a JSON error here is rethrown unchecked instead of
                // swallowed.
                throw new RuntimeException(e);
            }
        }
    }

    public static class GetTokenDoneEvent extends TrackEvent {

        public GetTokenDoneEvent(String tag, int status) {
            super(tag, "login_get_token_done", status);
        }

        protected TrackEvent withTokenResult(String loginType, int code, boolean isWebview) {
            super.withLoginType(loginType, code);
            try {
                data.put("is_webview", isWebview ? 1 : 0);
                data.put("result", status == Monitor.STATUS_SUCCESS ? 0 : 1);
                data.put("code", code);
                return this;
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static class TokenVerifyStartEvent extends TrackEvent {
        public TokenVerifyStartEvent(String tag) {
            super(tag, "login_token_verify_start", 9999);
        }
    }

    public static class TokenVerifyDoneEvent extends TrackEvent {
        public TokenVerifyDoneEvent(String tag, int status) {
            super(tag, "login_token_verify_done", status);
        }

        @Override
        protected TrackEvent withLoginType(String loginTypeStr, int loginType) {
            // The passed name is replaced by an empty string, so this event never carries
            // login_type.
            super.withLoginType("", loginType);
            try {
                data.put("result", status == Monitor.STATUS_SUCCESS ? 0 : 1);
                data.put("code", loginType);
            } catch (Throwable ignored) {
            }
            return this;
        }
    }


    public static class UserActionEvent extends TrackEvent {


        public UserActionEvent(String tag) {
            // The argument order differs from the other subclasses so that the page tag becomes
            // eventName; status is fixed at success.
            super("user_action", tag, Monitor.STATUS_SUCCESS);
            eventType = TYPE_USER_ACTION;
        }

        @Override
        protected TrackEvent withLoginType(String buttonName, int loginType) {
            // Does not call super. The payload becomes {"event_name": button, "event_data":
            // {"page": page, "button": button}}, so page "login" and button "ok" nest both names.
            data = new JSONObject();

            try {
                data.put("event_name", buttonName);
                JSONObject eventData = new JSONObject();
                eventData.put("page", eventName);
                eventData.put("button", buttonName);
                data.put("event_data", eventData);
            } catch (Exception ignored) {
            }
            return this;
        }

        @Override
        public JSONObject toJson() {
            // Returns the payload itself rather than a wrapper, so the outer event_name is the
            // button; before the builder runs, the result is an empty object.
            if (data == null) {
                return new JSONObject();
            }
            return data;
        }
    }

}
