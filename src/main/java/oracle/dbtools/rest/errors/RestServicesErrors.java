package oracle.dbtools.rest.errors;

/**
 * Names the resource bundle of the product errors of the REST services runtime
 * ({@code oracle/dbtools/rest/errors/RestServicesErrors.properties}), read through
 * {@link oracle.dbtools.common.errors.ProductErrorMessages#from(Class, int)}.
 */
public final class RestServicesErrors {
    /**
     * The constructor is private so the class is never instantiated; it exists only to name its
     * bundle.
     */
    private RestServicesErrors() {
    }
}
