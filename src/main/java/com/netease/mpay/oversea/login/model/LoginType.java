/*
 * Lists the supported login types, each with a numeric code, a flag-mask bit, an API path, a key
 * and a tag, and maps codes, tags and flag sets to them. The constants are process-wide singletons
 * whose code, mappedCode, tag, order and extraCodes can change at run time: fromKey can rebind
 * NT_PASSPORT to code 29 or 28 with a matching tag, and fromCode records unmatched codes on
 * UNKNOWN. fromCode, toCodes and the passport checks read that changed state, so their results
 * depend on earlier calls. Where constants share a code, lookups return the first in declaration
 * order.
 */
package com.netease.mpay.oversea.login.model;

import com.netease.mpay.oversea.widget.LogUtil2;

import java.util.ArrayList;

public enum LoginType {
    UNKNOWN(0, 0, "", "unknown", ""),
    INHERIT(100,0,"", "inherit", "migrate_code"),

    GUEST(1,0,"/api/users/login/guest", "guest", "guest"),
    GAME_CENTER(2,0,"", "game_center", "gamecenter"),
    WECHAT(14,1<<10,"/api/users/login/v2/wechat", "wechat", "wechat"),
    HUAWEI(18,1<<12,"/api/users/login/v2/huawei", "huawei", "huawei"),
    NINTENDO(13,0x200,"/api/users/login/v2/login_code/get_info", "nintendo", "nintendo"),
    PSN(11,1<<8,"", "psn", "psn"),
    DMM(6,1<<3,"/api/users/login/v2/dmm", "dmm", "dmm"),
    AMAZON(8,1<<5,"/api/users/login/v2/amazon", "amazon", "amazon"),
    STEAM(7,1<<4,"", "steam", "steam"),
    LINE(9,1<<6,"/api/users/login/v2/line", "line", "line"),
    LINE_GAME(10,1<<7,"/api/users/login/v2/line_v1", "linegame", "line_v1"),
    TWITTER(5,1<<2,"/api/users/login/v2/twitter", "twitter", "twitter"),
    FACEBOOK(4,1<<1,"/api/users/login/v2/facebook", "facebook", "facebook"),
    VK(17,1<<11,"/api/users/login/v2/vk", "vk", "vk"),
    KAKAO(19,0x2000,"/api/users/login/v2/kakao", "kakao", "kakao"),
    NAVER(20,0x4000,"/api/users/login/v2/naver", "naver", "naver"),
    GOOGLE(3,1<<0,"/api/users/login/v2/google", "google", "google"),
    TIKTOK(23,0x10000,"/api/users/login/v2/tiktok", "tiktok", "tiktok"),
    NT_EMAIL(22,0x20000,"/api/users/login/v2/email/login", "email", "nt_email"),
    SIGN_IN_WITH_APPLE(16,0x40000,"/api/users/login/v2/login_code/get_info", "apple", "apple"),
    DISCORD(24,0x80000,"/api/users/login/v2/login_code/get_info", "discord","discord"),

    EPIC(16,0,"","epic","epic"),
    PN(30,0,"/api/users/login/v2/pn/migrate_account", "pn", "pn"),



    NT_PASSPORT(25,0x100000,"/api/users/login/v2/nt_passport/auth", "passport","nt_passport"),
    LONGYI_PASSPORT(29,0x100000,"/api/users/login/v2/nt_passport/auth", "passport", "ly_passport"),
    ENYI_PASSPORT(28,0x100000,"/api/users/login/v2/nt_passport/auth", "passport", "enyi_passport"),

    NT_PASSPORT_WEB(995,0,"/api/users/login/v2/nt_passport/page/redirect", "passport", ""),
    NT_PASSPORT_UPDATE(996,0,"/api/users/login/v2/nt_passport/bind_email/redirect","passport",""),
    MORE(999, 0, "", "more", ""),
    TOKEN(998, 0, "/api/users/login/v2/sdk_token", "token", ""),
    QUICK_LOGIN(997, 0, "", "", ""),

    LINK_RESTORE_ACCOUNT_PGS(3, 0, "/api/users/login/v2/user_link_account/restore", "google", "")



    ;
    /**
     * Changed by bindCode; lookups read the current value, not the declared one.
     */
    int code;
    /**
     * Starts as the declared code; fromKey sets it to 29 or 28 when it rebinds NT_PASSPORT.
     */
    int mappedCode;
    final public String apiPath;


    /**
     * Filled only on UNKNOWN: each distinct unmatched code it was bound to, which toCodes reports
     * in its place.
     */
    ArrayList<Integer> extraCodes;
    int flagMask;
    private int order = 0;
    String key;
    String tag;

    LoginType(int code, int flagMask, String apiPath, String key, String tag) {
        this.code = code;
        this.mappedCode = code;
        this.flagMask = flagMask;
        this.apiPath = apiPath;
        this.key = key;
        this.tag = tag;
        extraCodes = new ArrayList<>();

    }

    public int getMappedCode() {
        return mappedCode;
    }

    public String getKey() {
        return key;
    }
    public ArrayList<Integer> getExtraCodes() {
        return extraCodes;
    }

    public boolean isNtEmail() {
        return this == NT_EMAIL;
    }

