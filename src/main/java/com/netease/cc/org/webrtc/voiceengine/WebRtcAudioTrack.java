package com.netease.cc.org.webrtc.voiceengine;

import com.netease.cc.org.webrtc.Logging;

public class WebRtcAudioTrack {
    private static final String TAG = "WebRtcAudioTrack";
    // set by the routing while a phone call is going on (the native engine mutes the playout then)
    private static volatile boolean inPhoneCall = false;

    public static void setPhoneState(boolean inCall) {
        Logging.d(TAG, "setPhoneState " + inCall);
        inPhoneCall = inCall;
    }
}
