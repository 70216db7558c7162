/*
 * Sends this device's brand, model, a tablet-or-mobile classification, OS version and a device
 * identifier, and parses the device id from the reply into a LoginResult2. The classification
 * checks the screen size bucket first and falls back to a reflective telephony probe only for
 * smaller screens.
 */
package com.netease.mpay.oversea.config;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import com.netease.mpay.oversea.net.ApiRequest;
import com.netease.mpay.oversea.data.LoginResult2;
import com.netease.mpay.oversea.h.time.KeyValueParam;
import com.netease.mpay.oversea.h.time.RequestParam;
import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.storage.PrefsUtil;

public class DeviceInitRequest extends ApiRequest<LoginResult2> {

    public DeviceInitRequest() {
        super(1, "/api/devices/init");
    }

    private String getDeviceType(Context context) {
        // Masking screenLayout with 15 keeps the Android screen size bucket; 3 and above are the
        // large and extra-large buckets, so those always report tablet without probing telephony.
        if (((context.getResources().getConfiguration().screenLayout & 15) >= 3)) {
            return "tablet";
        } else if (!hasTelephony()) {
            return "tablet";
        } else {
            return "mobile";
        }
    }

    // A device counts as having telephony when a baseband or RIL implementation is reported.
    private boolean hasTelephony() {
        // Any reflection failure below leaves this false, so a device whose system properties
        // can't be read is classed as a tablet.
        boolean z = false;
        try {
            Class<?> class_ = Class.forName("android.os.SystemProperties");
            Method method_ = class_.getMethod("get", new Class[]{String.class, String.class});
            String version = (String) method_.invoke(null, new Object[]{"gsm.version.baseband", ""});
            String impl = (String) method_.invoke(null, new Object[]{"gsm.version.ril-impl", ""});
            // True when either property is non-blank; only both blank (whitespace counts as blank)
            // means no telephony.
            if (!(version.trim().equals("") && impl.trim().equals(""))) {
                z = true;
            }
        } catch (SecurityException ignored) {
        } catch (NoSuchMethodException ignored) {
        } catch (ClassNotFoundException ignored) {
        } catch (IllegalAccessException ignored) {
        } catch (IllegalArgumentException ignored) {
        } catch (InvocationTargetException ignored) {
        }
        return z;
    }

    @Override
    protected LoginResult2 parseResponse(Context context, JSONObject response) throws JSONException {
        LoginResult2 result = null;
        // The id is read from the nested device object, so a reply holding device.id yields a
        // result carrying that id.
        JSONObject device = getObject(response, "device");
        result = new LoginResult2(getString(device, "id"));
        return result;
    }

    @Override
    protected ArrayList<RequestParam> buildParams(Context context) {
        ArrayList<RequestParam> params = new ArrayList<RequestParam>();
        // Null build fields are sent as empty strings; the model is sent twice, under device_name
        // and device_model.
        params.add(new KeyValueParam("device_brand", Build.BRAND == null ? "" : Build.BRAND));
        params.add(new KeyValueParam("device_name", Build.MODEL == null ? "" : Build.MODEL));
        params.add(new KeyValueParam("device_type", getDeviceType(context)));
        params.add(new KeyValueParam("device_model", Build.MODEL == null ? "" : Build.MODEL));
        params.add(new KeyValueParam("system_name", "Android"));
        String udid = SdkContext.getInstance().getUdid();
        // The SDK-level udid wins; when it is null or empty the id stored in preferences is sent
        // instead.
        params.add(new KeyValueParam("uuid", TextUtils.isEmpty(udid) ? PrefsUtil.getUuid(context) : udid));
        params.add(new KeyValueParam("system_version", Build.VERSION.RELEASE));
        return params;
    }
}
