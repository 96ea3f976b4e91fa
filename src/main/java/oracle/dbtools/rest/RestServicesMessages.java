package oracle.dbtools.rest;

/**
 * Names the resource bundle of the messages of the REST services runtime
 * ({@code oracle/dbtools/rest/RestServicesMessages.properties}); messages are built with
 * {@link oracle.dbtools.common.TranslatableMessage} and this class.
 */
public final class RestServicesMessages {
    /**
     * The constructor is private so the class is never instantiated; it exists only to name its
     * bundle.
     */
    private RestServicesMessages() {
    }
}
