/*
 * Requests carrying an _apex_session parameter are replaced by a rebuilt copy before the chain
 * continues. All other requests pass through untouched. The header check and the parameter removal
 * both run against the original request. Only the built immutable copy travels onward.
 */
package oracle.dbtools.apex.support.auth;

import jakarta.inject.Inject;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.http.CustomHttpHeader;
import oracle.dbtools.http.filters.HttpFilter;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.http.servlet.HttpServletRequestBuilder;
import oracle.dbtools.http.servlet.ImmutableHttpServletRequest;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * This filter will move an _apex_session query parameter to the Apex-Session header and remove it from the query
 * parameters. If the request already has an Apex-Session header, the query parameter is discarded.
 */
@Provides
@Priority(ring = 0, value = Integer.MAX_VALUE - 7)
public class ApexSessionQueryRewriteFilter extends HttpFilter {

	private final Log log;
	private final HttpRequests requests;
	static final String APEX_SESSION_QUERY_PARAM = "_apex_session";

	@Inject
	ApexSessionQueryRewriteFilter(Log log, HttpRequests requests) {
		this.log = log;
		this.requests = requests;
	}

	@Override
	protected void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		// A null result means the parameter is absent, so no copy is built and the original
		// request goes on as is.
		final String apexSessionQueryParam = request.getParameter(APEX_SESSION_QUERY_PARAM);
		if (apexSessionQueryParam == null) {
			chain.doFilter(request, response);
			return;
		}
		// The header is checked on the original request before modification, because it decides
		// whether the parameter value is used at all.
		boolean hasExistingApexSessionHeader = (request.getHeader(CustomHttpHeader.APEX_SESSION.text()) != null);
		// The parameter is removed in both branches, so downstream code never sees it, even when
		// its value is discarded.
		HttpServletRequestBuilder modified = requests.modify(request).removeParameter(APEX_SESSION_QUERY_PARAM);
		if (hasExistingApexSessionHeader) {
			log.fine("Request contains both " + APEX_SESSION_QUERY_PARAM + " query parameter and Apex-Session header, " +
					"discarding " + APEX_SESSION_QUERY_PARAM + " parameter, using existing Apex-Session header");
		} else {
			log.finest("Stripping " + APEX_SESSION_QUERY_PARAM
					+ " header and replacing with Apex-Session header");
			// The raw parameter value becomes the header value unchanged.
			modified.addHeaders(CustomHttpHeader.APEX_SESSION.text(), apexSessionQueryParam);
		}
		// Both branches reach this point, so the chain always receives the modified copy rather
		// than the original request.
		ImmutableHttpServletRequest req = modified.build();
		chain.doFilter(req, response);
	}
}
