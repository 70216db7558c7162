package com.netease.mcount.listener;

import android.content.Context;

import java.util.Map;

/**
 * Supplied per activity by TrackerManager. appKey and libTag must both match a tracker before its
 * pages are hooked.
 */
public interface ITrackerHelper {

    /**
     * This method is used to get corresponding AppKey
     * @return AppKey
     */
    String getAppKey();

    /**
     * This method is used to get corresponding libTag
     * @return libTag
     */
    String getLibTag();

    /**
     * This method is used to check whether pageView of corresponding activity should be ignored
     * @return true if ignored
     */
    boolean isIgnored();

    /**
     * This method is used to get corresponding track name
     * @param activity corresponding Activity
     * @return corresponding track name
     */
    String getTrackName(Context activity);

    /**
     * This method is used to get corresponding track properties
     * @param activity corresponding Activity
     * @return corresponding track properties
     */
    Map<String, Object> getTrackProperties(Context activity);
}
