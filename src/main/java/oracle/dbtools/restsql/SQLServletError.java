package oracle.dbtools.restsql;

import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * The faults of a request to the REST enabled SQL service that make it a bad request; each names
 * its message in {@link SQLMessages}.
 */
public enum SQLServletError {
    REQUEST_BODY_MISSING,
    ERROR_READING_REQUEST_BODY,
    CONTENT_TYPE_MISSING,
    SQL_SCRIPT_STARTS_WITH_JSON;

    /**
     * @return the message that tells of the fault
     */
    public Translatable message() {
        // The message key is the constant's name, so renaming a constant needs the same key
        // renamed in the bundle.
        return SQLMessages.from(name());
    }
}
