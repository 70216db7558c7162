// Stands in for the NetEase account server (the game's server that mpay oversea calls under /api/...). It listens on
// 127.0.0.1 (a free port) and computes its answers from the requests: the game config lists the login types set on
// it, device init hands out a device id and key, a guest login makes an account and a token for the device, a token
// login checks the token, user info answers for a valid token; for a signed-in user the user center's tab config
// lists its tabs, a role upload keeps the role info under its role id, and the payment wall's order is made once for
// each game order id, with its page on this server; a security e-mail is set with the code mailed to it, a birthday
// given on the age page makes the player a minor or not in its region, an address registered on the bind page is bound
// to the user, and an account bound to the user is unbound
// where the game config enables it; the migrate-code pages' scripts get a code for a signed-in user, which logs that
// user in once, on another device; user info with a Play Games player's auth code links the player to the user,
// whose account that player restores on another device. Point mpay at getUrl() with the UniSDK prop DOMAIN.
//
// Every answer is one JSON object, the shape mpay's ApiClient reads: {"code": 0, "msg": "ok", "alert_type": 0, ...the
// call's own fields}; an error has a code other than 0 (HTTP status 400 or 404), its text in "msg" and "alert_type" 2
// (a dialog) unless setAlertType gave that error code another way to be shown (1: a toast).
package com.netease.mpay.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MpayAccountServer {
    // server codes mpay maps to its own (platform.LoginException): 100 = token invalid
    public static final int CODE_TOKEN_INVALID = 100;
    public static final int CODE_BAD_REQUEST = 400;
    public static final int CODE_NOT_FOUND = 404;
    public static final int CODE_ALREADY_BOUND = 1301;
    public static final int CODE_NOT_BOUND = 1302;
    public static final int CODE_LAST_BINDING = 1303;
    public static final int CODE_MIGRATE_CODE_INVALID = 1304;
    // the migrate-code login page, the url the game config gives the "migrate_code" login type
    public static final String MIGRATE_LOGIN_PAGE = "/user_center/migrate_code/login";

    // login.model.LoginType codes of the accounts this server makes
    private static final int TYPE_GUEST = 1;
    private static final int TYPE_EMAIL = 22;
    private static final int TYPE_NT_PASSPORT = 25;
    // a verification code that does not match the one issued
    public static final int CODE_VERIFY_CODE_WRONG = 1301;
    // the tags of the third-party login paths (/api/users/login/v2/<tag>) and their login.model.LoginType codes
    private static final Map<String, Integer> PROVIDER_CODES = new HashMap<String, Integer>();

    static {
        String[] tags = {"google", "facebook", "twitter", "dmm", "amazon", "line", "line_v1", "wechat", "vk", "huawei", "kakao", "naver", "tiktok",
                "steam", "psn", "apple", "discord", "nintendo"};
        int[] codes = {3, 4, 5, 6, 8, 9, 10, 14, 17, 18, 19, 20, 23, 7, 11, 16, 24, 13};
        for (int i = 0; i < tags.length; i++) {
            PROVIDER_CODES.put(tags[i], codes[i]);
        }
    }

    public static class Account {
        public final String id;
        public final String account;
        public final String deviceId;
        public String token;
        public String loginToken;
        // role id -> the role info the game last uploaded (a JSON object)
        public final Map<String, String> roles = new HashMap<String, String>();
        public String email;
        public int type = TYPE_GUEST;
        public String password;
        // the language ("lang") the client sent with its last login of this account
        public String lang;
        // the security e-mail the user set with a mailed code (account recovery), or null
        public String securityEmail;
        // the birthday the player gave on the age page (ddMMyyyy) and the region it was given for, or null
        public String birthday;
        public String birthdayRegion;
        // login.model.LoginType code -> the id of the account of that type bound to this one (guest: its guest name)
        public final Map<Integer, String> bound = new LinkedHashMap<Integer, String>();

        Account(String id, String account, String deviceId) {
            this.id = id;
            this.account = account;
            this.deviceId = deviceId;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> devices = new HashMap<String, String>();
    private final Map<String, Account> accounts = new HashMap<String, Account>();
    private final Map<String, Account> guests = new HashMap<String, Account>();
    private final Map<String, Account> emails = new HashMap<String, Account>();
    // NetEase passports (made outside the game): name -> md5 of the password; and the game account of each
    private final Map<String, String> passports = new HashMap<String, String>();
    private final Map<String, Account> passportUsers = new HashMap<String, Account>();
    // the codes the server mailed: e-mail address -> code
    private final Map<String, String> mailedCodes = new HashMap<String, String>();
    // addresses registered (code verified) to be bound to a signed-in user -> their password
    private final Map<String, String> registeredToBind = new HashMap<String, String>();
    // the e-mail address each ticket of a verified code (password reset) is for
    private final Map<String, String> tickets = new HashMap<String, String>();
    // the migrate codes the server issued (the migrate-code pages call it) -> the account each logs in
    private final Map<String, Account> migrateCodes = new HashMap<String, Account>();
    private final List<String> requests = new ArrayList<String>();
    private final Map<String, Order> orders = new HashMap<String, Order>();
    private List<String> loginTypes = new ArrayList<String>(Arrays.asList("guest"));
    private int restoreType = 0;
    private boolean quickLogin = false;
    private boolean unbindEnabled = false;
    // the age page's regions: iso code -> the age under which a player there is a minor
    private final Map<String, Integer> minorAges = new LinkedHashMap<String, Integer>();

    {
        minorAges.put("JP", 18);
        minorAges.put("KR", 19);
    }
    private final Map<String, String> apiTypes = new HashMap<String, String>();
    private final Map<Integer, Integer> alertTypes = new HashMap<Integer, Integer>();
    // third-party logins: the tokens each provider (by the tag of its login path) handed out -> the provider's user id
    private final Map<String, Map<String, String>> providerTokens = new HashMap<String, Map<String, String>>();
    // "code:provider user id" -> the account that provider user is bound to
    private final Map<String, Account> providerAccounts = new HashMap<String, Account>();
    // the web logins (their login page is on this server: the game config's "url" of the type)
    private static final List<String> WEB_LOGINS = Arrays.asList("steam", "psn", "apple", "discord", "nintendo");
    // login codes handed out for a browser login: code -> its login type's tag, and the account once the user logged in
    private final Map<String, String> loginCodeTypes = new HashMap<String, String>();
    private final Map<String, Account> loginCodeAccounts = new HashMap<String, Account>();
    // the game config's link_account: the game links its accounts to the player's Play Games account, to restore them
    private boolean linkAccount = false;
    // the minor_status of accounts with no birthday given (0; mpay links Play Games players only to 102 and 301)
    private int minorStatus = 0;
    // Play Games players (the player id of a server auth code Play Games handed out, tag "games") -> their linked account
    private final Map<String, Account> linkedPlayers = new HashMap<String, Account>();
    private int nextUserId = 100000001;
    private HttpServer server;

    // the login types the game config enables, as keys of login.model.LoginType ("guest", "google", "email" ...)
    public synchronized void setLoginTypes(String... keys) {
        loginTypes = new ArrayList<String>(Arrays.asList(keys));
    }

    // the "api_type" the game config gives a login type (Google: "sign in" or "games")
    public synchronized void setApiType(String key, String apiType) {
        apiTypes.put(key, apiType);
    }

    // how the server asks mpay to show an error of this code: its "alert_type" (1 toast, 2 dialog, the default)
    public synchronized void setAlertType(int errorCode, int alertType) {
        alertTypes.put(errorCode, alertType);
    }

    // the game config's security_email restore_type (0: none sent; 1, 2, 4, 5: mpay opens its login screen)
    public synchronized void setRestoreType(int type) {
        restoreType = type;
    }

    // the game config's link_account enable (Play Games account linking and restore)
    public synchronized void setLinkAccount(boolean enable) {
        linkAccount = enable;
    }

    // the minor_status the login answers give for accounts with no birthday given
    public synchronized void setMinorStatus(int status) {
        minorStatus = status;
    }

    // the server no longer knows the account's tokens (they expired): a token login with them fails
    public synchronized void expireTokens(String userId) {
        Account account = accounts.get(userId);
        account.token = null;
        account.loginToken = null;
    }

    // the game config lets users unbind their bound accounts in the user center
    public synchronized void setUnbindEnabled(boolean enable) {
        unbindEnabled = enable;
    }

    // the user bound that provider's account to the game account elsewhere (on another device)
    public synchronized void bindProvider(String userId, String tag, String providerUserId) {
        Account account = accounts.get(userId);
        account.bound.put(PROVIDER_CODES.get(tag), providerUserId);
        providerAccounts.put(PROVIDER_CODES.get(tag) + ":" + providerUserId, account);
    }

    // quick login on: the device keeps the accounts logged in on it, and the switch page lists them to log in again
    public synchronized void setQuickLogin(boolean enable) {
        quickLogin = enable;
    }

    // the provider's side of a third-party login: its SDK handed this token to that user (the server checks tokens with it)
    public synchronized void addProviderToken(String tag, String providerUserId, String token) {
        if (!providerTokens.containsKey(tag)) {
            providerTokens.put(tag, new HashMap<String, String>());
        }
        providerTokens.get(tag).put(token, providerUserId);
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    // "METHOD /path" of every request so far
    public synchronized List<String> getRequests() {
        return new ArrayList<String>(requests);
    }

    // an order the payment wall created, by the game's order id
    public static class Order {
        public final String id;
        public final String userId;
        public final Map<String, String> params;

        Order(String id, String userId, Map<String, String> params) {
            this.id = id;
            this.userId = userId;
            this.params = params;
        }
    }

    public synchronized Order findOrder(String gameOrderId) {
        return orders.get(gameOrderId);
    }

    public synchronized Account findAccount(String userId) {
        return accounts.get(userId);
    }

    // a NetEase passport the user registered with NetEase (outside the game)
    public synchronized void addPassport(String name, String password) {
        passports.put(name, md5(password));
    }

    // the last verification code mailed to this address (what the user reads in the mail), or null
    public synchronized String mailedCode(String email) {
        return mailedCodes.get(email);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = new HashMap<String, String>();
        parseQuery(exchange.getRequestURI().getRawQuery(), params);
        if ("POST".equals(method)) {
            parseQuery(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), params);
        }

        if (path.startsWith("/web_login/")) {
            webPage(exchange, method, path, params);
            return;
        }
        int status = 200;
        JSONObject body;
        try {
            synchronized (this) {
                requests.add(method + " " + path);
                body = route(method, path, params);
            }
        } catch (ApiError e) {
            status = e.code == CODE_NOT_FOUND ? 404 : 400;
            Integer alertType;
            synchronized (this) {
                alertType = alertTypes.get(e.code);
            }
            body = error(e.code, e.getMessage(), alertType != null ? alertType : 2);
        } catch (JSONException e) {
            status = 500;
            body = error(500, String.valueOf(e.getMessage()));
        }

        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private JSONObject route(String method, String path, Map<String, String> params) throws ApiError, JSONException {
        if ("GET".equals(method) && path.startsWith("/api/games/config")) {
            return gameConfig();
        }
        if ("POST".equals(method) && "/api/devices/init".equals(path)) {
            return deviceInit(params);
        }
        if ("POST".equals(method) && ("/api/users/login/guest".equals(path) || "/api/users/login/v2/channel_guest".equals(path))) {
            return guestLogin(params);
        }
        if ("POST".equals(method) && "/api/users/login/v2/sdk_token".equals(path)) {
            return userAnswer(checkToken(params));
        }
        if ("POST".equals(method) && "/api/users/login/v2/login_code/generate".equals(path)) {
            return loginCodeGenerate(params);
        }
        if ("POST".equals(method) && "/api/users/login/v2/login_code/get_info".equals(path)) {
            return loginCodeInfo(params);
        }
        if ("POST".equals(method) && "/api/users/login/v2/user_link_account/query".equals(path)) {
            return linkedAccounts(params);
        }
        if ("POST".equals(method) && "/api/users/login/v2/user_link_account/restore".equals(path)) {
            return restoreLinkedAccount(params);
        }
        if ("POST".equals(method) && path.startsWith("/api/users/login/v2/") && PROVIDER_CODES.containsKey(path.substring(20))) {
            return thirdPartyLogin(path.substring(20), params);
        }
        if ("POST".equals(method) && "/api/users/unbind".equals(path)) {
            return unbind(params);
        }
        if ("GET".equals(method) && "/api/games/user/info".equals(path)) {
            return userInfo(linkPlayer(checkToken(params), params));
        }
        if ("GET".equals(method) && "/api/games/user_center/tab_config".equals(path)) {
            return tabConfig(checkToken(params));
        }
        if ("POST".equals(method) && "/api/users/roles".equals(path)) {
            return uploadRole(checkToken(params), params);
        }
        if ("POST".equals(method) && "/api/orders/universal/create".equals(path)) {
            return createOrder(checkToken(params), params);
        }
        if ("POST".equals(method) && "/api/users/info/email".equals(path)) {
            return updateEmail(params);
        }
        if ("POST".equals(method) && "/api/users/login/v2/email/send_code".equals(path)) {
            return emailSendCode(params);
        }
        if ("POST".equals(method) && "/api/users/login/v2/email/verify".equals(path)) {
            return emailVerify(params);
        }
        if ("POST".equals(method) && "/api/users/login/v2/email/login".equals(path)) {
            return emailLogin(params);
        }
        if ("POST".equals(method) && "/api/users/login/v2/nt_passport/auth".equals(path)) {
            return passportLogin(params);
        }
        if ("GET".equals(method) && "/api/kid_protect/configs".equals(path)) {
            return kidProtectConfigs(params);
        }
        if ("POST".equals(method) && "/api/users/migrate/generate".equals(path)) {
            return migrateCodeGenerate(params);
        }
        if ("POST".equals(method) && "/api/users/migrate/login".equals(path)) {
            return migrateCodeLogin(params);
        }
        if ("POST".equals(method) && "/api/users/security_email/send_code".equals(path)) {
            return securityEmailSendCode(checkToken(params), params);
        }
        if ("POST".equals(method) && "/api/users/security_email/verify".equals(path)) {
            return securityEmailVerify(checkToken(params), params);
        }
        if ("POST".equals(method) && "/api/kid_protect/update_birthday".equals(path)) {
            return updateBirthday(params);
        }
        throw new ApiError(CODE_NOT_FOUND, "no such call: " + method + " " + path);
    }

    private JSONObject gameConfig() throws JSONException {
        JSONObject accountTypes = new JSONObject();
        for (int i = 0; i < loginTypes.size(); i++) {
            accountTypes.put(loginTypes.get(i), new JSONObject().put("enable", true).put("priority", i)
                    .putOpt("api_type", apiTypes.get(loginTypes.get(i)))
                    .putOpt("url", "migrate_code".equals(loginTypes.get(i)) ? getUrl() + MIGRATE_LOGIN_PAGE
                            : WEB_LOGINS.contains(loginTypes.get(i)) ? getUrl() + "/web_login/" + loginTypes.get(i) : null));
        }
        accountTypes.put("unbind_account", new JSONObject().put("enable", unbindEnabled));
        JSONObject serverList = new JSONObject().put("domains", new JSONArray()).put("version", "").put("expire", 0);
        JSONObject config = new JSONObject().put("account_type", accountTypes).put("server_list", serverList);
        config.put("link_account", new JSONObject().put("enable", linkAccount));
        // its own pages (the migrate-code page) may ask the SDK for the user's token
        config.put("jsbridge_whitelist", new JSONArray().put(java.net.URI.create(getUrl()).getHost()));
        config.put("quick_login", new JSONObject().put("enable", quickLogin).put("show_role", false));
        if (restoreType != 0) {
            config.put("security_email", new JSONObject().put("enable", true).put("restore_type", restoreType));
        }
        return ok().put("game_config", config);
    }

    private JSONObject deviceInit(Map<String, String> params) throws ApiError, JSONException {
        require(params, "system_name");
        String deviceId = hex(16);
        String key = hex(16);
        devices.put(deviceId, key);
        return ok().put("device", new JSONObject().put("id", deviceId).put("key", key));
    }

    // one guest account for each device; a guest account the client names ("account") logs in again; a new game
    // (scene switch_account, no account named) makes the device a new guest
    private JSONObject guestLogin(Map<String, String> params) throws ApiError, JSONException {
        String deviceId = knownDevice(params);
        String guestKey = params.get("account");
        boolean newGame = false;
        if (guestKey == null || guestKey.length() == 0) {
            guestKey = deviceId;
            newGame = "switch_account".equals(params.get("scene"));
        }
        Account account = newGame ? null : guests.get(guestKey);
        for (Account known : accounts.values()) {
            if (account == null && known.account.equals(guestKey)) {
                account = known;
            }
        }
        if (account == null) {
            String userId = String.valueOf(nextUserId++);
            account = new Account(userId, "guest|" + hex(8), deviceId);
            account.bound.put(TYPE_GUEST, account.account);
            accounts.put(userId, account);
            guests.put(guestKey, account);
        }
        account.token = hex(16);
        account.loginToken = hex(16);
        account.lang = params.get("lang");
        return userAnswer(account);
    }

    // op_type 1: a code to register the address, 2: a code to reset its password, 3: a code to bind it to the user
    private JSONObject emailSendCode(Map<String, String> params) throws ApiError, JSONException {
        knownDevice(params);
        String email = require(params, "email");
        String opType = require(params, "op_type");
        if ("3".equals(opType)) {
            checkToken(params);
        }
        if ("2".equals(opType) != emails.containsKey(email)) {
            throw new ApiError(CODE_BAD_REQUEST, emails.containsKey(email) ? "email already registered" : "email not registered");
        }
        String code = String.valueOf(100000 + random.nextInt(900000));
        mailedCodes.put(email, code);
        return ok();
    }

    // checks the mailed code; op_type 1 registers the address with its password, 2 hands out a ticket to set a new one
    private JSONObject emailVerify(Map<String, String> params) throws ApiError, JSONException {
        String deviceId = knownDevice(params);
        String email = require(params, "email");
        String code = mailedCodes.get(email);
        if (code == null || !code.equals(require(params, "verify_code"))) {
            throw new ApiError(CODE_VERIFY_CODE_WRONG, "verification code is wrong");
        }
        mailedCodes.remove(email);
        String ticket = hex(16);
        if ("1".equals(params.get("op_type")) && "bind_user".equals(params.get("scene"))) {
            registeredToBind.put(email, require(params, "password"));  // the user binds it to the signed-in account next
        } else if ("1".equals(params.get("op_type"))) {
            String password = require(params, "password");
            Account account = new Account(String.valueOf(nextUserId++), email, deviceId);
            account.type = TYPE_EMAIL;
            account.bound.put(TYPE_EMAIL, account.account);
            account.password = password;
            accounts.put(account.id, account);
            emails.put(email, account);
        } else {
            tickets.put(ticket, email);
        }
        return ok().put("ticket", ticket);
    }

    // a third-party login: one of the request's values must be a token the provider handed out; that provider user's
    // account answers (a new one on first login), or with bind_user_id/bind_user_token the user binds it to that account
    private JSONObject thirdPartyLogin(String tag, Map<String, String> params) throws ApiError, JSONException {
        knownDevice(params);
        int code = PROVIDER_CODES.get(tag);
        Map<String, String> issued = providerTokens.containsKey(tag) ? providerTokens.get(tag) : new HashMap<String, String>();
        String providerUserId = null;
        for (Map.Entry<String, String> param : params.entrySet()) {
            for (Map.Entry<String, String> token : issued.entrySet()) {
                // the token itself, or a credential that carries it (Twitter's OAuth echo)
                if (!param.getKey().startsWith("bind_user_") && param.getValue().contains(token.getKey())) {
                    providerUserId = token.getValue();
                }
            }
        }
        if (providerUserId == null) {
            throw new ApiError(CODE_TOKEN_INVALID, tag + " token invalid");
        }
        Account account = providerAccounts.get(code + ":" + providerUserId);
        String bindUserId = params.get("bind_user_id");
        if (bindUserId != null) {
            Account target = accounts.get(bindUserId);
            if (target == null || !target.token.equals(params.get("bind_user_token"))) {
                throw new ApiError(CODE_TOKEN_INVALID, "token invalid");
            }
            if (account != null && account != target) {
                throw new ApiError(CODE_ALREADY_BOUND, tag + " account is bound to another user");
            }
            if (target.bound.containsKey(code) && !providerUserId.equals(target.bound.get(code))) {
                throw new ApiError(CODE_ALREADY_BOUND, "this user has another " + tag + " account");
            }
            account = target;
        } else if (account == null) {
            String userId = String.valueOf(nextUserId++);
            account = new Account(userId, tag + "|" + providerUserId, knownDevice(params));
            accounts.put(userId, account);
        }
        account.bound.put(code, providerUserId);
        providerAccounts.put(code + ":" + providerUserId, account);
        account.token = hex(16);
        account.loginToken = hex(16);
        return userAnswer(account);
    }

    // a web login's page: with the token the provider's site sent the user back with, the user is logged in; a page in
    // the game's web view hands the account to the app through its JS bridge (alert {"method": "onUserLogin", ...}), a
    // browser login (login_code) keeps it for the app's login_code/get_info. Without a token it is the sign-in page.
    private void webPage(HttpExchange exchange, String method, String path, Map<String, String> params) throws IOException {
        String tag = path.substring("/web_login/".length());
        String page;
        synchronized (this) {
            requests.add(method + " " + path);
            try {
                if (!PROVIDER_CODES.containsKey(tag)) {
                    throw new ApiError(CODE_NOT_FOUND, "no such page");
                }
                String loginCode = params.get("login_code");
                if (loginCode != null && !tag.equals(loginCodeTypes.get(loginCode))) {
                    throw new ApiError(CODE_BAD_REQUEST, "unknown login code");
                }
                JSONObject user = thirdPartyLogin(tag, params);
                if (loginCode != null) {
                    loginCodeAccounts.put(loginCode, accounts.get(user.getJSONObject("user").getString("id")));
                    page = "<p>Logged in: return to the game</p>";
                } else {
                    String message = new JSONObject().put("method", "onUserLogin").put("data", user.toString()).toString();
                    page = "<script>alert(" + JSONObject.quote(message) + ")</script>";
                }
            } catch (ApiError e) {
                page = "<form method=\"get\"><p>Sign in with " + tag + "</p><p>" + e.getMessage() + "</p></form>";
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
        byte[] bytes = ("<html><body>" + page + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    // a code for a browser login of that account type, and the login page on this server the browser opens
    private JSONObject loginCodeGenerate(Map<String, String> params) throws ApiError, JSONException {
        String deviceId = knownDevice(params);
        String type = require(params, "account_type");
        String tag = null;
        for (Map.Entry<String, Integer> provider : PROVIDER_CODES.entrySet()) {
            if (WEB_LOGINS.contains(provider.getKey()) && type.equals(String.valueOf(provider.getValue()))) {
                tag = provider.getKey();
            }
        }
        if (tag == null) {
            throw new ApiError(CODE_BAD_REQUEST, "no browser login for account type " + type);
        }
        String code = hex(8);
        loginCodeTypes.put(code, tag);
        return ok().put("login_code", code)
                .put("login_url", getUrl() + "/web_login/" + tag + "?login_code=" + code + "&device_id=" + deviceId);
    }

    // the account the user logged in to with that code in the browser
    private JSONObject loginCodeInfo(Map<String, String> params) throws ApiError, JSONException {
        knownDevice(params);
        Account account = loginCodeAccounts.remove(require(params, "login_code"));
        if (account == null) {
            throw new ApiError(CODE_BAD_REQUEST, "login code not logged in");
        }
        account.token = hex(16);
        account.loginToken = hex(16);
        return userAnswer(account);
    }

    // unbinds the account of that type from the user; a user keeps at least one way to log in
    private JSONObject unbind(Map<String, String> params) throws ApiError, JSONException {
        Account account = checkToken(params);
        int code = Integer.parseInt(require(params, "type"));
        if (!account.bound.containsKey(code)) {
            throw new ApiError(CODE_NOT_BOUND, "no account of type " + code + " is bound");
        }
        if (account.bound.size() == 1) {
            throw new ApiError(CODE_LAST_BINDING, "the only account of this user cannot be unbound");
        }
        providerAccounts.remove(code + ":" + account.bound.remove(code));
        return userAnswer(account);
    }

    private Account checkToken(Map<String, String> params) throws ApiError {
        knownDevice(params);
        Account account = accounts.get(require(params, "user_id"));
        String token = require(params, "token");
        if (account == null || account.token == null || !account.token.equals(token)) {
            throw new ApiError(CODE_TOKEN_INVALID, "token invalid");
        }
        return account;
    }

    private JSONObject userAnswer(Account account) throws JSONException {
        JSONObject boundIds = new JSONObject();
        JSONArray boundTypes = new JSONArray();
        for (Map.Entry<Integer, String> bound : account.bound.entrySet()) {
            boundIds.put(String.valueOf(bound.getKey()), new JSONArray().put(bound.getValue()));
            boundTypes.put(bound.getKey().intValue());
        }
        JSONObject user = new JSONObject()
                .put("id", account.id)
                .put("account", account.account)
                .put("token", account.token)
                .put("login_token", account.loginToken)
                .put("bound_account_types", boundTypes)
                .put("bound_account_ids", boundIds)
                .put("quick_login_enable", quickLogin)
                .put("minor_status", minorStatus(account))
                .put("age_status", 2)
                .put("need_bind_email", 0)
                .put("device_status", 0)
                .put("iso_code", "")
                .put("security_email", account.securityEmail == null ? JSONObject.NULL : account.securityEmail);
        return ok().put("user", user);
    }

    private JSONObject emailLogin(Map<String, String> params) throws ApiError, JSONException {
        knownDevice(params);
        if (params.containsKey("bind_user_id")) {
            return emailBind(params);
        }
        Account account = emails.get(require(params, "email"));
        if (account == null || !account.password.equals(require(params, "password"))) {
            throw new ApiError(CODE_BAD_REQUEST, "wrong email or password");
        }
        account.token = hex(16);
        account.loginToken = hex(16);
        return userAnswer(account);
    }

    // binds an address registered to bind (its code verified, with its password) to the user, who keeps its uid
    private JSONObject emailBind(Map<String, String> params) throws ApiError, JSONException {
        Account target = accounts.get(params.get("bind_user_id"));
        if (target == null || target.token == null || !target.token.equals(params.get("bind_user_token"))) {
            throw new ApiError(CODE_TOKEN_INVALID, "token invalid");
        }
        String email = require(params, "email");
        String password = registeredToBind.get(email);
        if (password == null || !password.equals(require(params, "password"))) {
            throw new ApiError(CODE_BAD_REQUEST, "wrong email or password");
        }
        if (target.bound.containsKey(TYPE_EMAIL)) {
            throw new ApiError(CODE_ALREADY_BOUND, "this user has another email");
        }
        registeredToBind.remove(email);
        target.bound.put(TYPE_EMAIL, email);
        target.password = password;
        emails.put(email, target);
        target.token = hex(16);
        target.loginToken = hex(16);
        return userAnswer(target);
    }

    // the passport's name and the md5 of its password; its first login makes its game account
    private JSONObject passportLogin(Map<String, String> params) throws ApiError, JSONException {
        String deviceId = knownDevice(params);
        String name = require(params, "account");
        String md5 = passports.get(name);
        if (md5 == null || !md5.equalsIgnoreCase(require(params, "password"))) {
            throw new ApiError(CODE_BAD_REQUEST, "wrong passport or password");
        }
        Account account = passportUsers.get(name);
        if (account == null) {
            account = new Account(String.valueOf(nextUserId++), name, deviceId);
            account.type = TYPE_NT_PASSPORT;
            account.bound.put(TYPE_NT_PASSPORT, account.account);
            accounts.put(account.id, account);
            passportUsers.put(name, account);
        }
        account.token = hex(16);
        account.loginToken = hex(16);
        return userAnswer(account);
    }

    private JSONObject userInfo(Account account) throws JSONException {
        JSONObject boundAccounts = new JSONObject();
        for (Map.Entry<Integer, String> bound : account.bound.entrySet()) {
            boundAccounts.put(String.valueOf(bound.getKey()), new JSONObject().put("nickname", bound.getKey() == TYPE_EMAIL ? bound.getValue() : "").put("ids", new JSONArray().put(bound.getValue())));
        }
        JSONObject user = new JSONObject()
                .put("security_email", account.securityEmail == null ? JSONObject.NULL : account.securityEmail)
                .put("bound_accounts", boundAccounts);
        return ok().put("user", user);
    }

    // the user center's tabs for a signed-in user: home (its entries), switch account, bind
    private JSONObject tabConfig(Account account) throws JSONException {
        JSONArray homeEntries = new JSONArray();
        for (String key : new String[]{"bind", "security_email", "logout"}) {
            homeEntries.put(new JSONObject().put("key", key).put("text", key).put("status", 1));
        }
        JSONArray tabs = new JSONArray()
                .put(new JSONObject().put("key", "home").put("text", "Home").put("status", 1).put("entrance", homeEntries))
                .put(new JSONObject().put("key", "switch").put("text", "Switch").put("status", 1))
                .put(new JSONObject().put("key", "bind").put("text", "Bind").put("status", 1));
        return ok().put("user_center", new JSONObject().put("tab", tabs));
    }

    // keeps the role info under its role id and answers it back
    private JSONObject uploadRole(Account account, Map<String, String> params) throws ApiError, JSONException {
        String roleId = require(params, "role_id");
        JSONObject role;
        try {
            role = new JSONObject(require(params, "role_info"));
        } catch (JSONException e) {
            throw new ApiError(CODE_BAD_REQUEST, "role_info is not JSON");
        }
        if (!roleId.equals(role.optString("role_id"))) {
            throw new ApiError(CODE_BAD_REQUEST, "role_id does not match role_info");
        }
        account.roles.put(roleId, role.toString());
        return ok().put("role", role.toString());
    }

    // an order for a positive count of goods, once for each game order id; its page is on this server
    private JSONObject createOrder(Account account, Map<String, String> params) throws ApiError, JSONException {
        String gameOrderId = require(params, "game_order_id");
        require(params, "goods_id");
        require(params, "currency");
        int count;
        try {
            count = Integer.parseInt(require(params, "goods_count"));
        } catch (NumberFormatException e) {
            count = 0;
        }
        if (count <= 0) {
            throw new ApiError(CODE_BAD_REQUEST, "bad goods_count");
        }
        if (orders.containsKey(gameOrderId)) {
            throw new ApiError(CODE_BAD_REQUEST, "order exists: " + gameOrderId);
        }
        Order order = new Order(hex(8), account.id, new HashMap<String, String>(params));
        orders.put(gameOrderId, order);
        return ok().put("redirect_url", getUrl() + "/pay/" + order.id);
    }

    // the player's contact e-mail (uploadEmail, the feedback page): kept on the account; a text that is no address is refused
    private JSONObject updateEmail(Map<String, String> params) throws ApiError, JSONException {
        Account account = checkToken(params);
        String email = require(params, "email");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new ApiError(CODE_BAD_REQUEST, "invalid email");
        }
        account.email = email;
        return ok();
    }

    // the age page's settings for a signed-in player: the regions it offers ([iso code, name]), each with the age under which one is a minor
    private JSONObject kidProtectConfigs(Map<String, String> params) throws ApiError, JSONException {
        checkToken(params);
        JSONObject config = new JSONObject().put("privacy_guide_text", "").put("default_birthday", "01012000");
        JSONArray regions = new JSONArray().put(new JSONArray().put("JP").put("Japan")).put(new JSONArray().put("KR").put("Korea"));
        return ok().put("config", config).put("country_codes", regions).put("minor_mapping", new JSONObject(minorAges));
    }

    // mails a code to the address (op_type 1: the new security e-mail to set; others: the user's security e-mail)
    private JSONObject securityEmailSendCode(Account account, Map<String, String> params) throws ApiError, JSONException {
        String email = "1".equals(require(params, "op_type")) ? require(params, "email") : account.securityEmail;
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new ApiError(CODE_BAD_REQUEST, "invalid email");
        }
        mailedCodes.put(email, String.valueOf(100000 + random.nextInt(900000)));
        return ok();
    }

    // checks the code mailed to the address; op_type 1 sets it as the user's security e-mail
    private JSONObject securityEmailVerify(Account account, Map<String, String> params) throws ApiError, JSONException {
        String email = "1".equals(require(params, "op_type")) ? require(params, "email") : account.securityEmail;
        String code = email == null ? null : mailedCodes.get(email);
        if (code == null || !code.equals(require(params, "verify_code"))) {
            throw new ApiError(CODE_VERIFY_CODE_WRONG, "verification code is wrong");
        }
        mailedCodes.remove(email);
        if ("1".equals(params.get("op_type"))) {
            account.securityEmail = email;
        }
        return ok().put("security_email", account.securityEmail).put("token", hex(16));
    }

    // the birthday (ddMMyyyy) the player gives for a region: kept on the account, which is then a minor or not by it
    private JSONObject updateBirthday(Map<String, String> params) throws ApiError, JSONException {
        Account account = checkToken(params);
        String birthday = require(params, "birthday");
        String region = params.containsKey("iso_code") ? params.get("iso_code") : "JP";
        if (!birthday.matches("\\d{8}") || !minorAges.containsKey(region)) {
            throw new ApiError(CODE_BAD_REQUEST, "bad birthday or region");
        }
        account.birthday = birthday;
        account.birthdayRegion = region;
        return ok().put("user", new JSONObject().put("id", account.id).put("minor_status", minorStatus(account)).put("iso_code", region));
    }

    // 1: a minor in the region of the birthday the player gave; else 0 (an adult); no birthday given: setMinorStatus's
    private int minorStatus(Account account) {
        if (account.birthday == null) {
            return minorStatus;
        }
        java.time.LocalDate born = java.time.LocalDate.parse(account.birthday, java.time.format.DateTimeFormatter.ofPattern("ddMMyyyy"));
        int age = java.time.Period.between(born, java.time.LocalDate.now()).getYears();
        return age < minorAges.get(account.birthdayRegion) ? 1 : 0;
    }

    // the migrate-code page (generate) asks for a code for its signed-in user: a new code replaces the user's last one
    private JSONObject migrateCodeGenerate(Map<String, String> params) throws ApiError, JSONException {
        Account account = checkToken(params);
        migrateCodes.values().remove(account);
        String code = hex(4).toUpperCase();
        migrateCodes.put(code, account);
        return ok().put("migrate_code", code);
    }

    // the migrate-code page (login) on another device: a code this server issued logs its account in there, once
    private JSONObject migrateCodeLogin(Map<String, String> params) throws ApiError, JSONException {
        knownDevice(params);
        Account account = migrateCodes.remove(require(params, "migrate_code").trim().toUpperCase());
        if (account == null) {
            throw new ApiError(CODE_MIGRATE_CODE_INVALID, "migrate code invalid");
        }
        account.token = hex(16);
        account.loginToken = hex(16);
        return userAnswer(account);
    }

    // the Play Games player whose server auth code the request carries
    private String playGamesPlayer(Map<String, String> params) throws ApiError {
        Map<String, String> issued = providerTokens.get("games");
        String playerId = issued == null ? null : issued.get(require(params, "auth_code"));
        if (playerId == null) {
            throw new ApiError(CODE_TOKEN_INVALID, "play games auth code invalid");
        }
        return playerId;
    }

    // user info with a Play Games player (alias_type, auth_code, player_id): a player not linked yet is linked to the user
    private Account linkPlayer(Account account, Map<String, String> params) throws ApiError {
        if (params.containsKey("auth_code")) {
            String playerId = playGamesPlayer(params);
            if (!playerId.equals(params.get("player_id"))) {
                throw new ApiError(CODE_BAD_REQUEST, "auth code of another player");
            }
            if (!linkedPlayers.containsKey(playerId)) {
                linkedPlayers.put(playerId, account);
            }
        }
        return account;
    }

    // the accounts linked to the request's Play Games player (none, or the one it was linked to)
    private JSONObject linkedAccounts(Map<String, String> params) throws ApiError, JSONException {
        knownDevice(params);
        Account account = linkedPlayers.get(playGamesPlayer(params));
        JSONArray linked = new JSONArray();
        if (account != null) {
            linked.put(new JSONObject().put("user_id", account.id));
        }
        return ok().put("accounts", linked);
    }

    // logs in the account linked to the request's Play Games player (user_id names it)
    private JSONObject restoreLinkedAccount(Map<String, String> params) throws ApiError, JSONException {
        knownDevice(params);
        Account account = linkedPlayers.get(playGamesPlayer(params));
        if (account == null || !account.id.equals(require(params, "user_id"))) {
            throw new ApiError(CODE_BAD_REQUEST, "no account of this user is linked to the player");
        }
        account.token = hex(16);
        account.loginToken = hex(16);
        return userAnswer(account);
    }

    private String knownDevice(Map<String, String> params) throws ApiError {
        String deviceId = require(params, "device_id");
        if (!devices.containsKey(deviceId)) {
            throw new ApiError(CODE_BAD_REQUEST, "unknown device");
        }
        return deviceId;
    }

    private static String require(Map<String, String> params, String name) throws ApiError {
        String value = params.get(name);
        if (value == null || value.length() == 0) {
            throw new ApiError(CODE_BAD_REQUEST, "missing " + name);
        }
        return value;
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("code", 0).put("msg", "ok").put("alert_type", 0);
    }

    private static JSONObject error(int code, String message) {
        return error(code, message, 2);
    }

    private static JSONObject error(int code, String message, int alertType) {
        try {
            return new JSONObject().put("code", code).put("msg", message).put("alert_type", alertType);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private String hex(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static void parseQuery(String query, Map<String, String> params) throws UnsupportedEncodingException {
        if (query == null || query.length() == 0) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            params.put(name, value);
        }
    }

    private static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static class ApiError extends Exception {
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
