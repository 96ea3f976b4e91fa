package oracle.dbtools.common.secrets;

import oracle.dbtools.common.util.SecretsUtil;
import oracle.dbtools.core.secrets.TextSecret;

/**
 * Makes {@link TextSecret}s.
 */
public final class Secrets {

    private static final Secrets INSTANCE = new Secrets();

    private Secrets() {
    }

    /**
     * @return the shared instance
     */
    public static Secrets getInstance() {
        return INSTANCE;
    }

    /**
     * @param text the text of the secret; it is overwritten with zeros once copied
     * @return a secret holding the text
     */
    public TextSecret textSecret(final char[] text) {
        // The caller's array is zeroed, so a caller that still needs the text must pass a copy.
        return SecretsUtil.toTextSecret(text, true);
    }
}
