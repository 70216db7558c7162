package com.netease.cc.org.webrtc.voiceengine;

import com.netease.cc.org.webrtc.Logging;

public class WebRtcAudioRecord {
    private static final String TAG = "WebRtcAudioRecord";
    // set by the routing while a phone call is going on (the native engine mutes the recording then)
    private static volatile boolean inPhoneCall = false;

    public static void setPhoneState(boolean inCall) {
        Logging.d(TAG, "setPhoneState " + inCall);
        inPhoneCall = inCall;
    }
}
