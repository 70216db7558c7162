/*
 * Reverse-geocodes a latitude and longitude through the platform Geocoder with the default locale.
 * It takes only the first match and joins all its address lines with "##". An empty string comes
 * back when nothing matches or the lookup throws, and the exception message is logged as a
 * warning.
 */
package com.netease.ntunisdk;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.text.TextUtils;

import com.netease.ntunisdk.base.UniSdkUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class AddressUtil {
    private static final String TAG = "AddressUtil";

    static String getAddress(Context context, double lat, double lng) {
        String ret = "";
        Address resultAddress;
        Geocoder mGeocoder = new Geocoder(context, Locale.getDefault());
        try {
            List<Address> list = mGeocoder.getFromLocation(lat, lng, 1);
            if (list == null || list.isEmpty()){
                return ret;
            }

            resultAddress = list.get(0);
            if(null != resultAddress){
                List<String> addrList = new ArrayList<String>(resultAddress.getMaxAddressLineIndex());
                for (int i = 0; i <= resultAddress.getMaxAddressLineIndex(); i++) {
                    addrList.add(resultAddress.getAddressLine(i));
                }
                ret = TextUtils.join("##", addrList);
            }
        } catch (Exception e) {
            UniSdkUtils.w(TAG, "" + e.getMessage());
        }
        return ret;
    }
}
