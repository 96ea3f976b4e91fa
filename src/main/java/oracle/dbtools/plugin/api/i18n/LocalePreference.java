package oracle.dbtools.plugin.api.i18n;

import java.util.Locale;

/**
 * The locales a client prefers, most preferred first.
 */
public interface LocalePreference extends Iterable<Locale> {
    /**
     * The most preferred locale
     * @return the locale
     */
    Locale firstPreference();
}