    public boolean isEnyiPassport() {
        // Reads NT_PASSPORT's current tag, so every receiver gets the same answer, true only after
        // fromKey rebinds that tag; the same holds for isLongyiPassport.
        return NT_PASSPORT.tag.equals("enyi_passport");
    }
    public boolean isLongyiPassport() {
        return NT_PASSPORT.tag.equals("ly_passport");
    }
    public boolean isNtPassportType() {
        // Also true for any constant whose tag equals NT_PASSPORT's current tag; after
        // fromKey("ly_passport") that includes LONGYI_PASSPORT.
        return this == NT_PASSPORT || tag.equals(NT_PASSPORT.tag);
    }


    public boolean isLoginable() {
        return this != QUICK_LOGIN && this != MORE && this != INHERIT && this != TOKEN && this != UNKNOWN;
    }
    public int getCode() {
        return code;
    }
    public boolean matchesFlags(int flags) {
        // Needs a non-zero mask with all its bits in flags: mask 2 matches flags 3 but not 1. The
        // three passport types share one mask, so one bit matches them all; mask 0 never matches.
        return (this.flagMask != 0 && (flags & this.flagMask) == this.flagMask);
    }
    public int getOrder(){
        return order;
    }
    /**
     * On UNKNOWN the code is also appended to extraCodes unless already there, compared by value.
     */
    public void bindCode(int code) {
        this.code = code;
        if(this == UNKNOWN) {
            for(int i = 0; i < extraCodes.size(); i++) {
                if(extraCodes.get(i) == code) {
                    return ;
                }
            }
            extraCodes.add(code);
        }
    }
    /**
     * Rejects null, GUEST, the types isLoginable rejects and the ones isSpecial marks.
     */
    public static boolean isSelectable(LoginType loginType) {
        return loginType != null && loginType != GUEST && loginType != QUICK_LOGIN && loginType != MORE && loginType != INHERIT && loginType != TOKEN && loginType != UNKNOWN && !isSpecial(loginType);
    }
    public LoginType setOrder(int order) {
        this.order = order;
        return this;
    }
    public static boolean isSpecial(LoginType loginType) {
        return loginType == STEAM || loginType == NT_PASSPORT_WEB || loginType == INHERIT;
    }

    /**
     * Compares the tag, not the key field. The passport checks run on the first pass, after
     * UNKNOWN's empty tag fails, so both passport tags always yield NT_PASSPORT rebound to code 29
     * or 28, never the dedicated constant; a null or unmatched key gives UNKNOWN.
     */
    public static LoginType fromKey(String key) {
        LoginType loginType = UNKNOWN;
        for(LoginType item : LoginType.values()) {
            if(item.tag.equals(key)) {
                loginType = item;
                break;
            }
            if("ly_passport".equals(key)) {
                loginType =  NT_PASSPORT;
                loginType.bindCode(29);
                loginType.mappedCode = 29;
                loginType.tag = key;
                break;
            }
            if("enyi_passport".equals(key)) {
                loginType =  NT_PASSPORT;
                loginType.bindCode(28);
                loginType.mappedCode = 28;
                loginType.tag = key;
                break;
            }
        }
        return loginType;
    }
    public static LoginType fromCode(int code) {

        LoginType loginType = UNKNOWN;
        // Codes 29 and 28 give NT_PASSPORT only while fromKey has rebound it to that code,
        // otherwise the dedicated constant, and skip bindCode.
        if(29 == code) {
            return code == NT_PASSPORT.code ? NT_PASSPORT : LONGYI_PASSPORT;
        }
        if(28 == code) {
            return code == NT_PASSPORT.code ? NT_PASSPORT : ENYI_PASSPORT;
        }
        // The first constant holding the current code wins, so a code shared by two constants,
        // such as 16 or 3, resolves to the one declared first.
        for(LoginType item : LoginType.values()) {
            if(item.getCode() == code) {
                loginType = item;
                break;
            }
        }
        LogUtil2.Logger.log("convert:" + loginType.name());
        // A matched constant keeps its code; for UNKNOWN, fromCode(42) sets its code to 42 and
        // records 42 in extraCodes.
        loginType.bindCode(code);
        return loginType;
    }



    /**
     * UNKNOWN expands to its extra codes and other types give their current code: [GUEST, UNKNOWN
     * with extras 42 and 43] gives [1, 42, 43]; null or empty input gives an empty array.
     */
    public static int []toCodes(ArrayList<LoginType> loginTypes) {
        if(loginTypes == null || loginTypes.isEmpty()) {
            return new int[0];
        }
        ArrayList<Integer> codes = new ArrayList<>();
        for(LoginType loginType : loginTypes) {
            if(loginType == LoginType.UNKNOWN) {
                codes.addAll(loginType.getExtraCodes());
            } else {
                codes.add(loginType.getCode());
            }
        }
        int []array = new int[codes.size()];
        for(int i = 0; i < codes.size(); i++) {
            array[i] = codes.get(i);
        }
        return array;
    }

    public void clearExtraCodes() {
        extraCodes.clear();
    }

    /**
     * Same test as isNtPassportType, taking the type as an argument.
     */
    public static boolean isNtPassport(LoginType login) {
        return LoginType.NT_PASSPORT == login || login.tag.equals(LoginType.NT_PASSPORT.tag);
    }
}
