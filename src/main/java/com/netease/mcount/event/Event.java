/*
 * Holds one analytics event: a key, a timestamp, network details (carrier, network type, vpn), an
 * install time and a JSON segmentation of parameters. One constructor rebuilds a stored event with
 * every field, including its row id, while the other builds a new event from a key and a parameter
 * map and stamps it with the corrected time from SdkUtils.
 */
package com.netease.mcount.event;

import com.netease.mcount.util.SdkUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class Event {
    private long timestamp;
    private String eventKey;
    private String eventId;
    private long installTime;
    private String carrier;
    private String networkType;
    private String vpn;
    /**
     * Left null when the key-and-map constructor is given a null map.
     */
    public JSONObject segmentation;

    public String getEventId() {
        return eventId;
    }

    public void setInstallTime(long installTime) {
        this.installTime = installTime;
    }

    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    public String getEventKey() {
        return eventKey;
    }

    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setVpn(String vpn) {
        this.vpn = vpn;
    }

    public String getCarrier() {
        return carrier;
    }

    public String getNetworkType() {
        return networkType;
    }

    public String getVpn() {
        return vpn;
    }

    public long getInstallTime() {
        return installTime;
    }

    public JSONObject getSegmentation() {
        return segmentation;
    }

    /**
     * Rebuilds an event read back from storage, where eventId is the database row id as a string.
     */
    public Event(String eventId, String eventKey, long timestamp, String carrier, String networkType, String vpn,
            long installTime, JSONObject segmentation) {
        this.eventId = eventId;
        this.eventKey = eventKey;
        this.timestamp = timestamp;
        this.carrier = carrier;
        this.networkType = networkType;
        this.vpn = vpn;
        this.installTime = installTime;
        this.segmentation = segmentation;
    }

    /**
     * Leaves eventId, carrier, networkType and vpn null and installTime at zero. Only the setters
     * can fill in the last four.
     */
    public Event(String key, HashMap<String, Object> params) {
        this.eventKey = key;

        this.timestamp = SdkUtils.getCorrectedTime();

        if (params != null) {
            this.segmentation = SdkUtils.mapToJson(params);
        }
    }
}
