// Stands in for Play asset delivery's com.google.android.play.core.assetpacks.AssetPackStateUpdateListener (not served).
package com.google.android.play.core.assetpacks;

public interface AssetPackStateUpdateListener {
    void onStateUpdate(AssetPackState state);
}
