/*
 * Loads the native audio libraries when the class is initialized and exposes static wrappers
 * around their JNI entry points for starting, controlling, querying and stopping a native audio
 * engine. Each wrapper catches a missing native method and returns a fallback value (-2, -1 or a
 * new JNIRetObject) instead of throwing. StartCCMini finds an external files directory and checks
 * Bluetooth permissions before the native start. EnablePermissions copies a phone-state flag into
 * static fields of two other classes.
 */
package com.netease.cc.voice;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.netease.cc.org.webrtc.voiceengine.WebRtcAudioRouting;
import com.netease.cc.org.webrtc.voiceengine.music.CCMiniMusicPlayer;

import java.io.File;

public class CCVoiceEngine {

    /**
     * Each library is loaded in its own try, so one failing library does not stop the later ones
     * from loading; failures are only printed, and a later native call may then throw
     * UnsatisfiedLinkError, which the wrappers catch.
     */
    static
    {
        try {
            System.loadLibrary("AudioCommon");
        } catch (UnsatisfiedLinkError ule) {
            System.err.println("native code library failed to load AudioCommon\n" + ule);
        }
        try {
            System.loadLibrary("AudioCore");
        } catch (UnsatisfiedLinkError ule) {
            System.err.println("native code library failed to load AudioCore\n" + ule);
        }
        try {
            System.loadLibrary("AudioCCReName");
        } catch (UnsatisfiedLinkError ule) {
            System.err.println("native code library failed to load AudioCC\n" + ule);
        }
        try {
            System.loadLibrary("AudioEngine");
        } catch (UnsatisfiedLinkError ule) {
            System.err.println("native code library failed to load AudioEngine\n" + ule);
        }
    }

    public static final int PERMISSION_READ_PHONE_STATE = 1;

    public static native int LoadJNI(final Context context);

    public static void Load() {
        Load(null);
    }

    public static void Load(final Context context) {
        // The int status from the native load is discarded.
        LoadJNI(context);
    }

    public static native int StartCCMiniJNI(final Context context, final boolean ui, String ccminiPath);

    public static int StartCCMini(final Context context, final boolean ui) {
      try {
          // The path stays empty if the external directory is unavailable (null) or the lookup
          // throws; the native start still runs in that case.
          String ccminiPath = "";
            try {
                File externalDir = context.getExternalFilesDir("ccmini");
                if (null != externalDir) {
                    ccminiPath = externalDir.getAbsolutePath();
                }
            }
            catch(Throwable e) {
                // do nothing
            }
          // On API 23 and above this throws when either Bluetooth permission is denied; the
          // Exception handler below catches it, so the native start is skipped and -2 is returned.
          CheckPermissions(context);
          return StartCCMiniJNI(context, ui, ccminiPath);
      } catch (UnsatisfiedLinkError ule) {
          System.err.println("StartCCMini\n" + ule);
      } catch (Exception e) {
          System.err.println("StartCCMini\n" + e);
      }
      // The same -2 is returned for a missing native method and for a permission failure, so
      // callers cannot tell the two apart.
      return -2;
    }

    public static native int CloseCCMiniJNI();

    public static int CloseCCMini() {
        try {
            return CloseCCMiniJNI();
        } catch (UnsatisfiedLinkError ule) {
            System.err.println("CloseCCMini\n" + ule);
        }
        return -2;
    }

    public static native JNIRetObject ControlMiniJNI(final String cmd, final int timeout);

    public static JNIRetObject ControlMini(final String cmd, final int timeout) {
        try {
            return ControlMiniJNI(cmd, timeout);
        } catch (UnsatisfiedLinkError ule) {
            System.err.println("ControlMini\n" + ule);
        }
        // Only a missing native method yields a new object here; a null returned by the native
        // call is passed straight to the caller.
        return new JNIRetObject();
    }

    public static native JNIRetObject GetJsonDataJNI();

    public static JNIRetObject GetJsonData() {
        try {
            JNIRetObject ret = GetJsonDataJNI();
            // A null from native is replaced, so this method never returns null.
            if (ret == null) {
                ret = new JNIRetObject();
            }
            return ret;
        } catch (UnsatisfiedLinkError ule) {
            System.err.println("GetJsonData\n" + ule);
        }
        return new JNIRetObject();
    }

    public static native int SetAudioFormatJNI(final int format);

    public static int SetAudioFormat(final int format) {
        try {
            return SetAudioFormatJNI(format);
        } catch (UnsatisfiedLinkError ule) {
            System.err.println("SetAudioFormat\n" + ule);
        }
        // Unlike the start and close wrappers, this one falls back to -1 rather than -2.
        return -1;
    }

    private static void CheckPermissions(final Context context) throws Exception
    {
        // Runtime permission checks exist only from API 23, so on older versions this method never
        // throws.
        if (Build.VERSION.SDK_INT >= 23) {
            if ((context.checkSelfPermission(Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED)
                || (context.checkSelfPermission(Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED)) {
                System.err.println("bluetooth permission error");
                throw(new Exception("bluetooth permission error"));
            }
        }
    }

    public static void EnablePermissions(final int type, final boolean enable)
    {
        // Only PERMISSION_READ_PHONE_STATE has an effect; any other type is ignored. Both classes
        // are given the same value so that their flags stay in step.
        if (type == PERMISSION_READ_PHONE_STATE) {
            WebRtcAudioRouting.phoneStatePermission = enable;
            CCMiniMusicPlayer.phoneStatePermission = enable;
            return;
        }
    }
}
