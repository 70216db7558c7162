/*
 * Enumerates the sixteen languages that the dynamic text supports. Each constant ties a numeric
 * index to a language code, a region code and the lowercase tag used to pick text. getInstance
 * maps an index back to its constant and falls back to EN. The getters expose the separate parts
 * for building locales or selecting strings.
 */
package com.netease.ntunisdk.ngplugin.common.dynamic;

/**
 * 多语言可用语言
 */
public enum DynamicTextLanguage {
    ZH_CN(0, "zh", "CN", "zh-cn"),
    ZH_HK(1, "zh", "HK", "zh-hk"),
    ZH_TW(2, "zh", "TW", "zh-tw"),
    EN(3, "en", "US", "en-us"),
    JA(4, "ja", "JP", "ja-jp"),
    KO(5, "ko", "KR", "ko-kr"),
    PT(6, "pt", "BR", "pt-pt"),
    RU(7, "ru", "RU", "ru-ru"),
    DE(8, "de", "DE", "de-de"),
    ES(9, "es", "ES", "es-es"),
    TH(10, "th", "TH", "th-th"),
    VI(11, "vi", "VN", "vi-vn"),
    TR(12, "tr", "TR", "tr-tr"),
    HI(13, "hi", "IN", "hi-in"),
    IN(14, "in", "ID", "in-id"),
    FR(15, "fr", "FR", "fr-fr");

    /**
     * region, 对应使用国家
     */
    private final String region;

    /**
     * language, 对应语言
     */
    private final String language;

    /**
     * index, 对应下标
     */
    private final int index;

    /**
     * textValue, 对应多语言中的语言字符串
     */
    private final String textValue;

    /**
     * Arguments come in the order index, language, region, text tag. The text tag is stored as
     * given and is not built from language and region, so the two can differ, as with PT(6, "pt",
     * "BR", "pt-pt").
     */
    DynamicTextLanguage(int index, String language, String region, String textValue) {
        this.region = region;
        this.language = language;
        this.index = index;
        this.textValue = textValue;
    }

    /**
     * Any index outside 0 to 15, including a negative one, yields EN instead of throwing; for
     * example, 14 gives IN and 16 gives EN.
     */
    public static DynamicTextLanguage getInstance(int index) {
        switch (index) {
            case 0:
                return ZH_CN;
            case 1:
                return ZH_HK;
            case 2:
                return ZH_TW;
            case 3:
                return EN;
            case 4:
                return JA;
            case 5:
                return KO;
            case 6:
                return PT;
            case 7:
                return RU;
            case 8:
                return DE;
            case 9:
                return ES;
            case 10:
                return TH;
            case 11:
                return VI;
            case 12:
                return TR;
            case 13:
                return HI;
            case 14:
                return IN;
            case 15:
                return FR;
            default:
                return EN;
        }
    }

    public String getLanguage() {
        return language;
    }

    public String getRegion() {
        return region;
    }

    public String getTextValue() {
        return textValue;
    }

    /**
     * Returns the value that getInstance maps back to this same constant.
     */
    public int index() {
        return index;
    }
}
