/*
 * Strips unwanted cookies from each request before later filters and servlets see it. doFilter
 * wraps the request in FilteredCookies only when there is something to remove. The wrapper filters
 * both getCookies and the Cookie header views through the shared removed test, which reads the two
 * sets built once at construction.
 */
package oracle.dbtools.http.cookies;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.filters.HttpFilter;
import oracle.dbtools.http.filters.StreamingFiltersOrder;
import oracle.dbtools.http.settings.HttpSettings;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Removes cookies from the requests the server handles, before anything reads them: those named in
 * {@code http.cookie.filter}, and those whose value is in {@code http.cookie.filter.byValue} (both
 * comma separated lists). They are gone from the request's cookies and from its Cookie header.
 */
@Provides(Filter.class)
@Priority(ring = 0, value = StreamingFiltersOrder.HOST_HEADER - 2)
public class HttpCookieHeaders extends HttpFilter {
    /**
     * A cookie is dropped when its name is in names or its value is in values; both checks are
     * exact and case-sensitive.
     */
    private final Set<String> names;
    private final Set<String> values;

    /**
     * Either setting may be absent; list turns null into an empty set, so neither field is ever
     * null.
     */
    @Inject
    HttpCookieHeaders(@Optional @Named(HttpSettings.COOKIE_NAME_FILTER_LIST) final String names,
            @Optional @Named(HttpSettings.COOKIE_VALUE_FILTER_LIST) final String values) {
        this.names = list(names);
        this.values = list(values);
    }

    @Override
    protected void doFilter(final HttpServletRequest request, final HttpServletResponse response, final FilterChain chain)
            throws IOException, ServletException {
        // With both lists empty, or no Cookie header to filter, the request goes on unwrapped and
        // the wrapper's per-call parsing is skipped.
        if ((names.isEmpty() && values.isEmpty()) || request.getHeader(HttpHeader.COOKIE.text()) == null) {
            chain.doFilter(request, response);
        } else {
            chain.doFilter(new FilteredCookies(request), response);
        }
    }

    /**
     * Matching uses exact String equality, so an entry of SID does not remove a cookie named sid.
     */
    private boolean removed(final String name, final String value) {
        return names.contains(name) || values.contains(value);
    }

    /**
     * Splits on commas, trims each entry and skips blank ones, and the set collapses duplicates;
     * "a, ,b,a" gives [a, b].
     */
    private static Set<String> list(final String text) {
        final Set<String> entries = new LinkedHashSet<>();
        if (text != null) {
            for (final String entry : text.split(",")) {
                if (!entry.isBlank()) {
                    entries.add(entry.trim());
                }
            }
        }
        return entries;
    }

    /**
     * The request without the removed cookies
     */
    private final class FilteredCookies extends HttpServletRequestWrapper {
        FilteredCookies(final HttpServletRequest request) {
            super(request);
        }

        @Override
        public Cookie[] getCookies() {
            final Cookie[] cookies = super.getCookies();
            if (cookies == null) {
                return null;
            }
            final List<Cookie> kept = new ArrayList<>();
            for (final Cookie cookie : cookies) {
                if (!removed(cookie.getName(), cookie.getValue())) {
                    kept.add(cookie);
                }
            }
            // Returns null rather than an empty array when every cookie is removed, matching what
            // the container gives for a request with no cookies.
            return kept.isEmpty() ? null : kept.toArray(new Cookie[0]);
        }

        @Override
        public String getHeader(final String name) {
            // Reads through getHeaders, so this single-value view is filtered too and yields the
            // first Cookie header that still holds a cookie.
            final Enumeration<String> headers = getHeaders(name);
            return headers.hasMoreElements() ? headers.nextElement() : null;
        }

        @Override
        public Enumeration<String> getHeaders(final String name) {
            if (!HttpHeader.COOKIE.text().equalsIgnoreCase(name)) {
                return super.getHeaders(name);
            }
            final List<String> headers = new ArrayList<>();
            for (final Enumeration<String> all = super.getHeaders(name); all.hasMoreElements();) {
                final List<String> kept = new ArrayList<>();
                // Each header is split on semicolons. A pair without '=' is kept, and a header
                // left with no pairs is dropped. With names {sid}, "a=1; sid=x; b" becomes "a=1;
                // b".
                for (final String pair : all.nextElement().split(";")) {
                    final int equals = pair.indexOf('=');
                    final String cookie = pair.trim();
                    if (!cookie.isEmpty() && (equals < 0
                            || !removed(pair.substring(0, equals).trim(), pair.substring(equals + 1).trim()))) {
                        kept.add(cookie);
                    }
                }
                if (!kept.isEmpty()) {
                    headers.add(String.join("; ", kept));
                }
            }
            return Collections.enumeration(headers);
        }

        @Override
        public Enumeration<String> getHeaderNames() {
            // Cookie is removed from the names only when no Cookie header keeps any pair, so the
            // names agree with getHeader.
            final List<String> headerNames = Collections.list(super.getHeaderNames());
            if (getHeader(HttpHeader.COOKIE.text()) == null) {
                headerNames.removeIf(HttpHeader.COOKIE.text()::equalsIgnoreCase);
            }
            return Collections.enumeration(headerNames);
        }
    }
}
