package oracle.dbtools.http.errors;

/**
 * A precondition of the request, such as If-Match, does not hold (412).
 */
public class PreConditionFailedException extends ServletResponseException {
    private static final long serialVersionUID = 1L;

    public PreConditionFailedException() {
        super(412, USER_ERROR);
    }
}
