// Stands in for com.google.firebase.remoteconfig.FirebaseRemoteConfigValue (firebase-config, not served here).
package com.google.firebase.remoteconfig;

public interface FirebaseRemoteConfigValue {
    String asString();
}
