/*
 * Builds the kid-protection configuration request and parses its reply into a KidProtectConfig.
 * Device id is always sent; token and user id are sent only when non-empty, and the scene tag only
 * when a scene is given. Missing sections do not fail the parse: an absent config leaves the texts
 * null, and an absent country list or mapping leaves an empty collection.
 */
package com.netease.mpay.oversea.loginpage.kidprotect;

import android.content.Context;
import android.text.TextUtils;

import com.netease.mpay.oversea.net.ApiRequest;
import com.netease.mpay.oversea.h.time.KeyValueParam;
import com.netease.mpay.oversea.h.time.RequestParam;
import com.netease.mpay.oversea.loginpage.CountryCode;
import com.netease.mpay.oversea.platform.LoginType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KidProtectConfigRequest extends ApiRequest<KidProtectConfig> {

    private String deviceId;
    private String userId;
    private String token;
    private LoginType scene;

    public KidProtectConfigRequest(LoginType scene, String deviceId, String userId, String userToken) {
        super(0, "/api/kid_protect/configs");
        this.deviceId = deviceId;
        this.userId = userId;
        this.token = userToken;
        this.scene = scene;
    }

    @Override
    protected KidProtectConfig parseResponse(Context context, JSONObject jsonObject) throws JSONException {
        // When the config object exists, optString returns empty strings for missing keys, which
        // KidProtectConfig treats as no default birthday; when it is absent, both values stay
        // null.
        JSONObject jsonObject1 = jsonObject.optJSONObject("config");
        String textPrivacy = null;
        String birthday = null;
        if (jsonObject1 != null) {
            textPrivacy = jsonObject1.optString("privacy_guide_text");
            birthday = jsonObject1.optString("default_birthday");
        }

        JSONArray array = jsonObject.optJSONArray("country_codes");
        ArrayList<CountryCode> countryCodes = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // Each entry must itself be an array, or getJSONArray throws and the whole parse
                // fails.
                JSONArray nameCodePair = array.getJSONArray(i);
                if (nameCodePair.length() >= 2) {
                    // The first element becomes the code and the second the name, matching
                    // CountryCode's argument order; for ["A","B"], code is "A" and name is "B".
                    // Extra elements are ignored, and entries shorter than two are skipped.
                    countryCodes.add(new CountryCode(nameCodePair.getString(0), nameCodePair.getString(1)));
                }
            }
        }
        JSONObject iso2minorType = jsonObject.optJSONObject("minor_mapping");
        HashMap<String, Integer> minorConfigMap = new HashMap<>();
        if (iso2minorType != null) {
            Iterator<String> iterator = iso2minorType.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // Empty keys are skipped so the map never holds an empty key.
                if (TextUtils.isEmpty(key)) {
                    continue;
                }
                Integer type = null;
                try {
                    // optInt gives 0 for a value that is not a number, so such a key is stored as
                    // 0 rather than skipped.
                    type = iso2minorType.optInt(key);
                } catch (Exception ignore) {
                }

                if (type == null) {
                    continue;
                }
                minorConfigMap.put(key, type);
            }
        }
        KidProtectConfig config = new KidProtectConfig(countryCodes, minorConfigMap, textPrivacy, birthday);
        return config;
    }

    @Override
    protected ArrayList<RequestParam> buildParams(Context context) {
        ArrayList<RequestParam> params = new ArrayList<>();
        // Added unconditionally, unlike the optional parameters below.
        params.add(new KeyValueParam("device_id", deviceId));
        if (!TextUtils.isEmpty(token)) {
            params.add(new KeyValueParam("token", token));
        }
        if (!TextUtils.isEmpty(userId)) {
            params.add(new KeyValueParam("user_id", userId));
        }
        if (null != scene) {
            params.add(new KeyValueParam("scene", scene.tag));
        }
        return params;
    }
}
