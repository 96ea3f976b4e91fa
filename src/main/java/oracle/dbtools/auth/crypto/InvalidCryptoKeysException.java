package oracle.dbtools.auth.crypto;

import oracle.dbtools.auth.AuthMessages;

/**
 * Thrown when a configured encryption or MAC key is not valid Base64.
 */
public class InvalidCryptoKeysException extends IllegalArgumentException {

    /**
     * Private, so instances come only from the two factories below. Each carries the localized
     * message for one property.
     */
    private InvalidCryptoKeysException(final String message) {
        super(message);
    }

    /**
     * @return the exception for an invalid {@code security.crypto.enc.password}.
     */
    public static InvalidCryptoKeysException invalidEncryptionKey() {
        return new InvalidCryptoKeysException(AuthMessages.getString(AuthMessages.INVALID_ENCRYPTION_KEY));
    }

    /**
     * @return the exception for an invalid {@code security.crypto.mac.password}.
     */
    public static InvalidCryptoKeysException invalidMacKey() {
        return new InvalidCryptoKeysException(AuthMessages.getString(AuthMessages.INVALID_MAC_KEY));
    }

    private static final long serialVersionUID = 1L;
}
