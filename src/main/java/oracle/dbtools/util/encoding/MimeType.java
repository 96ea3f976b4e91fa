package oracle.dbtools.util.encoding;

/**
 * Where encoded text comes from, which decides how strictly it is read.
 */
public enum MimeType {
    /** Text, which may be split into lines */
    MIME_TEXT
}
