package oracle.dbtools.http.forwarding;

import jakarta.inject.Inject;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import oracle.dbtools.common.headers.InternalHeaders;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.HttpMethod;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.filters.HttpFilter;
import oracle.dbtools.http.filters.StreamingFiltersOrder;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.http.servlet.HttpServletRequestBuilder;
import oracle.dbtools.http.servlet.ServletResponseListener;
import oracle.dbtools.http.servlet.ServletResponseState;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Captures the forward for an internal resource (if defined in the response)
 * within a request by changing the response into a GET
 * request and then doing a chain.doFilter.
 * <p>
 * Request is set to status from the initial status set on the response before.
 * If the response is already committed the forward cannot be done, so an
 * exception is thrown instead.
 * </p>
 * <p>
 * Forwarding has the effect of creating an internal request i.e., the request
 * lifecycle is not re-initialized, rather the *chain* of request filtering is
 * re-run.
 * </p>
 */
@Priority(ring = 3, value = StreamingFiltersOrder.ERROR_HANDLING)
@Provides(Filter.class)
public class ForwardingFilter extends HttpFilter {
	public static final String INTERNAL_FORWARD_REQUEST_ATTRIBUTE = ForwardingFilter.class.getName() + ".internalForwardRequest";

	private final Log log;
	private final HttpRequests requests;
	private final ForwardedRequestsProvider forwards;

	@Inject
	ForwardingFilter(Log log, HttpRequests requests, ForwardedRequestsProvider forwards) {
		this.log = log;
		this.requests = requests;
		this.forwards = forwards;
	}
	
