/*
 * A 405 error that keeps the methods the resource does allow and writes them into the Allow header
 * when serviced, before deferring to the base class. Dispatcher throws it when a route matched but
 * not for the request's method, unless the method is OPTIONS.
 */
package oracle.dbtools.http.errors;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.http.HttpHeader;

/**
 * The resource exists but does not support the request's method (405); the response lists the
 * methods it does support in the {@code Allow} header.
 */
public class MethodNotAllowedException extends ServletResponseException {
    private static final long serialVersionUID = 1L;

    private final Set<String> allowedMethods;

    public MethodNotAllowedException(final String[] allowedMethods) {
        // A LinkedHashSet drops duplicates but keeps the array's order, so {"GET","POST","GET"}
        // gives the header "GET, POST".
        this(new LinkedHashSet<>(Arrays.asList(allowedMethods)));
    }

    public MethodNotAllowedException(final Set<String> allowedMethods) {
        super(405, USER_ERROR);
        this.allowedMethods = allowedMethods;
    }

    @Override
    public boolean service(final ServletRequest request, final ServletResponse response) throws ServletException, IOException {
        ((HttpServletResponse) response).setHeader(HttpHeader.ALLOW.text(), String.join(", ", allowedMethods));
        return super.service(request, response);
    }
}
