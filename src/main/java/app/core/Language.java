/*
 * Each constant holds a language code, an optional country and a display name shown in that
 * language. Auto has an empty code; AppManager.applyLanguage resolves it to the system locale
 * instead of building one. Code and country feed a java.util.Locale, so pt and pt_BR share the
 * code pt and differ only by country.
 */
package app.core;

public enum Language {
    Auto("", "", ""),
    cs("cs", "", "Čeština"),
    de("de", "", "Deutsch"),
    en("en", "", "English"),
    es("es", "", "Español"),
    fr("fr", "", "Français"),
    in("in", "", "Indonesia"),
    it("it", "", "Italiano"),
    hu("hu", "", "Magyar"),
    pl("pl", "", "Polski"),
    pt("pt", "PT", "Português (Portugal)"),
    pt_BR("pt", "BR", "Português (Brasil)"),
    sk("sk", "", "Slovenčina"),
    sv("sv", "", "Svenska"),
    tr("tr", "", "Türkçe"),
    bg("bg", "", "Български"),
    ru("ru", "", "P\u0443\u0441\u0441\u043a\u0438\u0439"),
    uk("uk", "", "Українська");

    private final String code;
    private final String country;
    private final String displayName;

    Language(String code, String country, String displayName) {
        this.code = code;
        this.country = country;
        this.displayName = displayName;
    }

    public String getCountry() {
        return country;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getCode() {
        return code;
    }
}
