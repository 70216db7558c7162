/*
 * Enumerates the supported UI languages, each pairing an index with a language code and a region
 * code, plus a font path that is set at runtime.
 */
package com.netease.mpay.oversea;

/**
 * 游戏语言条目
 */
public enum GameLanguage {

    ZH_CN(0, "zh", "CN"),
    ZH_HK(1, "zh", "HK"),
    ZH_TW(2, "zh", "TW"),
    EN(3, "en", "US"),
    JA(4, "ja", "JP"),
    KO(5, "ko", "KR"),
    PT(6, "pt", "BR"),
    RU(7, "ru", "RU"),
    DE(8, "de", "DE"),
    ES(9, "es", "ES"),
    TH(10, "th", "TH"),
    VI(11, "vi", "VN"),
    TR(12, "tr", "TR"),
    HI(13, "hi", "IN"),
    IN(14, "in", "ID"),
    FR(15, "fr", "FR")
    ;

    /**
     * Maps an index back to its constant. Each case matches that constant's own index, so
     * getInstance(x.index()) returns x, while any other value, such as -1 or 16, falls back to EN.
     */
    public static GameLanguage getInstance(int index){
        switch (index){
            case 0: return ZH_CN;
            case 1: return ZH_HK;
            case 2: return ZH_TW;
            case 3: return EN;
            case 4: return JA;
            case 5: return KO;
            case 6: return PT;
            case 7: return RU;
            case 8: return DE;
            case 9: return ES;
            case 10: return TH;
            case 11: return VI;
            case 12: return TR;
            case 13: return HI;
            case 14: return IN;
            case 15: return FR;
            default: return EN;
        }
    }

    private String languageCode;
    private int indexValue;
    private String regionCode;
    /**
     * Left null by the constructor until setFontPath runs; enum constants are single shared
     * instances, so a path set on one constant is seen by every caller using it.
     */
    private String fontPath;

    GameLanguage(int index, String language, String region){
        this.regionCode = region;
        this.languageCode = language;
        this.indexValue = index;
    }

    public String getFont(){
        return fontPath;
    }

    /**
     * 游戏语言
     *
     * @return 语言，类似如下格式："zh"/"en"/"ja"/ ……
     */
    public String getLanguage() {
        return languageCode;
    }

    /**
     * 区域
     *
     * @return 区域，类似如下格式："CN"/"HK"/"US"/……
     */
    public String getRegion() {
        return regionCode;
    }

    /**
     * 语言区域
     *
     * @return 语言区域，类似如下格式："zh-CN"/"en-US"/……
     */
    public String getLanguageRegion() {
        // Joins the two codes with a hyphen, for example ZH_TW gives "zh-TW" and IN gives "in-ID".
        return new StringBuilder(languageCode).append("-").append(regionCode).toString();
    }


    public int index() {
        return indexValue;
    }

    public void setFontPath(String path){
        this.fontPath = path;
    }
}
