/*
 * Counts started activities and reports foreground and background to the WebRtcAudioRouting set on
 * it. getInstance creates the singleton and registers it for activity lifecycle callbacks once.
 * Only onActivityStarted and onActivityStopped do any work: they send FRONT or BACKGROUND when the
 * count moves between zero and one, and the other callbacks are left empty.
 */
package com.netease.cc.org.webrtc.voiceengine;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.netease.cc.org.webrtc.Logging;

// follows the app going to background and back, and tells the audio routing
public class WebRtcAudioInitializer implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = "WebRtcAudioInitializer";
    /**
     * Status codes passed to routing.onBackgroundChange.
     */
    private static final int FRONT = 0;
    private static final int BACKGROUND = 1;

    private static WebRtcAudioInitializer instance;
    private WebRtcAudioRouting routing;
    /**
     * Activities between onStart and onStop; 0 means the app is in the background.
     */
    private int startedCount = 0;

    public static synchronized WebRtcAudioInitializer getInstance(Context context) {
        if (instance == null) {
            instance = new WebRtcAudioInitializer();
            Context app = context.getApplicationContext();
            // Registration happens only when the instance is first created. If the application
            // context is not an Application, the count never changes and no status is sent.
            if (app instanceof Application) {
                ((Application) app).registerActivityLifecycleCallbacks(instance);
            } else {
                Logging.w(TAG, "no application, background changes are not followed");
            }
        }
        return instance;
    }

    private WebRtcAudioInitializer() {
    }

    /**
     * Synchronized together with notifyBackgroundChange, so routing cannot be swapped while a
     * status is being delivered.
     */
    public synchronized void setRouting(WebRtcAudioRouting routing) {
        this.routing = routing;
    }

    private synchronized void notifyBackgroundChange(int status) {
        Logging.d(TAG, "background change " + status);
        // With no routing set, the change is only logged.
        if (routing != null) {
            routing.onBackgroundChange(status);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Only the step from 0 to 1 notifies: starting A gives 1 and FRONT, then starting B gives
        // 2 with no notice.
        if (++startedCount == 1) {
            notifyBackgroundChange(FRONT);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The guard keeps an unmatched stop from pushing the count below zero. Continuing the
        // example, stopping B gives 1, then stopping A gives 0 and BACKGROUND.
        if (startedCount > 0 && --startedCount == 0) {
            notifyBackgroundChange(BACKGROUND);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
