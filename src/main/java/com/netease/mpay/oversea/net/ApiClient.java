package com.netease.mpay.oversea.net;

import android.content.Context;

import com.netease.mpay.oversea.PluginHelper;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.h.time.HttpClient;
import com.netease.mpay.oversea.h.time.HttpConfig;
import com.netease.mpay.oversea.h.time.RequestParam;
import com.netease.mpay.oversea.platform.LoginException;
import com.netease.mpay.oversea.widget.LogUtil2.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Sends an ApiRequest to the account server and turns its answer into the request's result.
 * Every answer is one JSON object: {"code": 0, "msg": "ok", "alert_type": 0, ...the call's own fields}.
 * A "code" other than 0 is an error: "msg" is its text, "alert_type" how to show it (AlertType codes,
 * a dialog when absent), "login_types" (ints) the channels an account already has; the whole answer is
 * ErrorInfo.getData(), where "force_bind_email" / "bind_passport" (true) ask the client to bind first.
 */
public class ApiClient<T> {
    // the code of a call that got no answer (LoginException.isNetworkError)
    public static final int CODE_NO_CONNECTION = 104;

    private final Context context;
    private final String gameId;
    private final BaseRequestTask.Callback2 callback;

    public ApiClient(Context context, String gameId, BaseRequestTask.Callback2 callback) {
        this.context = context;
        this.gameId = gameId;
        this.callback = callback;
    }

    public <R extends T> R execute(ApiRequest<R> request) throws ApiException2 {
        JSONObject answer;
        if (request.isMockEnabled()) {
            answer = new JSONObject();
        } else {
            answer = call(request);
        }

        int code = answer.optInt("code", 0);
        if (code != 0) {
            ErrorInfo error = new ErrorInfo(LoginException.mapErrorCode(code),
                    ApiRequest.readString(answer, "msg", ""),
                    AlertType.fromCode(answer.optInt("alert_type", AlertType.DIALOG.code), AlertType.DIALOG),
                    null, answer);
            throw new LoginException(code, error);
        }
        try {
            return request.parseResponse(context, answer);
        } catch (JSONException | RuntimeException e) {
            // an answer without the fields the request reads
            Logger.logException(e);
            throw new ApiException2(new ErrorInfo(ErrorInfo.CODE_ERROR, serverError()));
        }
    }

    private JSONObject call(ApiRequest<?> request) throws ApiException2 {
        String url = request.getUrl();
        HashMap<String, String> headers = request.buildHeaders(context);
        ArrayList<RequestParam> params = request.buildCommonParams(context);

        HttpClient.HttpResponse response;
        try {
            response = HttpClient.execute(request.getMethod(), url, headers, null, params,
                    HttpConfig.connectTimeout, HttpConfig.readTimeout);
        } catch (HttpClient.HttpException e) {
            Logger.log("request failed: " + url + " (" + gameId + "): " + e.getMessage());
            throw new ApiException2(CODE_NO_CONNECTION, new ErrorInfo(ErrorInfo.CODE_NETWORK,
                    PluginHelper.getStringById(context, R.string.netease_mpay_oversea__login_network_err_others)));
        }

        String body = "";
        try {
            if (response.body != null) {
                body = new String(response.body, "UTF-8");
            }
        } catch (UnsupportedEncodingException ignored) {
        }
        try {
            JSONObject answer = new JSONObject(body);
            if (!answer.has("code") && response.statusCode != 200) {
                answer.put("code", response.statusCode);
            }
            return answer;
        } catch (JSONException e) {
            throw new ApiException2(response.statusCode, new ErrorInfo(ErrorInfo.CODE_ERROR, serverError()));
        }
    }

    private String serverError() {
        return PluginHelper.getStringById(context, R.string.netease_mpay_oversea__user_center_login_error);
    }
}
