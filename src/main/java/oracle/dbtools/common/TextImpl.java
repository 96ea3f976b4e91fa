/*
 * Holds a configuration value as plain text: isSecret is false, getText and toString give the
 * text, and getSecret wraps the same characters as a secret when asked. Equality and hash follow
 * the text alone, so two instances with null text are equal.
 */
package oracle.dbtools.common;

import java.util.Objects;

import oracle.dbtools.common.util.SecretsUtil;
import oracle.dbtools.core.secrets.TextSecret;

/**
 * A plain text configuration value.
 */
public final class TextImpl implements TextOrTextSecret {

    private final String text;

    public TextImpl(final String text) {
        this.text = text;
    }

    @Override
    public boolean isSecret() {
        return false;
    }

    @Override
    public TextSecret getSecret() {
        // A null text gives a null secret, not an empty one.
        return text == null ? null : SecretsUtil.toTextSecret(text.toCharArray(), true);
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public boolean equals(final Object obj) {
        return obj instanceof TextImpl && Objects.equals(text, ((TextImpl) obj).text);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(text);
    }

    @Override
    public String toString() {
        return text;
    }
}
