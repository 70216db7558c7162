/*
 * Builds full GET-style page addresses by appending query strings to endpoint addresses, rather
 * than sending requests. Each subclass picks the address and overrides buildParams for its own
 * fields, while buildUrl merges the lists from the inherited buildCommonParams and
 * buildTicketParams, serializes them with DateValidator.buildQuery and joins them to getUrl(). The
 * help review variant falls back to a bare address when no ticket is given. The passport variant
 * first chooses the address from the login type and scene. The migrate code variant narrows when
 * the writable flag is set.
 */
package com.netease.mpay.oversea.account.request;

import android.Manifest;
import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.net.ApiRequest;
import com.netease.mpay.oversea.data.ApiResult;
import com.netease.mpay.oversea.h.time.DateValidator;
import com.netease.mpay.oversea.h.time.KeyValueParam;
import com.netease.mpay.oversea.h.time.RequestParam;
import com.netease.mpay.oversea.h.system.NetworkUtil;
import com.netease.mpay.oversea.login.model.LoginInfo;
import com.netease.mpay.oversea.login.model.LoginType;

/**
 * Holds the context and identifiers until buildUrl is called, since buildUrl takes no arguments.
 */
public class BaseUrlRequest extends ApiRequest<ApiResult> {
    private Context context;
    protected String deviceId;
    protected String ticket;
    protected String userId;

    public BaseUrlRequest(Context context, String ticket, String deviceId, String userId, String url) {
        super(0, url);
        this.context = context;
        this.deviceId = deviceId;
        this.ticket = ticket;
        this.userId = userId;
    }

