package oracle.dbtools.util.encoding;

/**
 * The kinds of text encoding of bytes.
 */
public enum EncodingType {
    /** Base64 (RFC 4648) */
    ENCODING_BASE64
}
