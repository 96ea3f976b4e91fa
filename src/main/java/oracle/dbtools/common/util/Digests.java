package oracle.dbtools.common.util;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Message digests.
 */
public final class Digests {

    private Digests() {
    }

    /**
     * @param text a text
     * @return the SHA-256 digest of the text's UTF-8 bytes
     * @throws IOException if the digest algorithm is not available
     */
    public static byte[] digest(final String text) throws IOException {
        try {
            // A new MessageDigest is made for each call, because instances hold state. SHA-256 is
            // required on every Java platform.
            return MessageDigest.getInstance("SHA-256").digest(Text.getBytes(text));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
