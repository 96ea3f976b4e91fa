package oracle.dbtools.common;

import java.util.Map;

import oracle.dbtools.core.secrets.TextSecret;

/**
 * A set of named configuration values, some of them secret. Implementations compare by value, so
 * that two configurations holding the same values are equal.
 */
public interface SecureConfiguration {

    /**
     * @param name the setting name
     * @return the text value of the setting, or null when it is absent or secret
     */
    String get(String name);

    /**
     * @param name         the setting name
     * @param defaultValue the value when the setting is absent
     * @return the text value of the setting, or {@code defaultValue}
     */
    String get(String name, String defaultValue);

    /**
     * @param name the setting name
     * @return the revealed text of a secret setting, or its text when it is not secret
     * @deprecated use {@link #getSecret(String)}, which keeps the value secret
     */
    @Deprecated
    String getPassword(String name);

    /**
     * @param name the setting name
     * @return the secret value of the setting, or null when it is absent
     */
    TextSecret getSecret(String name);

    /**
     * @param name the setting name
     * @return the value of the setting, or null when it is absent
     */
    TextOrTextSecret getTextOrTextSecret(String name);

    /**
     * @return the names of the settings held
     */
    Iterable<String> propertyNames();

    /**
     * @return the settings held, by name
     */
    Map<String, TextOrTextSecret> toMap();

    /**
     * @return true when no setting is held
     */
    default boolean isEmpty() {
        // True when propertyNames yields nothing; no map is built.
        return !propertyNames().iterator().hasNext();
    }

    /**
     * @param name the setting name
     * @return true when the setting is held
     */
    default boolean containsKey(final String name) {
        // True for secret settings too, unlike get, which returns null for them.
        return getTextOrTextSecret(name) != null;
    }
}
