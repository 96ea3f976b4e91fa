/*
 * Resolves message keys for this package from a resource bundle that is loaded once, for the
 * default locale, when the class initialises. It returns plain strings, MessageFormat-filled
 * strings, integers, or TranslatableMessage objects that carry a key and its arguments for later
 * rendering. The static methods all go through the single private instance, so they share its
 * bundle. A missing key never makes the string or format lookups throw; the key comes back wrapped
 * in exclamation marks instead.
 */
package oracle.dbtools.apex.support;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.common.TranslatableMessage;

public class ApexSupportMessages {
    public static final String DeveloperRolesDescription = "DeveloperRolesDescription";
    public static final String ApexImportZipUncompressedTooLarge = "ApexImportZipUncompressedTooLarge";
    public static final String ApexImportZipPayloadTooLarge = "ApexImportZipPayloadTooLarge";
    public static final String ApexImportZipMaxSizeDescription = "ApexImportZipMaxSizeDescription";
    public static final String AdministratorRolesDescription = "AdministratorRolesDescription";
    public static final String UserRolesDescription = "UserRolesDescription";

    private static final String BUNDLE_NAME = "oracle.dbtools.apex.support.ApexSupportMessages";
    /**
     * Created during class initialisation, so the bundle is already loaded before any static
     * lookup can run.
     */
    private static final ApexSupportMessages INSTANCE = new ApexSupportMessages();
    private final ResourceBundle m_bundle;

    private ApexSupportMessages() {
        m_bundle = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault(), ApexSupportMessages.class.getClassLoader());
    }

    public static TranslatableMessage from(String messageId) {
        return from(messageId, new Object[0]);
    }

    /**
     * No bundle lookup happens here, so an unknown key is not detected at this point.
     */
    public static TranslatableMessage from(String messageId, Object... arguments) {
        return new TranslatableMessage(ApexSupportMessages.class, messageId, "", arguments);
    }

    protected String getStringImpl(String key) {
        try {
            return this.m_bundle.getString(key);
        } catch (MissingResourceException e) {
            // For a key Foo with no entry, the caller gets "!Foo!", so an untranslated key shows
            // up in the output instead of causing a failure.
            return "!" + key + "!";
        }
    }

    public static String getString(String key) {
        return INSTANCE.getStringImpl(key);
    }

    public static String get(String key){
        return getString(key);
    }

    protected String formatImpl(String key, Object... arguments) {
        try {
            return MessageFormat.format(this.m_bundle.getString(key), arguments);
        } catch (MissingResourceException e) {
            return "!" + key + "!";
        }
    }

    public static String format(String key, Object... arguments) {
        return INSTANCE.formatImpl(key, arguments);
    }

    public final Integer getIntegerImpl(String key) {
        String s = this.getStringImpl(key);
        // A value of exactly one letter, such as "A", yields that letter's character code (65).
        // Any other value must parse as a decimal integer, and the "!key!" text returned for a
        // missing key makes Integer.valueOf throw NumberFormatException.
        return s.length() == 1 && Character.isLetter(s.charAt(0)) ? s.charAt(0) : Integer.valueOf(s);
    }

    public static Integer getInteger(String key) {
        return INSTANCE.getIntegerImpl(key);
    }

    public static ResourceBundle getBundle(Locale locale) {
        // Unlike getBundle(), this does a new lookup on each call and treats a null locale as the
        // default locale.
        return ResourceBundle.getBundle(BUNDLE_NAME, locale == null ? Locale.getDefault() : locale, ApexSupportMessages.class.getClassLoader());
    }

    public static ResourceBundle getBundle() {
        return INSTANCE.m_bundle;
    }
}