    @Override
    protected ArrayList<RequestParam> buildParams(Context context) {
        // Empty device and user ids are left out instead of sent as empty values.
        ArrayList<RequestParam> params = new ArrayList<>();
        if (!TextUtils.isEmpty(deviceId)) {
            params.add(new KeyValueParam("device_id", deviceId));
        }

        if (!TextUtils.isEmpty(userId)) {
            params.add(new KeyValueParam("user_id", userId));
        }
        // Reports "1" only when NetworkUtil.hasPermission confirms WRITE_EXTERNAL_STORAGE for the
        // given context, otherwise "0".
        params.add(new KeyValueParam("writable", NetworkUtil.hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) ?
                "1" : "0"));
        return params;
    }

    // 将参数拼接到地址后，地址中已有参数时用&连接
    public String buildUrl() {
        // If either list comes back null, the ticket parameters are dropped and only the common
        // list is serialized.
        ArrayList<RequestParam> ticketParams = buildTicketParams(context, ticket);
        ArrayList<RequestParam> deviceParams = buildCommonParams(context);
        if (deviceParams != null && ticketParams != null) {
            deviceParams.addAll(ticketParams);
        }
        String params = DateValidator.buildQuery(deviceParams);
        String url = getUrl();
        // With no parameters the address is returned unchanged, even when it is null or empty.
        if (TextUtils.isEmpty(params)) {
            return url;
        } else {
            // A query string with no address to attach it to yields null.
            if (TextUtils.isEmpty(url)) {
                return null;
            }
            StringBuilder builder = new StringBuilder();
            builder.append(url);
            if (url.contains("?")) {
                if (!url.endsWith("?")) {
                    builder.append("&");
                }
            } else {
                builder.append("?");
            }
            builder.append(params);
            return builder.toString();
        }
    }

    public static class HelpReviewRequest extends BaseUrlRequest {
        public HelpReviewRequest(Context context, String ticket) {
            super(context, ticket, null, null, "/api/help/review");
        }

        public static String buildReviewUrl(Context context, String ticket) {
            // Without a ticket no parameters are built, and the settings base address plus the
            // fixed path is returned directly.
            if (TextUtils.isEmpty(ticket)) {
                return SdkContext.getSettings().getBaseUrl() + "/api/help/review";
            }
            return new HelpReviewRequest(context, ticket).buildUrl();
        }
    }

    public static class PassportRequest extends BaseUrlRequest {

        com.netease.mpay.oversea.platform.LoginType scene;
        String url;
        String bindUserId;
        String bindToken;
        String originUserId;
        String loginCode;


        private PassportRequest(Context context, String ticket, String deviceId, String originUserId, String bindUserId, String bindToken,
                                com.netease.mpay.oversea.platform.LoginType scene, String url, String loginCode) {
            // Passes null user id and address to the base, so the base adds no user_id parameter
            // and the address comes only from the getUrl override below.
            super(context, ticket, deviceId, null, null);
            this.url = url;
            this.scene = scene;
            this.bindToken = bindToken;
            this.bindUserId = bindUserId;
            this.originUserId = originUserId;
            this.loginCode = loginCode;
        }

        public static String buildUrl(Context context, String ticket, String deviceId, String originUserId, String bindUserId, String bindToken,
                                      com.netease.mpay.oversea.platform.LoginType scene, LoginType type) {
            return buildUrl(context, ticket, deviceId, originUserId, bindUserId, bindToken, scene, type, null);
        }

        @Override
        public String getUrl() {
            return url;
        }

        public static String buildUrl(Context context, String ticket, String deviceId, String originUserId, String bindUserId, String bindToken,
                                      com.netease.mpay.oversea.platform.LoginType scene, LoginType type, String loginCode) {
            // Starts from what the session state returns for this login type; a null type gives a
            // null address.
            String url = type == null ? null : SdkContext.getSessionState().getPassportTokenOf(type);
            // Binding with a ticket under NT_PASSPORT replaces that address with the fixed bind
            // endpoint.
            if (scene == com.netease.mpay.oversea.platform.LoginType.BIND_WITH_TICKET && type == LoginType.NT_PASSPORT) {
                url = SdkContext.getSettings().getBaseUrl() + "/api/users/login/v2/nt_passport/bind";
            }
            // The web and update passport types build their own address from the base address and
            // the type's apiPath, overriding both earlier choices.
            if (type == LoginType.NT_PASSPORT_WEB || type == LoginType.NT_PASSPORT_UPDATE) {
                String nativeUrl = SdkContext.getSettings().getBaseUrl() + type.apiPath;
                StringBuilder sb = new StringBuilder();
                sb.append(nativeUrl);
                if (nativeUrl.contains("?")) {
                    sb.append("&");
                } else {
                    sb.append("?");
                }
                // Order 1 selects the register page and order 2 the recovery page; any other order
                // leaves a bare trailing "?" or "&".
                if (type.getOrder() == 1) {
                    sb.append("page").append("=").append("register");
                } else if (type.getOrder() == 2) {
                    sb.append("page").append("=").append("recovery");
                }
                url = sb.toString();
            }
            // Ticket, device id and the resolved address are all required, so a type with no
            // address yields null instead of a partial link.
            if (TextUtils.isEmpty(ticket) || TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(url)) {
                return null;
            }
            return new PassportRequest(context, ticket, deviceId, originUserId, bindUserId, bindToken, scene, url, loginCode).buildUrl();
        }

        @Override
        protected ArrayList<RequestParam> buildParams(Context context) {
            ArrayList<RequestParam> params = super.buildParams(context);
            if (!TextUtils.isEmpty(scene.tag)) {
                params.add(new KeyValueParam("scene", scene.tag));
            }
            // Binding with a ticket also sends the session tracker's ticket as bind_ticket, along
            // with cb_type "2".
            if (scene == com.netease.mpay.oversea.platform.LoginType.BIND_WITH_TICKET) {
                params.add(new KeyValueParam("bind_ticket", SdkContext.getSessionState().getTracker().getTicket()));
                params.add(new KeyValueParam("cb_type", "2"));
            }
            // Bind credentials are sent only as a complete pair; for anonymous passport updates
            // they go as the plain user_id and token, because the base added no user_id of its
            // own.
            if (!TextUtils.isEmpty(bindUserId) && !TextUtils.isEmpty(bindToken)) {
                if (com.netease.mpay.oversea.platform.LoginType.PASSPORT_ANONYMOUS_UPDATE == scene) {
                    params.add(new KeyValueParam("user_id", bindUserId));
                    params.add(new KeyValueParam("token", bindToken));
                } else {
                    params.add(new KeyValueParam("bind_user_id", bindUserId));
                    params.add(new KeyValueParam("bind_user_token", bindToken));
                }
            }
            if (!TextUtils.isEmpty(originUserId)) {
                params.add(new KeyValueParam("origin_user_id", originUserId));
            }
            if (!TextUtils.isEmpty(loginCode)) {
                params.add(new KeyValueParam("login_code", loginCode));
            }

            return params;
        }
    }

    public static class MigrateCodeGenerateRequest extends BaseUrlRequest {

        private LoginInfo credential;

        private MigrateCodeGenerateRequest(Context context, String ticket, String deviceId, LoginInfo credential) {
            // The user id comes from the credential's uid, or is null when there is no credential.
            super(context, ticket, deviceId, credential != null ? credential.uid : null, "/user_center/migrate_code/generate");
            this.credential = credential;
        }

        public static String buildUrl(Context context, String ticket, String deviceId, LoginInfo credential) {
            return new MigrateCodeGenerateRequest(context, ticket, deviceId, credential).buildUrl();
        }

        @Override
        protected ArrayList<RequestParam> buildParams(Context context) {
            ArrayList<RequestParam> params = new ArrayList<>();
            if (!TextUtils.isEmpty(deviceId)) {
                params.add(new KeyValueParam("device_id", deviceId));
            }

            if (!TextUtils.isEmpty(userId)) {
                params.add(new KeyValueParam("user_id", userId));
            }

            // The writable flag is "1" only when storage permission is held and the credential is
            // absent or not logged out; a logged-out credential always gives "0".
            boolean isPassportPC = credential == null || !credential.hasLoggedOut();
            params.add(new KeyValueParam("writable", NetworkUtil.hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) && isPassportPC ?
                    "1" : "0"));
            return params;
        }
    }
}
