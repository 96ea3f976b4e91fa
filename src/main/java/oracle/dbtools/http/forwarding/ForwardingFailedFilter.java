/*
 * Guards the filters after it against runtime failures during an internal forward.
 * ForwardingFilter marks a forwarded response by setting Content-Location and the internal
 * status-code header. If a RuntimeException escapes the chain while both are present, this filter
 * logs it, drops the Content-Location and writes a 404 problem+json body with a Warning header
 * built from a localized title. A RuntimeException without both headers, and any IOException or
 * ServletException, passes through unchanged.
 */
package oracle.dbtools.http.forwarding;

import jakarta.inject.Inject;

import java.io.IOException;
import java.time.Clock;
import java.util.Locale;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.headers.InternalHeaders;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.HttpMessages;
import oracle.dbtools.http.filters.HttpFilter;
import oracle.dbtools.http.filters.StreamingFiltersOrder;
import oracle.dbtools.http.servlet.NormalizedServletResponse;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Catches any part of the filter pipeline throwing a runtime exception while the content-location header is set, 
 * meaning an internal forward was attempted.<br>
 * If the exception is caught we consider the forward as failed and return an warning with not found problem+json response to the client. 
 * Else we let the Exception continue to propagate, which is relevant especially for all exceptions implementing {@link oracle.dbtools.common.errors.ServiceUnavailableTrait}.
 * Also note that a forward does not initiate a new request; see {@link ForwardingFilter}
 */
@Priority(ring = 0, value = StreamingFiltersOrder.FORWARDING_FAILED)
@Provides(Filter.class)
public class ForwardingFailedFilter extends HttpFilter {
	/**
	 * Supplies the Date header value that the Warning header then repeats.
	 */
	private final Clock clock;
	private final JSONStreams json;
    private final Log log;
	
	/**
	 * The warn-code placed first in the Warning header value.
	 */
	private static final int WARNING_CODE = 299;
	
	@Inject
	ForwardingFailedFilter(Clock clock, JSONStreams json, Log log) {
		this.clock = clock;
		this.json = json;
        this.log = log;
	}

	@Override
	protected void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
		try {
			chain.doFilter(request, response);
		} catch (RuntimeException e) {
			// Without both markers the failure did not happen during a forward, so it is rethrown
			// for the outer error handling.
			if (!forwardingFailed(response)) {
				throw e;
			}
            // Logged before the headers are altered, so contentLocation and originalStatus show
            // the forward that failed; the stack trace is logged only at FINE.
            log.warning("Internal response forwarding failed; method=" + request.getMethod() + ", requestURI=" + request.getRequestURI() + ", contentLocation=" + response.getHeader(HttpHeader.CONTENT_LOCATION.toString()) + ", originalStatus=" + response.getHeader(InternalHeaders.STATUS_CODE.toString()));
            if (log.isLoggable(Log.FINE)) {
                log.fine(e);
            }
            // NormalizedServletResponse can remove a header; the plain servlet API cannot, so the
            // other branch sets Content-Location to an empty value instead.
            if (response instanceof NormalizedServletResponse) {
                NormalizedServletResponse normalizedResponse = (NormalizedServletResponse) response;
                normalizedResponse.removeHeader(HttpHeader.CONTENT_LOCATION.toString());
                handleForwardingNotFoundResource(request, normalizedResponse);
            }
            else {
                response.setHeader(HttpHeader.CONTENT_LOCATION.toString(), "");
                handleForwardingNotFoundResource(request, response);
            }
		}
	}

	/**
	 * For title T the result is 299 - "T" "D", where D is read back from the Date header set just
	 * before, so the two values match.
	 */
	private String buildWarningHeader(String title, HttpServletResponse response) {
		response.setDateHeader(HttpHeader.DATE.toString(), clock.instant().toEpochMilli());
		
		StringBuilder warningMessage = new StringBuilder();
		warningMessage.append(WARNING_CODE);
		warningMessage.append(" - ");
		warningMessage.append("\"");
		warningMessage.append(title.toString());
		warningMessage.append("\" ");
		warningMessage.append("\"");
		warningMessage.append(response.getHeader(HttpHeader.DATE.toString()));
		warningMessage.append("\"");
		return warningMessage.toString();
	}
	
	private boolean forwardingFailed(HttpServletResponse response) {
		// Both headers are required, matching the pair ForwardingFilter sets just before it reruns
		// the chain.
		return response.containsHeader(HttpHeader.CONTENT_LOCATION.toString()) && response.containsHeader(InternalHeaders.STATUS_CODE.toString());
	}
	
	private void handleForwardingNotFoundResource(HttpServletRequest request, HttpServletResponse response) throws IOException {
		TranslatableMessage title =  new TranslatableMessage(HttpMessages.class, "FORWARD_ERROR_TITLE", "");
		TranslatableMessage detail =  new TranslatableMessage(HttpMessages.class, "FORWARD_ERROR_DESCRIPTION", "");
		final Locale requestLocale = request.getLocale();
		
		// Status and content type are set before getWriter is called, since the body is written
		// after them.
		response.setStatus(HttpServletResponse.SC_NOT_FOUND);
		response.setContentType(ContentTypes.PROBLEM_JSON.toString());
		// The Warning header uses the title's default toString while the JSON body uses the
		// request locale.
		response.setHeader(HttpHeader.WARNING.toString(), buildWarningHeader(title.toString(), response));

		// The JSON writer is flushed and then closed when the block ends.
		try (JSONWriter jsonWriter = json.jsonWriter(response.getWriter())) {
			jsonWriter.startObject();
			jsonWriter.property("title", title.toString(requestLocale));
			jsonWriter.property("detail", detail.toString(requestLocale));
			jsonWriter.endObject();
			jsonWriter.flush();
		}
	}
}
