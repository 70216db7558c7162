// Stands in for Play asset delivery's com.google.android.play.core.assetpacks.AssetPackLocation (not served).
package com.google.android.play.core.assetpacks;

public class AssetPackLocation {
    private final String path;

    AssetPackLocation(String path) {
        this.path = path;
    }

    /** 0: the pack's files are in app storage (STORAGE_FILES) */
    public int packStorageMethod() {
        return 0;
    }

    public String path() {
        return path;
    }

    public String assetsPath() {
        return path + "/assets";
    }
}
