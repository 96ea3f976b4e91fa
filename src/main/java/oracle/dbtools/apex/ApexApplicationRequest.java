/*
 * Identifies which APEX application an incoming servlet request targets, either by numeric
 * application id or by workspace path prefix plus application alias. from strips the context path
 * and, through apexPath, the first path segment, and then handles one of three URL shapes. These
 * are the classic /f page with its p query parameter, the friendly /r/workspace/alias path, and a
 * /wwv_flow. path whose id comes from the p_app_id parameter or from a single application cookie.
 * Any other shape, or an id that does not parse, yields an empty Optional. Instances are immutable
 * values whose equality covers all three fields, so they serve as hash map keys.
 */
package oracle.dbtools.apex;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

final class ApexApplicationRequest {
    /**
     * Id-only form; both alias fields stay null, so it never equals an alias-keyed instance.
     */
    static ApexApplicationRequest byApplicationId(long applicationId) {
        return new ApexApplicationRequest(applicationId, null, null);
    }

    /**
     * Both parts are upper-cased with the root locale, so a request path and a stored
     * configuration row match regardless of case; neither argument may be null.
     */
    static ApexApplicationRequest byWorkspaceAndAlias(String workspacePathPrefix, String applicationAlias) {
        return new ApexApplicationRequest(null, normalize(workspacePathPrefix), normalize(applicationAlias));
    }

    static Optional<ApexApplicationRequest> from(HttpServletRequest request) {
        // Example: with an empty context path, /ords/r/hr/emp/home becomes /r/hr/emp/home and
        // /ords/f becomes /f.
        String path = apexPath(path(request));
        // /f is matched case-insensitively, but /r/ only in lower case.
        if ("/f".equalsIgnoreCase(path)) {
            return classicApplication(request);
        }
        if (path.startsWith("/r/")) {
            return friendlyApplication(path);
        }
        if (startsWithIgnoreCase(path, "/wwv_flow.")) {
            return wwvFlowApplication(request);
        }
        return Optional.empty();
    }

    Long applicationId() {
        return applicationId;
    }

    String workspacePathPrefix() {
        return workspacePathPrefix;
    }

