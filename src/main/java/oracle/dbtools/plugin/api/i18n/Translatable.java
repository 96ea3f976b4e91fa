package oracle.dbtools.plugin.api.i18n;

import java.util.Locale;

/**
 * Text that can be rendered in a preferred language.
 */
public interface Translatable {
    /**
     * The text in a locale
     * @param locale the locale
     * @return the text
     */
    String toString(Locale locale);

    /**
     * The text in the first of several preferred locales that has a translation
     * @param localePreference the preferred locales, most preferred first
     * @return the text
     */
    String toString(Iterable<Locale> localePreference);
}
