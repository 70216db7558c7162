/*
 * Holds the minor status and ISO code from a birthday update and caches them as a JSON string,
 * which toString returns. The userId argument is not stored.
 */
package com.netease.mpay.oversea.loginpage.kidprotect;

import com.netease.mpay.oversea.data.ApiResult;

import org.json.JSONObject;

public class UpdateBirthdayResult extends ApiResult {
    public int minorStatus;
    public String isoCode;
    public String json;

    public UpdateBirthdayResult(String userId, int minorStatus, String iso) {
        this.minorStatus = minorStatus;
        this.isoCode = iso;
        // For status 2 and iso "JP", json holds minor_status 2 and iso_code "JP"; a null iso
        // removes the key, so only minor_status remains.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("minor_status", this.minorStatus);
            jsonObject.put("iso_code", iso);
            json = jsonObject.toString();
        } catch (Exception ignored) {
            // If a put fails, json still holds whatever was added before the failure.
            json = jsonObject.toString();
        }
    }

    @Override
    public String toString() {
        return json;
    }
}
