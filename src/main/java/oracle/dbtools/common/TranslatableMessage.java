package oracle.dbtools.common;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * A message whose text is looked up, under a key, in the resource bundle named after a class (the
 * bundle's base name is the class's name), in the first preferred locale that has one. The text
 * is a {@link MessageFormat} pattern, formatted with the message's arguments. When the bundle or
 * the key is missing the default text is used, or the key itself when the default is empty.
 */
public class TranslatableMessage implements Translatable {

    /**
     * A message with the given text, that is not translated.
     *
     * @param text the text of the message
     */
    public TranslatableMessage(final String text) {
        // An untranslated message: with no bundle class the text is used as is, and with no
        // arguments it is never parsed as a pattern.
        this(null, null, text);
    }

    /**
     * A message looked up in the bundle of the given class.
     *
     * @param bundleClass class whose name is the bundle's base name, and whose class loader loads it
     * @param key         the message key in the bundle
     * @param defaultText the text used when the key cannot be found
     * @param arguments   the arguments of the message pattern
     */
    public TranslatableMessage(final Class<?> bundleClass, final String key, final String defaultText,
            final Object... arguments) {
        this.bundleClass = bundleClass;
        this.key = key;
        this.defaultText = defaultText;
        // Null arguments become an empty array, so equals, hashCode and the length test below need
        // no null check.
        this.arguments = arguments == null ? new Object[0] : arguments;
    }

    @Override
    public String toString() {
        return toString(Locale.getDefault());
    }

    @Override
    public String toString(final Locale locale) {
        return toString(Collections.singletonList(locale));
    }

    @Override
    public String toString(final Iterable<Locale> localePreference) {
        String pattern = null;
        // Stays the root locale when no preferred locale has the key, so the fallback text is
        // formatted without locale conventions.
        Locale locale = Locale.ROOT;
        if (bundleClass != null && key != null) {
            for (final Locale preferred : localePreference) {
                pattern = lookup(preferred);
                if (pattern != null) {
                    locale = preferred;
                    break;
                }
            }
            // The base bundle is tried only after every preferred locale missed.
            if (pattern == null) {
                pattern = lookup(Locale.ROOT);
            }
        }
        if (pattern == null) {
            // A message without a bundle class always uses its text, even empty; a bundled message
            // falls back to its key when the default is null or empty.
            if (bundleClass == null || defaultText != null && !defaultText.isEmpty()) {
                pattern = defaultText;
            } else {
                pattern = key;
            }
        }
        // Plain text with no arguments is returned unparsed, so its quotes and braces survive;
        // bundle text is always formatted, so a doubled quote there becomes one.
        if (pattern == null || arguments.length == 0 && bundleClass == null) {
            return pattern;
        }
        try {
            return new MessageFormat(pattern, locale).format(arguments);
        } catch (IllegalArgumentException e) {
            return pattern;
        }
    }

    /**
     * @return the text of the key in the bundle of the locale's language (or, for the root locale,
     *         the base bundle); null when that bundle or key is missing
     */
    private String lookup(final Locale locale) {
        if (locale == null) {
            return null;
        }
        try {
            final ResourceBundle bundle = ResourceBundle.getBundle(bundleClass.getName(), locale,
                    bundleClass.getClassLoader(), NO_FALLBACK);
            // Without fallback the lookup still ends at the base bundle, whose language differs
            // from e.g. "fr"; that counts as a miss so the next preferred locale is tried.
            if (!bundle.getLocale().getLanguage().equals(locale.getLanguage()) || !bundle.containsKey(key)) {
                return null;
            }
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            return null;
        }
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TranslatableMessage)) {
            return false;
        }
        final TranslatableMessage other = (TranslatableMessage) obj;
        return java.util.Objects.equals(bundleClass, other.bundleClass) && java.util.Objects.equals(key, other.key)
                && java.util.Objects.equals(defaultText, other.defaultText)
                && java.util.Arrays.equals(arguments, other.arguments);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(bundleClass, key, defaultText) * 31 + java.util.Arrays.hashCode(arguments);
    }

    /** Bundles are looked up for the locales asked for only, never for the server's default locale */
    private static final ResourceBundle.Control NO_FALLBACK = ResourceBundle.Control
            .getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES);

    private final Class<?> bundleClass;
    private final String key;
    private final String defaultText;
    private final Object[] arguments;
}
