package oracle.dbtools.common.locale;

/**
 * The locales a client prefers, most preferred first.
 */
public interface LocalePreference extends oracle.dbtools.plugin.api.i18n.LocalePreference {
}
