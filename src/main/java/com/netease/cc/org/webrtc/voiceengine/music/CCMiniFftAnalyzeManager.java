/*
 * Forwards each int array given to onFftData to the last callback set on the single shared
 * instance, and drops the array when no callback is set.
 */
package com.netease.cc.org.webrtc.voiceengine.music;

public class CCMiniFftAnalyzeManager {

    private static CCMiniFftAnalyzeManager _instance = new CCMiniFftAnalyzeManager();
    private FftDataCallback _cb = null;

    public static CCMiniFftAnalyzeManager getInstance() {
        return _instance;
    }

    private CCMiniFftAnalyzeManager() {
    }

    public void setFftAnalyzeCallback(FftDataCallback cb) {
        this._cb = cb;
    }

    public void onFftData(int[] data) {
        // Copying the field to a local keeps the null check and the call on the same callback if
        // another thread replaces it in between.
        FftDataCallback cb = _cb;
        if (cb != null) {
            cb.onGetData(data);
        }
    }

    public interface FftDataCallback {
        void onGetData(int[] data);
    }

    public native long getNativeFftCallback(int samplingRate);

}
