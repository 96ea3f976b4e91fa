package oracle.dbtools.baas.crypto;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Converts a secret's JSON to the form kept in the project's secret store, base64 text of its
 * encryption, and back.
 */
public class BAASSecretStoreAdapter {
    private final CryptoAgent crypto;

    public BAASSecretStoreAdapter(final CryptoAgent crypto) {
        this.crypto = crypto;
    }

    /**
     * The output is base64 of the nonce, ciphertext and tag, as produced by CryptoAgent.encrypt.
     */
    public String convertToKeyStore(final byte[] json) {
        return Base64.getEncoder().encodeToString(crypto.encrypt(json));
    }

    /**
     * @param stored the stored bytes, the UTF-8 text that {@link #convertToKeyStore} returned
     * @return the secret's JSON text
     * @throws IllegalStateException when the bytes are not a secret encrypted with this key
     */
    public String convertFromKeyStore(final byte[] stored) {
        final byte[] ciphertext;
        try {
            // Whitespace around the stored text is ignored before decoding.
            ciphertext = Base64.getDecoder().decode(new String(stored, StandardCharsets.UTF_8).trim());
        } catch (final IllegalArgumentException e) {
            // Bad base64 is raised as IllegalStateException, the type decryption failures use, so
            // callers handle one type.
            throw new IllegalStateException("Invalid stored secret", e);
        }
        return new String(crypto.decrypt(ciphertext), StandardCharsets.UTF_8);
    }
}
