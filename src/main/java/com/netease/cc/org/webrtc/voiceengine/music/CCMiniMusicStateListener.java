/*
 * Receives the playback start, end and error events forwarded by CCMiniMusicManager.
 */
package com.netease.cc.org.webrtc.voiceengine.music;

public interface CCMiniMusicStateListener {
    void onPlayEnd(String sourceString);

    void onError(int errorCode);

    void onMusicStart();
}
