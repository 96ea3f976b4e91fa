package oracle.dbtools.common.secrets;

import java.util.Arrays;

import oracle.dbtools.common.util.SecretsUtil;
import oracle.dbtools.core.secrets.TextSecret;

/**
 * A credential kept masked in memory, revealed only briefly into a character array that the
 * caller erases after use.
 */
public final class SecureCredential {

    private final TextSecret secret;

    /**
     * @param credential the credential; it is overwritten with zeros once copied
     */
    public SecureCredential(final char[] credential) {
        this.secret = SecretsUtil.toTextSecret(credential, true);
    }

    /**
     * @return a new copy of the credential; pass it to {@link #erase(char[])} after use
     */
    public char[] toCharArray() {
        // Each call gives a fresh copy, and the held secret is left as it was.
        return SecretsUtil.toChar(secret);
    }

    /**
     * @param copy a copy given by {@link #toCharArray()}, overwritten with zeros
     */
    public void erase(final char[] copy) {
        if (copy != null) {
            // Null is accepted so that erase can sit in a finally block even when toCharArray was
            // never reached.
            Arrays.fill(copy, '\0');
        }
    }
}
