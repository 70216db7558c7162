/*
 * Wraps one CCMiniMusicPlayer behind a lazily created process-wide instance and passes play,
 * pause, stop, volume and query calls straight through to it. Player events come back through the
 * AudioListener built in the constructor, which logs them and fans them out: start goes to both
 * the data handler and the state listener, end and errors go to the state listener, and volume and
 * audio bytes go to the data handler. Each slot holds at most one receiver, replaced on every set
 * or register. After release, the next getMusicManager call builds a fresh manager and player.
 */
package com.netease.cc.org.webrtc.voiceengine.music;

import android.content.Context;
import android.util.Log;

public class CCMiniMusicManager {

    private static CCMiniMusicManager _instance = null;
    private CCMiniMusicPlayer mPlayer = null;
    private CCMiniMusicStateListener mStateListener = null;
    private MusicDataHandler mDataHandler = null;

    /**
     * Returns the existing instance and ignores the given context; only the first call after
     * startup or after release uses the context to build the player.
     */
    public static CCMiniMusicManager getMusicManager(Context context) {
        synchronized (CCMiniMusicManager.class) {
            synchronized (CCMiniMusicManager.class) {
                if (_instance == null) {
                    _instance = new CCMiniMusicManager(context);
                }
            }
            return _instance;
        }
    }

    /**
     * Clears the shared reference before releasing the player, so later getMusicManager calls
     * create a new manager while this object still points at the released player.
     */
    public void release() {
        synchronized (CCMiniMusicManager.class) {
            _instance = null;
        }

        mPlayer.release();
    }

    private CCMiniMusicManager(Context context) {
        mPlayer = new CCMiniMusicPlayer(context, new CCMiniMusicPlayer.AudioListener() {
            @Override
            public void onMusicStart(int samplingRate, int bitWidth) {
                Log.i("[CCMiniMusicPlayer]", "onMusicStart " + samplingRate + " " + bitWidth);
                // The handler and listener may be null or replaced at any time, so each callback
                // checks for null before forwarding.
                if (mDataHandler != null) {
                    mDataHandler.onMusicStart(samplingRate, bitWidth);
                }
                if (mStateListener != null) {
                    mStateListener.onMusicStart();
                }
            }

            @Override
            public void onStateChange(int state) {
                Log.i("[CCMiniMusicPlayer]", "onStateChange " + state);
            }

            @Override
            public void onPlayEnd(String sourceString) {
                Log.i("[CCMiniMusicPlayer]", "onPlayEnd " + sourceString);
                if (mStateListener != null) {
                    mStateListener.onPlayEnd(sourceString);
                }
            }

            @Override
            public void onError(int errorCode) {
                Log.i("[CCMiniMusicPlayer]", "onError " + errorCode);
                if (mStateListener != null) {
                    mStateListener.onError(errorCode);
                }
            }

            @Override
            public void onVolumeChange(float volume) {
                if (mDataHandler != null) {
                    mDataHandler.onVolumeChange(volume);
                }
            }

            @Override
            public void onAudioData(byte[] data, int samplesPerChannel) {
                if (mDataHandler != null) {
                    mDataHandler.onMusicData(data, samplesPerChannel);
                }
            }
        });
    }


    public void play(String path) {
        mPlayer.play(path);
    }

    public void stop() {
        mPlayer.stop();
    }

    public void pause() {
        mPlayer.pause();
    }

    public void resume() {
        mPlayer.resume();
    }

    public long getMusicTsMs() {
        return mPlayer.getMusicTsMs();
    }

    public void setVolume(float volume) {
        mPlayer.setVolume(volume);
    }


    public long getMusicDurationUs() {
        return mPlayer.getMusicDurationUs();
    }

    public int getSampleRate() {
        return mPlayer.getSampleRate();
    }

    public int getChannels() {
        return mPlayer.getChannels();
    }

    public float getMusicVolume() {
        return mPlayer.getMusicVolume();
    }

    public void setStateListener(CCMiniMusicStateListener stateListener) {
        this.mStateListener = stateListener;
    }

    public void registerMusicDataHandler(MusicDataHandler dataHandler) {
        this.mDataHandler = dataHandler;
    }

    /**
     * Clears the handler only if it is the one currently registered, so an older caller cannot
     * remove a handler registered after it.
     */
    public void unregisterMusicDataHandler(MusicDataHandler dataHandler) {
        if (mDataHandler == dataHandler) {
            mDataHandler = null;
        }
    }

    public interface MusicDataHandler {
        void onMusicStart(int samplingRate, int bitWidth);

        void onMusicData(byte[] data, int samplesPerChannel);

        void onVolumeChange(float volume);
    }

}
