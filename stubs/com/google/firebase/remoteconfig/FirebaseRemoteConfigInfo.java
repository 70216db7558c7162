// Stands in for com.google.firebase.remoteconfig.FirebaseRemoteConfigInfo (firebase-config, not served here): the
// state of the last fetch, as FirebaseRemoteConfig.getInfo() reports it.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigInfo {
    private final long fetchTimeMillis;
    private final int lastFetchStatus;
    private final FirebaseRemoteConfigSettings settings;

    FirebaseRemoteConfigInfo(long fetchTimeMillis, int lastFetchStatus, FirebaseRemoteConfigSettings settings) {
        this.fetchTimeMillis = fetchTimeMillis;
        this.lastFetchStatus = lastFetchStatus;
        this.settings = settings;
    }

    @Override
    public String toString() {
        return "fetchTime=" + fetchTimeMillis + ", lastFetchStatus=" + lastFetchStatus + ", " + settings;
    }
}
