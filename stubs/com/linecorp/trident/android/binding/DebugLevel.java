// Stands in for LINE Game SDK (Trident)'s DebugLevel (not served).
package com.linecorp.trident.android.binding;

public enum DebugLevel {
    DebugLevelTrace
}
