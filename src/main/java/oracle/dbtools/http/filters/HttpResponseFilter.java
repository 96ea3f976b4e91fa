/*
 * Registers a listener on each response that can report its state, so that headers can be
 * rewritten just before they are committed. When the listener fires, the current headers are
 * copied into EntityHeaders and handed to the subclass's onCommitHeaders. Any differences in the
 * result are then written back to the response.
 */
package oracle.dbtools.http.filters;

import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.http.entities.Entities;
import oracle.dbtools.http.entities.EntityHeader;
import oracle.dbtools.http.entities.EntityHeaders;
import oracle.dbtools.http.servlet.ServletResponseState;

/**
 * A filter that rewrites the headers of the response just before they are committed.
 */
public abstract class HttpResponseFilter extends HttpFilter {

    /**
     * @param request the request
     * @param headers the headers about to be committed
     * @return the headers to commit: the same instance when nothing changes
     */
    public abstract EntityHeaders onCommitHeaders(HttpServletRequest request, EntityHeaders headers);

    @Override
    HttpServletResponse response(final HttpServletRequest request, final HttpServletResponse response) {
        // Other responses get no listener, so onCommitHeaders is never called for them.
        if (response instanceof ServletResponseState) {
            ((ServletResponseState) response).addListener(state -> commit(request, response, state));
        }
        return response;
    }

    private void commit(final HttpServletRequest request, final HttpServletResponse response, final ServletResponseState state) {
        EntityHeaders.Builder builder = Entities.headers();
        for (String name : state.getHeaderNames()) {
            for (String value : state.getHeaders(name)) {
                builder.add(name, value);
            }
        }
        EntityHeaders headers = builder.build();
        EntityHeaders modified = onCommitHeaders(request, headers);
        // This is an identity check. A subclass that returns the same instance causes no writes,
        // while an equal copy rewrites every header.
        if (modified == headers) {
            return;
        }
        Set<String> kept = new HashSet<>();
        for (String name : modified.headerNames()) {
            kept.add(name.toLowerCase());
            boolean first = true;
            for (String value : modified.header(name).values()) {
                // The first value replaces any existing values and the rest are appended, so a
                // header with values a and b ends with exactly a and b.
                if (first) {
                    response.setHeader(name, value);
                    first = false;
                } else {
                    response.addHeader(name, value);
                }
            }
        }
        // Original headers missing from the result are set to null. Names are compared in lower
        // case, so a header returned with different letter case is not cleared.
        for (String name : headers.headerNames()) {
            if (!kept.contains(name.toLowerCase())) {
                response.setHeader(name, null);
            }
        }
    }
}
