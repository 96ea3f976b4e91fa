/*
 * A redirect thrown as an exception: servicing it sets the Location header, then returns what the
 * base class's service returns. The package-private constructor lets subclasses choose another
 * status, as MovedPermanentlyException does with 301.
 */
package oracle.dbtools.http.errors;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.http.HttpHeader;

/**
 * Sends the client to another location (302 Found).
 */
public class FoundException extends ServletResponseException {
    private static final long serialVersionUID = 1L;

    private final String location;

    public FoundException(final String location) {
        this(location, null);
    }

    public FoundException(final String location, final Throwable cause) {
        this(302, location, cause);
    }

    FoundException(final int status, final String location, final Throwable cause) {
        super(status, REDIRECT, cause);
        this.location = location;
    }

    @Override
    public boolean service(final ServletRequest request, final ServletResponse response) throws ServletException, IOException {
        ((HttpServletResponse) response).setHeader(HttpHeader.LOCATION.text(), location);
        // Location is set before this call, so the header accompanies whatever the base class
        // writes.
        return super.service(request, response);
    }
}
