/*
 * Builds a query-string URL for migrate-code login instead of parsing a reply. buildUrl checks its
 * inputs, creates a request object and calls appendParams. appendParams puts the buildCommonParams
 * list first and the buildUserParams list for the stored account after it. It then encodes the
 * combined list with DateValidator.buildQuery and joins the result to the url.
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

public class MigrateCodeLoginRequest extends ApiRequest<ApiResult> {

    private String deviceId;
    /**
     * Kept so that appendParams, which takes no Context, can still build both param lists.
     */
    private Context context;
    private String account;

    public MigrateCodeLoginRequest(Context context, String account, String deviceId) {
        super(1, "user_center/migrate_code/login");
        this.context = context;
        this.deviceId = deviceId;
        this.account = account;
    }

    @Override
    protected ArrayList<RequestParam> buildParams(Context context) {
        ArrayList<RequestParam> params = new ArrayList<>();
        params.add(new KeyValueParam("device_id", deviceId));
        return params;
    }


    public static String buildUrl(Context context, String userId, String deviceId, String url) {
        // A null context, or an empty userId, deviceId or url, returns null instead of a URL.
        if (context == null || TextUtils.isEmpty(userId) || TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(url)) {
            return null;
        }

        MigrateCodeLoginRequest request = new MigrateCodeLoginRequest(context,
                userId, deviceId);
        return request.appendParams(url);
    }

    public String appendParams(String url) {
        ArrayList<RequestParam> reqParams = buildUserParams(context, account);
        ArrayList<RequestParam> dispatchParams = buildCommonParams(context);

        // User params are appended only when both lists exist. If only the common list exists, it
        // is used on its own.
        if (dispatchParams != null && reqParams != null) {
            dispatchParams.addAll(reqParams);
        }

        String params = DateValidator.buildQuery(dispatchParams);
        // An empty query gives null. Otherwise, a url "P" with the query "a=1&b=2" becomes
        // "P?a=1&b=2".
        if (TextUtils.isEmpty(params)) {
            return null;
        }
        return url + "?" + params;
    }

}
