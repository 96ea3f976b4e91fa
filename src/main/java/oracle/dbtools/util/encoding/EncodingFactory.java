package oracle.dbtools.util.encoding;

/**
 * Makes decoders of encoded text.
 */
public final class EncodingFactory {

    private EncodingFactory() {
    }

    /**
     * @param type     the encoding
     * @param mimeType where the text comes from
     * @return the decoder: a {@link BASE64Encoding} for {@link EncodingType#ENCODING_BASE64}
     */
    public static Object getDecoder(final EncodingType type, final MimeType mimeType) {
        // Returns Object, so callers cast to the decoder class. A null type throws
        // NullPointerException from the switch.
        switch (type) {
        case ENCODING_BASE64:
            return new BASE64Encoding(mimeType);
        default:
            throw new IllegalArgumentException("Unknown encoding: " + type);
        }
    }
}
