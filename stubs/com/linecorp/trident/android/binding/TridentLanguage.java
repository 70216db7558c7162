// Stands in for LINE Game SDK (Trident)'s TridentLanguage (not served): the language of the SDK's screens.
package com.linecorp.trident.android.binding;

public enum TridentLanguage {
    TridentEnglish,
    TridentSpanish,
    TridentDeutsch,
    TridentJapanese,
    TridentKorean,
    TridentPortuguese,
    TridentVietnamese,
    TridentThai,
    TridentIndonesian,
    TridentChineseSimplified,
    TridentChineseTraditional,
    TridentUserDefinedLanguage
}
