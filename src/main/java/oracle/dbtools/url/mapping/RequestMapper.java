package oracle.dbtools.url.mapping;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.http.plsql.PLSQLRequests;
import oracle.dbtools.http.servlet.UriRequest;

/**
 * Which requests a mapping serves, and how their URIs are read once mapped. A mapper names a base
 * path below the application's context path, e.g. {@code /hr/scott} below {@code /ords}, and
 * optionally the hosts it serves. A mapped request keeps its URI but its context path takes in the
 * base path ({@code /ords/hr/scott}), so what follows is the path within the mapping. Segments are
 * matched without regard to case.
 */
public final class RequestMapper implements Comparable<RequestMapper> {
    /**
     * Compared exactly, with case, unlike the base path segments.
     */
    private final String contextPath;
    /**
     * Segments hold no slashes and keep the case they were given; matching ignores case.
     */
    private final List<String> basePath;
    /**
     * The Builder stores hosts in lower case. The sorted copy makes key() and toString()
     * independent of the order in which hosts were added.
     */
    private final Set<String> hosts;
    private final boolean pdb;
    private final boolean plsql;

    RequestMapper(final String contextPath, final List<String> basePath, final Set<String> hosts, final boolean pdb,
            final boolean plsql) {
        this.contextPath = contextPath;
        // Copied, so later changes to a builder's lists do not reach this mapper.
        this.basePath = List.copyOf(basePath);
        this.hosts = Collections.unmodifiableSet(new TreeSet<>(hosts));
        this.pdb = pdb;
        this.plsql = plsql;
    }

    /**
     * Start a modified copy of this mapper
     * @return the builder
     */
    public Builder modify() {
        return new Builder(this);
    }

    /**
     * The request as this mapping sees it: its context path takes in the base path. A request
     * outside the base path is returned as it is.
     * @param request the request
     * @return the mapped request
     */
    public HttpServletRequest modified(final ServletRequest request) {
        final HttpServletRequest req = (HttpServletRequest) request;
        final String mapped = mappedContextPath(req);
        // A request whose context path already is the mapped one is returned as it is, not wrapped
        // again.
        if (mapped == null || mapped.equals(UriRequest.uriRequest(req).getContextPath())) {
            return req;
        }
        return HttpServletRequestWithWrappedContextPath.wrap(req).contextPath(mapped).build();
    }

    /**
     * Whether this mapper serves a request: its host is one of the hosts (if any are named), its
     * path lies below the base path, and for a PL/SQL gateway mapper the mapped path calls a
     * procedure
     * @param request the request
     * @return true when it serves the request
     */
    public boolean matches(final ServletRequest request) {
        if (!(request instanceof HttpServletRequest)) {
            return false;
        }
        final HttpServletRequest req = (HttpServletRequest) request;
        // The server name is lowercased to compare with the hosts, which the Builder stores
        // lowercased.
        if (isHostMapping() && !hosts.contains(UriRequest.uriRequest(req).getServerName().toLowerCase(Locale.ROOT))) {
            return false;
        }
        if (mappedContextPath(req) == null) {
            return false;
        }
        // The PL/SQL test sees the mapped request, so it judges only the path past the base path.
        return !plsql || PLSQLRequests.matches(modified(req));
    }

    /**
     * @return true when the mapper names a base path
     */
    public boolean isBasePathMapping() {
        return !basePath.isEmpty();
    }

    /**
     * @return true when the mapper serves only some hosts
     */
    public boolean isHostMapping() {
        return !hosts.isEmpty();
    }

    /**
     * @return the hosts served, in lower case; empty when any host is served
     */
    public Set<String> hosts() {
        return hosts;
    }

    /**
     * The base path below the context path, e.g. {@code /hr}; empty for a mapper of any path
     * @return the pattern
     */
    public String getPattern() {
        return basePath.isEmpty() ? "" : "/" + String.join("/", basePath);
    }

    boolean isPDBMapping() {
        return pdb;
    }

    boolean isPLSQLMapping() {
        return plsql;
    }

