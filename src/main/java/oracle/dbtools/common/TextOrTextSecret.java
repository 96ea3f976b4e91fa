package oracle.dbtools.common;

import oracle.dbtools.core.secrets.TextSecret;

/**
 * A configuration value: either plain text or a secret.
 */
public interface TextOrTextSecret {

    /**
     * @return true when the value is a secret, false when it is plain text
     */
    boolean isSecret();

    /**
     * @return the secret, or null when the value is plain text
     */
    TextSecret getSecret();

    /**
     * @return the text, or null when the value is a secret
     */
    String getText();
}
