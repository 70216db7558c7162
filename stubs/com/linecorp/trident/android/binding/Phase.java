// Stands in for LINE Game SDK (Trident)'s Phase (not served): the server phase an app talks to.
package com.linecorp.trident.android.binding;

public enum Phase {
    ReleasePhase
}
