/*
 * Wraps a TextSecret as the secret form of TextOrTextSecret: it reports itself as secret, gives
 * the secret but no plain text, and masks itself when printed.
 */
package oracle.dbtools.common;

import java.util.Objects;

import oracle.dbtools.core.secrets.TextSecret;

/**
 * A secret configuration value.
 */
public final class SecretImpl implements TextOrTextSecret {

    private final TextSecret secret;

    public SecretImpl(final TextSecret secret) {
        this.secret = secret;
    }

    @Override
    public boolean isSecret() {
        return true;
    }

    @Override
    public TextSecret getSecret() {
        return secret;
    }

    @Override
    public String getText() {
        // Null text goes with isSecret() being true; callers read the value through getSecret
        // instead.
        return null;
    }

    @Override
    public boolean equals(final Object obj) {
        // Equality and hashing use only the wrapped secret, so two wrappers of equal secrets are
        // equal and hash alike.
        return obj instanceof SecretImpl && Objects.equals(secret, ((SecretImpl) obj).secret);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(secret);
    }

    @Override
    public String toString() {
        // A fixed mask, so printing or concatenating this value never shows the secret.
        return "********";
    }
}
