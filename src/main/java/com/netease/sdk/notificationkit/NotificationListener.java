package com.netease.sdk.notificationkit;

import org.json.JSONObject;

/**
 * The data side of a notification bar entry: the kit pulls the state to show and reports back what it showed.
 */
public interface NotificationListener {

    /**
     * @return the state to show: {code (0 running, 1 done), bytes, size}
     */
    JSONObject onReceiveData();

    /**
     * @param jsonObject what the kit showed: {id, progress, done}
     */
    void onSendData(JSONObject jsonObject);
}