	@Override
	protected void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
		// The forward header is only examined after the chain has run, since a handler sets it
		// while processing the request.
		chain.doFilter(request, response);
		if (response instanceof ServletResponseState) {
			ServletResponseState responseState = (ServletResponseState) response;
			String forwarded = InternalHeaders.FORWARD.get(response);
			if (forwarded != null) {
				// have forward - either need to send and error or new resource request/response
				if (response.isCommitted()) {
					log.severe("Attempt to forward to: " + forwarded + " failed because the servlet response was already committed");
					// fail the request with an internal server error
					throw new InternalServerException();
				}
				int status = responseState.getStatus();
				UriRequest uri = UriRequest.uriRequest(request);
				String absUri = uri.resolveLocation(forwarded);
				// Forward targets outside the context path are refused so a handler cannot reach
				// resources of another application.
				forwards.checkLocation(request, absUri);
				String relativePath = URIs.relativeTo(uri.getContextPathURI().toASCIIString(), absUri);
				// The forward becomes a GET and drops conditional headers from the original
				// request.
				HttpServletRequest getRequest = requests.modify(request).method(HttpMethod.GET.method()).path("/" + relativePath)
						.addAttribute(INTERNAL_FORWARD_REQUEST_ATTRIBUTE, Boolean.TRUE)
						.removeHeaders(HttpHeader.IF_MATCH.text(), HttpHeader.IF_NONE_MATCH.text()).build();
				
				String ifMatchValue = getRequest.getHeader(HttpHeader.IF_MATCH.text());
				String ifNoneMatchValue = getRequest.getHeader(HttpHeader.IF_NONE_MATCH.text());
				// A "*" value needs no rewriting; any other value is replaced with "*" so entity
				// tag checks always pass on the internal forward.
				boolean hasIfMatch = ifMatchValue != null && !"*".equals(ifMatchValue);
				boolean hasIfNoneMatch = ifNoneMatchValue != null && !"*".equals(ifNoneMatchValue);
				
				if (hasIfMatch || hasIfNoneMatch) {
					// internal forward: bypass etag checks
					HttpServletRequestBuilder requestBuilder = requests.modify(getRequest);
					if (hasIfMatch) {
						requestBuilder.addHeader(HttpHeader.IF_MATCH.text(), "*");
					}
					if (hasIfNoneMatch) {
						requestBuilder.addHeader(HttpHeader.IF_NONE_MATCH.text(), "*");
					}
					getRequest = requestBuilder.build();
				}
				final HttpServletRequest forwardedRequest = getRequest;
				// read before the reset, which clears the headers
				String existingLocation = responseState.getHeader(HttpHeader.LOCATION.text());
				// starts a new response 
				response.reset();
				// point an existing location, or the location of a created resource, at the forward target
				// A Location is kept only if one was set or the status was 201 Created, and then
				// points at the forward target.
				if (existingLocation != null || 201 == status) {
					response.setHeader(HttpHeader.LOCATION.text(), absUri);
				}
				response.setHeader(HttpHeader.CONTENT_LOCATION.text(), absUri);
				response.setStatus(status);
				// the kept status marks the response as forwarded, for ForwardingFailedFilter
				InternalHeaders.STATUS_CODE.set(response, Integer.toString(status));
				// Location, Content-Location and the internal status header are frozen so the
				// forwarded handler cannot overwrite them.
				ForwardedResponse forwardedResponse = new ForwardedResponse(response, HttpHeader.LOCATION, HttpHeader.CONTENT_LOCATION, InternalHeaders.STATUS_CODE);
				chain.doFilter(forwardedRequest, forwardedResponse);
			}
		}
		else {
			log.fine("Could not introspect ressponse for forwarding state, response type; " + response.getClass().getName());
		}
	}
	
	
	/**
	 * Response for a forwarded request: the given headers and the status stay fixed, errors and redirects are ignored.
	 */
	private static class ForwardedResponse extends HttpServletResponseWrapper implements ServletResponseState {
		private final static DateFormat RFC_822_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US); 
		private final Set<String> immutableHeaders;
		private ServletResponseState state;
		
		ForwardedResponse(HttpServletResponse target, CharSequence...immutableHeaders) {
			super(target);
			if (target instanceof ServletResponseState) {
				this.state = (ServletResponseState) target;
				this.immutableHeaders = new TreeSet<>();
				for (CharSequence header : immutableHeaders) {
					this.immutableHeaders.add(header.toString().toLowerCase());
				}
			}
			else {
				// The wrapped response must expose its state, since listeners and body checks are
				// delegated to it.
				throw new IllegalArgumentException();
			}
		}
		
		public void addDateHeader(String name, long date) {
			addHeader(name, fromDate(date));
		}

		@Override
		public void addHeader(String name, String value) {
			if (!ignored(name)) {
				super.addHeader(name, value);
			}
		}

		public void addIntHeader(String name, int value) {
			addHeader(name, PrimitiveTypes.string(value));
		}

		@Override
		public ServletResponseState addListener(ServletResponseListener listener) {
			return state.addListener(listener);
		}

		@Override
		public boolean requiresResponseBody() {
			return state.requiresResponseBody();
		}

		/**
		 * Errors, redirects and status changes from the forwarded handler are dropped so the
		 * original status holds.
		 */
		public void sendError(int sc) throws IOException {}
		public void sendError(int sc, String msg) throws IOException {}

		public void sendRedirect(String location) throws IOException {}

		public void setDateHeader(String name, long date) {
			setHeader(name, fromDate(date));
		}

		@Override
		public void setHeader(String name, String value) {
			if (!ignored(name)) {
				super.setHeader(name, value);
			}
		}

		public void setIntHeader(String name, int value) {
			setHeader(name, PrimitiveTypes.string(value));
		}

		public void setStatus(int sc) {}
		public void setStatus(int sc, String sm) {}

		@Override
		public String toString() {
			return getResponse().toString();
		}

		private String fromDate(long date) {
			// SimpleDateFormat is not thread safe and the instance is shared between requests
			synchronized (RFC_822_FORMAT) {
				return RFC_822_FORMAT.format(new Date(date));
			}
		}

		private boolean ignored(String name) {
			// Header names are compared lowercased because HTTP header names are case-insensitive.
			return immutableHeaders.contains(name.toLowerCase());
		}
	}
}
