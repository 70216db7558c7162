/*
 * Plain holder for a logged-in user: public mutable fields all filled by the constructor, plus int
 * codes for login types.
 */
package com.netease.mpay.oversea;

public class User {

    /**
     * The codes are not contiguous: 12, 15, 26 and 27 have no constant here.
     */
    public static final int LOGIN_TYPE_UNKNOWN = 0;
    public static final int LOGIN_TYPE_GUEST = 1;

    public static final int LOGIN_TYPE_GAMECENTER = 2;
    public static final int LOGIN_TYPE_GOOGLE = 3;
    public static final int LOGIN_TYPE_FACEBOOK = 4;
    public static final int LOGIN_TYPE_TWITTER = 5;
    public static final int LOGIN_TYPE_DMM = 6;
    public static final int LOGIN_TYPE_STEAM = 7;
    public static final int LOGIN_TYPE_AMAZON = 8;
    public static final int LOGIN_TYPE_LINE = 9;

    public static final int LOGIN_TYPE_LINE_GAME = 10;
    public static final int LOGIN_TYPE_PSN = 11;
    public static final int LOGIN_TYPE_NINTENDO = 13;
    public static final int LOGIN_TYPE_WECHAT = 14;
    public static final int LOGIN_TYPE_SIWA = 16;

    public static final int LOGIN_TYPE_VK = 17;

    public static final int LOGIN_TYPE_HUAWEI = 18;
    public static final int LOGIN_TYPE_KAKAO = 19;
    public static final int LOGIN_TYPE_NAVER = 20;
    public static final int LOGIN_TYPE_HYDRA_EMAIL = 21;
    public static final int LOGIN_TYPE_EMAIL = 22;
    public static final int LOGIN_TYPE_TIKTOK = 23;
    public static final int LOGIN_TYPE_DISCORD = 24;
    public static final int LOGIN_TYPE_PASSPORT = 25;

    public static final int LOGIN_TYPE_ENYI_PASSPORT = 28;
    public static final int LOGIN_TYPE_LY_PASSPORT = 29;

    public static final int LOGIN_TYPE_PN = 30;

    public String deviceId;
    public String region;
    public String nickName;
    public String token;
    public String boundIds;
    public String uid;
    public String securityEmail;
    public int[] boundTypes;
    /**
     * The UNKNOWN default is always overwritten, because the only constructor sets loginType.
     */
    public int loginType = LOGIN_TYPE_UNKNOWN;
    public int minorStatus;

    /**
     * The parameter order differs from the field order, so callers must match the signature, for
     * example nickname before loginType and region before boundTypes. The boundTypes array is
     * stored by reference, so later changes to the caller's array show through here.
     */
    public User(String uid, String token, String nickname, int loginType,
                String deviceId, String securityEmail, int minorStatus, String region, int[] boundTypes, String boundIds) {
        this.uid = uid;
        this.token = token;
        this.nickName = nickname;
        this.deviceId = deviceId;
        this.boundTypes = boundTypes;
        this.loginType = loginType;
        this.securityEmail = securityEmail;
        this.minorStatus = minorStatus;
        this.region = region;
        this.boundIds = boundIds;

    }
}
