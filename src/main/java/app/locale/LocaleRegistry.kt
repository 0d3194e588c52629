package app.locale

import java.util.Locale

import util.LazyValue

/**
 * Central registry for all locale configurations used in the application.
 *
 * This object provides:
 * - Locale instances for all supported languages and regional variants
 * - Correct regional variants like:
 *   - Arabic (ar-SA)
 *   - English (en-US)
 *   - Spanish (es-ES)
 *   - Portuguese (pt-PT)
 * - Language codes from ISO 639-1 or, where there is none, ISO 639-3
 */
internal object LocaleRegistry {

    // Afrikaans (af-ZA) - South Africa
    private val AfrikaansLocale by LazyValue {
        // The Locale constructor lowercases the language and uppercases the country, but it does
        // not check that either code exists.
        Locale("af", "ZA")
    }

    // Albanian (sq-AL) - Albania
    private val AlbanianLocale by LazyValue {
        Locale("sq", "AL")
    }

    // Arabic (ar-SA) - Saudi Arabia
    private val ArabicLocale by LazyValue {
        Locale("ar", "SA")
    }

    // Armenian (hy-AM) - Armenia
    private val ArmenianLocale by LazyValue {
        Locale("hy", "AM")
    }

    // Belarusian (be-BY) - Belarus
    private val BelarusianLocale by LazyValue {
        Locale("be", "BY")
    }

    // Bulgarian (bg-BG) - Bulgaria
    private val BulgarianLocale by LazyValue {
        Locale("bg", "BG")
    }

    // Danish (da-DK) - Denmark
    private val DanishLocale by LazyValue {
        Locale("da", "DK")
    }

    // Dutch (nl-NL) - Netherlands
    private val DutchLocale by LazyValue {
        Locale("nl", "NL")
    }

    // English (en-US) - United States
    private val EnglishUsLocale by LazyValue {
        Locale("en", "US")
    }

    // Estonian (et-EE) - Estonia
    private val EstonianLocale by LazyValue {
        Locale("et", "EE")
    }

    // Filipino (fil-PH) - Philippines
    private val FilipinoLocale by LazyValue {
        // "fil" is also three letters, with no two-letter equivalent, though it carries no ISO
        // note.
        Locale("fil", "PH")
    }

    // Finnish (fi-FI) - Finland
    private val FinnishLocale by LazyValue {
        Locale("fi", "FI")
    }

    // French (fr-FR) - France

    private val FrenchLocale by LazyValue {
        Locale("fr", "FR")
    }

    // Georgian (ka-GE) - Georgia
    private val GeorgianLocale by LazyValue {
        Locale("ka", "GE")
    }

    // German (de-DE) - Germany
    private val GermanLocale by LazyValue {
        Locale("de", "DE")
    }

    // Greek (el-GR) - Greece
    private val GreekLocale by LazyValue {
        Locale("el", "GR")
    }

    // Hawaiian (haw-US) - United States (Hawaii)
    private val HawaiianLocale by LazyValue {
        // Locale accepts a three-letter code as is, so toLanguageTag() yields "haw-US" with no
        // two-letter form.
        Locale("haw", "US") // ISO 639-3
    }

    // Hebrew (he-IL) - Israel
    private val HebrewLocale by LazyValue {
        // On JDKs before 17, getLanguage() returns "iw" for this locale rather than "he". Code
        // comparing languages should go through RIGHT_TO_LEFT_LANGUAGES, which holds both codes,
        // or compare Locale objects, not raw strings.
        Locale("he", "IL")
    }

    // Hindi (hi-IN) - India
    private val HindiLocale by LazyValue {
        Locale("hi", "IN")
    }

    // Hungarian (hu-HU) - Hungary
    private val HungarianLocale by LazyValue {
        Locale("hu", "HU")
    }

    // Icelandic (is-IS) - Iceland
    private val IcelandicLocale by LazyValue {
        Locale("is", "IS")
    }

    // Indonesian (id-ID) - Indonesia
    private val IndonesianLocale by LazyValue {
        // On JDKs before 17, getLanguage() returns "in" for this locale rather than "id". A plain
        // string comparison against "id" fails there.
        Locale("id", "ID")
    }

    // Irish (ga-IE) - Ireland
    private val IrishLocale by LazyValue {
        Locale("ga", "IE")
    }

    // Italian (it-IT) - Italy
    private val ItalianLocale by LazyValue {
        Locale("it", "IT")
    }

    // Japanese (ja-JP) - Japan
    private val JapaneseLocale by LazyValue {
        Locale("ja", "JP")
    }

