package oracle.dbtools.websocket;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * The filter in front of the WebSocket context; it passes every request on.
 */
public class WSEntryFilter implements Filter {
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        // Request and response pass through unchanged. Init and destroy are not overridden, so the
        // interface defaults apply.
        chain.doFilter(request, response);
    }
}
