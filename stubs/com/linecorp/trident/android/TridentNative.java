// Stands in for LINE Game SDK (Trident)'s TridentNative (not served): the stand-in has no native modules to load.
package com.linecorp.trident.android;

public final class TridentNative {
    private TridentNative() {
    }

    public static boolean loadNativeModules() {
        return true;
    }
}