    String applicationAlias() {
        return applicationAlias;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ApexApplicationRequest)) {
            return false;
        }
        ApexApplicationRequest other = (ApexApplicationRequest) obj;
        return Objects.equals(applicationId, other.applicationId)
                && Objects.equals(workspacePathPrefix, other.workspacePathPrefix)
                && Objects.equals(applicationAlias, other.applicationAlias);
    }

    @Override
    public int hashCode() {
        return Objects.hash(applicationId, workspacePathPrefix, applicationAlias);
    }

    private ApexApplicationRequest(Long applicationId, String workspacePathPrefix, String applicationAlias) {
        this.applicationId = applicationId;
        this.workspacePathPrefix = workspacePathPrefix;
        this.applicationAlias = applicationAlias;
    }

    /**
     * Reads the leading application id from p, cut at the first separator; p_sep replaces the
     * default colon with its first character. Example: p=100:1:0 gives 100, while p=emp:1 does not
     * parse as a number and gives empty.
     */
    private static Optional<ApexApplicationRequest> classicApplication(HttpServletRequest request) {
        String value = queryParameter(request.getQueryString(), "p");
        if (value == null) {
            return Optional.empty();
        }
        String separatorValue = queryParameter(request.getQueryString(), "p_sep");
        char separatorCharacter = separatorValue != null && !separatorValue.isEmpty() ? separatorValue.charAt(0) : ':';
        int separator = value.indexOf(separatorCharacter);
        String application = separator == -1 ? value : value.substring(0, separator);
        try {
            return Optional.of(byApplicationId(Long.parseLong(application)));
        } catch (NumberFormatException e) {
            return Optional.empty();
        }
    }

    private static Optional<ApexApplicationRequest> friendlyApplication(String path) {
        // Dropping /r/ and splitting with a limit of three keeps any page path in a third segment,
        // so hr/emp/home gives hr and emp, which are then decoded and upper-cased.
        String[] segments = path.substring(3).split("/", 3);
        if (segments.length < 2 || segments[0].isEmpty() || segments[1].isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(byWorkspaceAndAlias(decode(segments[0]), decode(segments[1])));
    }

    private static Optional<ApexApplicationRequest> wwvFlowApplication(HttpServletRequest request) {
        // getParameter may also read a form body; the cookie is consulted only when p_app_id is
        // absent or not a number.
        return applicationId(request.getParameter("p_app_id")).or(() -> applicationCookie(request));
    }

    private static Optional<ApexApplicationRequest> applicationId(String value) {
        if (value == null) {
            return Optional.empty();
        }
        try {
            return Optional.of(byApplicationId(Long.parseLong(value)));
        } catch (NumberFormatException e) {
            return Optional.empty();
        }
    }

    /**
     * Succeeds only when exactly one cookie name carries the prefix followed by a number; a second
     * such cookie makes the result empty, and cookies whose suffix is not numeric are skipped.
     */
    private static Optional<ApexApplicationRequest> applicationCookie(HttpServletRequest request) {
        Cookie[] cookies = request.getCookies();
        if (cookies == null) {
            return Optional.empty();
        }
        Optional<ApexApplicationRequest> application = Optional.empty();
        for (Cookie cookie : cookies) {
            Optional<ApexApplicationRequest> cookieApplication = applicationCookie(cookie.getName());
            if (cookieApplication.isPresent()) {
                if (application.isPresent()) {
                    return Optional.empty();
                }
                application = cookieApplication;
            }
        }
        return application;
    }

    private static Optional<ApexApplicationRequest> applicationCookie(String name) {
        // Example: ORA_WWV_APP_100 yields id 100, ORA_WWV_APP_X yields empty.
        if (name == null || !name.startsWith(APEX_APP_COOKIE_PREFIX)) {
            return Optional.empty();
        }
        return applicationId(name.substring(APEX_APP_COOKIE_PREFIX.length()));
    }

    /**
     * Drops the first path segment unless the path already is /f or starts with /r/; a path with a
     * single segment is returned unchanged.
     */
    private static String apexPath(String path) {
        if (path == null || path.isEmpty() || "/f".equalsIgnoreCase(path) || path.startsWith("/r/")) {
            return path;
        }
        int nextSegment = path.indexOf('/', 1);
        return nextSegment == -1 ? path : path.substring(nextSegment);
    }

    /**
     * Scans the raw query string instead of the parsed parameters, comparing decoded names
     * exactly; the first match wins, and a name without = yields an empty value. Returns null when
     * the name is absent or there is no query string.
     */
    private static String queryParameter(String queryString, String name) {
        if (queryString == null) {
            return null;
        }
        for (String part : queryString.split("&")) {
            int equals = part.indexOf('=');
            String parameter = equals == -1 ? part : part.substring(0, equals);
            if (name.equals(decode(parameter))) {
                return decode(equals == -1 ? "" : part.substring(equals + 1));
            }
        }
        return null;
    }

    private static String path(HttpServletRequest request) {
        String contextPath = request.getContextPath();
        String requestUri = request.getRequestURI();
        // The context path is removed only when it is non-empty and actually prefixes the URI.
        if (contextPath != null && !contextPath.isEmpty() && requestUri.startsWith(contextPath)) {
            return requestUri.substring(contextPath.length());
        }
        return requestUri;
    }

    /**
     * A malformed percent escape makes URLDecoder throw, and the raw text is then kept instead of
     * failing the request; a plus sign decodes to a space.
     */
    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return value;
        }
    }

    private static String normalize(String value) {
        return value.toUpperCase(Locale.ROOT);
    }

    /**
     * regionMatches returns false rather than throwing when value is shorter than prefix.
     */
    private static boolean startsWithIgnoreCase(String value, String prefix) {
        return value.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    /**
     * Null for alias-keyed instances; boxed so that absence is distinct from id zero.
     */
    private final Long applicationId;
    /**
     * Both these are null for id-keyed instances and upper-cased otherwise.
     */
    private final String workspacePathPrefix;
    private final String applicationAlias;
    private static final String APEX_APP_COOKIE_PREFIX = "ORA_WWV_APP_";
}
