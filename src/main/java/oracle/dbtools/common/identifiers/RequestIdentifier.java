package oracle.dbtools.common.identifiers;

/**
 * Identifies one request, e.g. in logs and in error responses; its {@code toString()} is the
 * identifier's text.
 */
public interface RequestIdentifier extends CharSequence {
}