    /**
     * The context path of a mapped request, the prefix of its URI up to the end of the base path
     * as the request spells it; null when the URI lies outside the base path.
     */
    private String mappedContextPath(final HttpServletRequest request) {
        final String uri = UriRequest.uriRequest(request).getRequestURI();
        int end = contextPath.length();
        // The context path counts only at a segment boundary: /ords matches /ords and /ords/x but
        // not /ordsx.
        if (!uri.startsWith(contextPath) || end < uri.length() && uri.charAt(end) != '/') {
            return null;
        }
        for (final String segment : basePath) {
            // Each segment must follow a slash and match whole. For example, base [hr, scott] on
            // /ords/HR/scott/emp gives /ords/HR/scott, keeping the request's spelling, while
            // /ords/hrx does not match hr.
            if (end >= uri.length() || uri.charAt(end) != '/') {
                return null;
            }
            int next = uri.indexOf('/', end + 1);
            if (next < 0) {
                next = uri.length();
            }
            if (!uri.substring(end + 1, next).equalsIgnoreCase(segment)) {
                return null;
            }
            end = next;
        }
        // With no base path this is the context path itself.
        return uri.substring(0, end);
    }

    /**
     * Identity apart from the context path. The pattern is lowercased, so base paths that differ
     * only in case make equal mappers, in line with case-insensitive matching.
     */
    private String key() {
        return (getPattern().toLowerCase(Locale.ROOT) + "|" + String.join(",", hosts) + "|" + pdb + "|" + plsql);
    }

    @Override
    public int compareTo(final RequestMapper other) {
        final int byContext = contextPath.compareTo(other.contextPath);
        // equals and hashCode use the same context path and key, keeping them consistent with this
        // ordering.
        return byContext != 0 ? byContext : key().compareTo(other.key());
    }

    @Override
    public boolean equals(final Object obj) {
        return obj instanceof RequestMapper && compareTo((RequestMapper) obj) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(contextPath, key());
    }

    @Override
    public String toString() {
        return "RequestMapper [" + contextPath + getPattern() + (hosts.isEmpty() ? "" : ", hosts=" + hosts)
                + (pdb ? ", pdb" : "") + (plsql ? ", plsql" : "") + "]";
    }

    /**
     * Builds a modified {@link RequestMapper}.
     */
    public static final class Builder {
        private final String contextPath;
        private final List<String> basePath;
        private final Set<String> hosts;
        private boolean pdb;
        private boolean plsql;

        private Builder(final RequestMapper existing) {
            this.contextPath = existing.contextPath;
            this.basePath = new ArrayList<>(existing.basePath);
            this.hosts = new TreeSet<>(existing.hosts);
            this.pdb = existing.pdb;
            this.plsql = existing.plsql;
        }

        /**
         * Append a path, one or more segments, to the base path
         * @param basePath the path, e.g. {@code hr} or {@code /hr/scott/}
         * @return this builder
         */
        public Builder basePath(final String basePath) {
            if (basePath != null) {
                // Empty pieces from leading, trailing or doubled slashes are dropped: /hr//scott/
                // adds hr and scott. A null path adds nothing.
                for (final String segment : basePath.split("/")) {
                    if (!segment.isEmpty()) {
                        this.basePath.add(segment);
                    }
                }
            }
            return this;
        }

        /**
         * Append a path that the request goes on with, spelled as the request spells it
         * @param request the request
         * @param basePath the path
         * @return this builder
         */
        public Builder compose(final ServletRequest request, final String basePath) {
            // A mapper of the current base path, with no hosts, shows which segment the request
            // has next.
            final HttpServletRequest mapped = new RequestMapper(contextPath, this.basePath, Set.of(), false, false)
                    .modified(request);
            final String first = UriRequest.uriRequest(mapped).getFirstPathSegment();
            // For example, basePath hr and a request segment HR append HR; a path that does not
            // equal that segment is appended as given.
            return basePath(first != null && first.equalsIgnoreCase(basePath) ? first : basePath);
        }

        /**
         * Mark the mapper as the mapping of a pluggable database
         * @return this builder
         */
        public Builder pdbMapping() {
            this.pdb = true;
            return this;
        }

        /**
         * Serve only this host, beside the hosts named already
         * @param host the host
         * @return this builder
         */
        public Builder host(final String host) {
            // Lowercased so matches() can compare with the lowercased server name; a null host
            // throws.
            this.hosts.add(host.toLowerCase(Locale.ROOT));
            return this;
        }

        Builder plsql() {
            this.plsql = true;
            return this;
        }

        public RequestMapper build() {
            return new RequestMapper(contextPath, basePath, hosts, pdb, plsql);
        }
    }
}
