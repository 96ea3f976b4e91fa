package oracle.dbtools.util.encoding;

import java.io.IOException;
import java.util.Base64;

/**
 * Decodes base64 text.
 */
public final class BASE64Encoding {

    private final MimeType mimeType;

    BASE64Encoding(final MimeType mimeType) {
        this.mimeType = mimeType;
    }

    /**
     * @param text base64 text; for {@link MimeType#MIME_TEXT} line breaks are ignored
     * @return the decoded bytes
     * @throws EncodingException when the text is not valid base64
     * @throws IOException       when the text cannot be read
     */
    public byte[] decodeToByteArray(final String text) throws EncodingException, IOException {
        try {
            // The MIME decoder skips line separators and other characters outside the base64
            // alphabet. The basic decoder rejects them, line breaks included.
            return (mimeType == MimeType.MIME_TEXT ? Base64.getMimeDecoder() : Base64.getDecoder()).decode(text);
        } catch (IllegalArgumentException e) {
            // Bad input surfaces as the checked EncodingException, with the decoder's exception
            // kept as the cause.
            throw new EncodingException(e.getMessage(), e);
        }
    }
}
