package oracle.dbtools.http.errors;

import oracle.dbtools.common.errors.Problem;
import oracle.dbtools.common.http.HttpErrorCodes;

/**
 * The request is malformed (400).
 */
public class BadRequestException extends ServletResponseException {
    private static final long serialVersionUID = 1L;

    /** The problem of a bad request, for subclasses that describe theirs with a product error message */
    protected static final Problem PROBLEM = Problem.builder(HttpErrorCodes.of(400)).build();

    /**
     * All constructors but the last use 400 with USER_ERROR.
     */
    public BadRequestException() {
        super(400, USER_ERROR);
    }

    public BadRequestException(final Reason... reasons) {
        super(400, USER_ERROR, reasons);
    }

    public BadRequestException(final Throwable cause, final Reason... reasons) {
        super(400, USER_ERROR, cause, reasons);
    }

    public BadRequestException(final Throwable cause, final Iterable<Reason> reasons) {
        super(400, USER_ERROR, cause, reasons);
    }

    /**
     * Status and details come from the problem instance, not from the fixed 400.
     */
    public BadRequestException(final Problem.Instance problem) {
        super(problem);
    }
}
