/*
 * Holds the tracker app key and endpoint; the endpoint is not final, so it can be reassigned.
 */
package com.netease.mpay.oversea.trackers;

public class TrackerConsts {

    // UniSDK CHANNEL_ANALYSIS_HOST replaces it (GameConfig.updateMpayHosts)
    public static String TRACKER_URL = "https://analytics.example";

    public static final String TRACKER_APP_KEY = "mpay_oversea";
}
