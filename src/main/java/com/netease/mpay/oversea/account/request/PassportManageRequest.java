/*
 * Produces the passport management page address by appending common, ticket and request-specific
 * query parameters to a caller-supplied address. The static buildUrl checks its inputs and then
 * creates an instance whose appendParams serializes the merged parameter lists with
 * DateValidator.buildQuery. The path given to the superclass constructor is not used for this
 * address; the url argument is.
 */
package com.netease.mpay.oversea.account.request;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

import com.netease.mpay.oversea.net.ApiRequest;
import com.netease.mpay.oversea.data.ApiResult;
import com.netease.mpay.oversea.h.time.DateValidator;
import com.netease.mpay.oversea.h.time.KeyValueParam;
import com.netease.mpay.oversea.h.time.RequestParam;

//生成通行证管理页面的地址
public class PassportManageRequest extends ApiRequest<ApiResult> {

    private Context context;
    private String deviceId;
    private String ticket;
    private String userId;
    private String token;

    public PassportManageRequest(Context context, String ticket, String deviceId, String userId, String token) {

        super(0, "user_center/passport_manage");
        this.context = context;
        this.deviceId = deviceId;
        this.ticket = ticket;
        this.userId = userId;
        this.token = token;

    }

    public static String buildUrl(Context context, String ticket, String deviceId, String url, String userId, String token) {
        // Returns null when context, ticket, device id or address is missing; user id and token
        // are not checked.
        if (context == null || TextUtils.isEmpty(ticket) || TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(url)) {
            return null;
        }
        return new PassportManageRequest(context, ticket, deviceId, userId, token).appendParams(url);
    }

    @Override
    protected ArrayList<RequestParam> buildParams(Context context) {
        ArrayList<RequestParam> params = new ArrayList<RequestParam>();
        params.add(new KeyValueParam("device_id", deviceId));
        params.add(new KeyValueParam("user_id", userId));
        // The app's own package name goes with the identifiers, taken from the context passed in.
        params.add(new KeyValueParam("package_name", context.getPackageName()));
        params.add(new KeyValueParam("token", token));
        return params;
    }

    public String appendParams(String url) {
        ArrayList<RequestParam> ticketParams = buildTicketParams(context, ticket);
        ArrayList<RequestParam> deviceParams = buildCommonParams(context);
        // If either list is null, only the common parameters are serialized.
        if (deviceParams != null && ticketParams != null) {
            deviceParams.addAll(ticketParams);
        }
        String params = DateValidator.buildQuery(deviceParams);
        // Unlike BaseUrlRequest.buildUrl, an empty query gives null instead of the bare address.
        if (TextUtils.isEmpty(params)) {
            return null;
        } else {
            // Always joins with "?", so an address that already has a query ends up with a second
            // "?".
            return url + "?" + params;
        }
    }
}
