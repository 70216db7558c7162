package com.netease.ntunisdk.piclib.constant;

public interface ConstLanguage {
    String zhHans = "zh-Hans";//简体中文
    String zhHant = "zh-Hant";//繁体中文
    String en = "en";//英语
    String ja = "ja";//日语
    String ko = "ko";//韩语
    String ar = "ar";//阿拉伯语
    String de = "de";//德语
    String es = "es";//西班牙语
    String fr = "fr";//法语
    String id = "id";//印尼语
    /**
     * Java Locale may report Indonesian as the old code "in". SUPPORTED_LANGUAGE lists only "id".
     */
    String idTarget = "in";//印尼目标语言码
    String pt = "pt";//葡萄牙语
    String ru = "ru";//俄语
    String tr = "tr";//土耳其语
    String th = "th";//泰语

    //支持的语言列表
    String[] SUPPORTED_LANGUAGE = new String[]{zhHans, zhHant, en, ja, ko, ar, de, es, fr, id, pt, ru, tr, th};
}
