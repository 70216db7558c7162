/*
 * A non-instantiable helper that tells whether the calling process or the app itself holds a given
 * Android permission, using checkCallingOrSelfPermission.
 */
package com.netease.cc.org.webrtc.voiceengine;

import android.content.Context;
import android.content.pm.PackageManager;

public final class WebRtcAudioUtils {
    private WebRtcAudioUtils() {
    }

    public static boolean hasPermission(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