    // Korean (ko-KR) - South Korea
    private val KoreanLocale by LazyValue {
        Locale("ko", "KR")
    }

    // Latvian (lv-LV) - Latvia
    private val LatvianLocale by LazyValue {
        Locale("lv", "LV")
    }

    // Lithuanian (lt-LT) - Lithuania
    private val LithuanianLocale by LazyValue {
        Locale("lt", "LT")
    }

    // Luo (luo-KE) - Kenya
    private val LuoLocale by LazyValue {
        // Same as Hawaiian: "luo" has no two-letter form, so the tag stays "luo-KE".
        Locale("luo", "KE") // ISO 639-3
    }

    // Macedonian (mk-MK) - North Macedonia
    private val MacedonianLocale by LazyValue {
        Locale("mk", "MK")
    }

    // Malagasy (mg-MG) - Madagascar
    private val MalagasyLocale by LazyValue {
        Locale("mg", "MG")
    }

    // Malay (ms-MY) - Malaysia
    private val MalayLocale by LazyValue {
        Locale("ms", "MY")
    }

    // Nepali (ne-NP) - Nepal
    private val NepaliLocale by LazyValue {
        Locale("ne", "NP")
    }

    // Norwegian Bokmål (nb-NO) - Norway
    private val BokmalNorwegianLocale by LazyValue {
        Locale("nb", "NO")
    }

    // Norwegian Nynorsk (nn-NO) - Norway
    private val NorwegianNynorskLocale by LazyValue {
        Locale("nn", "NO")
    }

    // Persian (fa-IR) - Iran
    private val PersianLocale by LazyValue {
        Locale("fa", "IR")
    }

    // Polish (pl-PL) - Poland
    private val PolishLocale by LazyValue {
        Locale("pl", "PL")
    }

    // Portuguese (pt-PT) - Portugal
    private val PortugueseLocale by LazyValue {
        Locale("pt", "PT")
    }

    // Romanian (ro-RO) - Romania
    private val RomanianLocale by LazyValue {
        Locale("ro", "RO")
    }

    // Russian (ru-RU) - Russia
    private val RussianLocale by LazyValue {
        Locale("ru", "RU")
    }

    // Slovak (sk-SK) - Slovakia
    private val SlovakLocale by LazyValue {
        Locale("sk", "SK")
    }

    // Slovenian (sl-SI) - Slovenia
    private val SlovenianLocale by LazyValue {
        Locale("sl", "SI")
    }

    // Spanish (es-ES) - Spain
    private val SpanishLocale by LazyValue {
        Locale("es", "ES")
    }

    // Swedish (sv-SE) - Sweden
    private val SwedishLocale by LazyValue {
        Locale("sv", "SE")
    }

    // Thai (th-TH) - Thailand
    private val ThaiLocale by LazyValue {
        Locale("th", "TH")
    }

    // Turkish (tr-TR) - Türkiye
    private val TurkishLocale by LazyValue {
        Locale("tr", "TR")
    }

    // Ukrainian (uk-UA) - Ukraine
    private val UkrainianLocale by LazyValue {
        Locale("uk", "UA")
    }

    // Urdu (ur-IN) - India
    private val UrduLocale by LazyValue {
        Locale("ur", "IN")
    }

    // Vietnamese (vi-VN) - Vietnam
    private val VietnameseLocale by LazyValue {
        Locale("vi", "VN")
    }

    // Zulu (zu-ZA) - South Africa
    private val ZuluLocale by LazyValue {
        Locale("zu", "ZA")
    }

    /**
     * Set of language tags that use a right-to-left script.
     *
     * This includes languages such as:
     *  - Arabic (ar)
     *  - Hebrew (he, iw)
     *  - Persian (fa)
     *  - Urdu (ur)
     *  - Pashto (ps)
     *  - Sindhi (sd)
     *  - Uyghur (ug)
     *  - Divehi (dv)
     *  - Yiddish (yi, ji)
     *
     * These language tags are used to determine text direction, such as layout alignment
     * or bidirectional (BiDi) processing.
     */
    internal val RIGHT_TO_LEFT_LANGUAGES: LazyValue<Set<String?>> = LazyValue {
        // Both "he" and "iw", and both "yi" and "ji", are listed because older JDKs report Hebrew
        // and Yiddish by their legacy codes from Locale.getLanguage(), while Java 17 and later
        // report the current ones. Looking up locale.language therefore matches on either runtime.
        // The element type is nullable, so a null language can be looked up and simply is not
        // found.
        hashSetOf("ar", "dv", "fa", "he", "iw", "ji", "ps", "sd", "ug", "ur", "yi")
    }
}
