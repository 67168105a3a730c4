/*
 * Stand-in for the database's NLS locale mapping oracle.gss.util.NLSLocale, which can't be had
 * here: turns the database's NLS language and territory names into a java.util.Locale. Names
 * that are the English names of a language or country (GERMAN, FRANCE, UNITED KINGDOM, ...) are
 * found through the JDK's locale names; the table holds the NLS names that differ from them.
 */
package oracle.gss.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class NLSLocale {

    private static final String[][] NLS_NAMES = {
        {"AMERICAN", "en"}, {"BRAZILIAN PORTUGUESE", "pt"}, {"CANADIAN FRENCH", "fr"},
        {"LATIN AMERICAN SPANISH", "es"}, {"MEXICAN SPANISH", "es"}, {"EGYPTIAN", "ar"},
        {"SIMPLIFIED CHINESE", "zh"}, {"TRADITIONAL CHINESE", "zh"},
        {"AMERICA", "US"}, {"KOREA", "KR"}, {"HONG KONG", "HK"}, {"THE NETHERLANDS", "NL"},
        {"CZECH REPUBLIC", "CZ"}, {"MACAO", "MO"}, {"MACEDONIA", "MK"}
    };

    private static final NLSLocale INSTANCE = new NLSLocale();

    private Map m_languages = new HashMap();
    private Map m_territories = new HashMap();

    private NLSLocale() {
        String[] languages = Locale.getISOLanguages();
        for (int i = 0; i < languages.length; i++) {
            String name = new Locale(languages[i]).getDisplayLanguage(Locale.ENGLISH);
            m_languages.putIfAbsent(name.toUpperCase(Locale.US), languages[i]);
        }
        String[] countries = Locale.getISOCountries();
        for (int i = 0; i < countries.length; i++) {
            String name = new Locale("", countries[i]).getDisplayCountry(Locale.ENGLISH);
            m_territories.putIfAbsent(name.toUpperCase(Locale.US), countries[i]);
        }
        for (int i = 0; i < NLS_NAMES.length; i++) {
            Map map = Character.isUpperCase(NLS_NAMES[i][1].charAt(0)) ? m_territories
                                                                        : m_languages;
            map.put(NLS_NAMES[i][0], NLS_NAMES[i][1]);
        }
    }

    public static NLSLocale getInstance() {
        return INSTANCE;
    }

    /**
     * The locale of an NLS language and territory; null for an unknown language, the language
     * alone for an unknown territory.
     */
    public Locale getJavaLocale(String language, String territory) {
        String lang = language == null ? null
            : (String) m_languages.get(language.trim().toUpperCase(Locale.US));
        if (lang == null) {
            return null;
        }
        String country = territory == null ? null
            : (String) m_territories.get(territory.trim().toUpperCase(Locale.US));
        return new Locale(lang, country == null ? "" : country);
    }
}
