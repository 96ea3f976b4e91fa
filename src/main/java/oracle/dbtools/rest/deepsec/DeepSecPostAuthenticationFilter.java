/*
 * Repeats the DeepSec token checks as a servlet filter: it reads the DeepSec context from the
 * request and calls the dispatch hook's enforce, which throws on a missing runtime or end-user
 * token, so the rest of the chain runs only when the checks pass or DeepSec is off.
 */
package oracle.dbtools.rest.deepsec;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.auth.deepsec.DeepSecRequestContext;
import oracle.dbtools.http.filters.HttpFilter;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides(Filter.class)
@Priority(ring = 2, value = Integer.MIN_VALUE)
public class DeepSecPostAuthenticationFilter extends HttpFilter {
  @Override
  protected void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
    throws IOException, ServletException {
    DeepSecDispatchHook.enforce(DeepSecRequestContext.fromRequest(request));
    chain.doFilter(request, response);
  }
}
