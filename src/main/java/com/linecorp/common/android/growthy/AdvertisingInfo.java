/*
 * Mutable holder pairing an advertising ID string with a flag for whether the ad identifier is
 * enabled, so callers holding one instance see each later update.
 */
package com.linecorp.common.android.growthy;

public class AdvertisingInfo {
    private String mAdvertisingId;
    private boolean mIsAdIdentifierEnabled;

    /**
     * Unlike setAdvertisingInfo, a null ID is stored here as given.
     */
    public AdvertisingInfo(String advertisingId, boolean isAdIdentifierEnabled) {
        mAdvertisingId = advertisingId;
        mIsAdIdentifierEnabled = isAdIdentifierEnabled;
    }

    public void setAdvertisingInfo(String advertisingId, boolean isAdIdentifierEnabled) {
        if (advertisingId == null) {
            advertisingId = "";
        }
        mAdvertisingId = advertisingId;
        mIsAdIdentifierEnabled = isAdIdentifierEnabled;
    }

    public String getAdvertisingId() {
        return mAdvertisingId;
    }

    public boolean getIsAdIdentifierEnabled() {
        return mIsAdIdentifierEnabled;
    }
}
