/*
 * Adds browser security headers to responses just before their headers are committed, driven by a
 * policy that other code stores as a request attribute. onCommitHeaders reads that policy through
 * browserSecurityPolicy, and with NONE or no attribute the headers pass through untouched.
 * Otherwise it sets X-Content-Type-Options, Referrer-Policy and Permissions-Policy, and for
 * text/html responses it also adds a Content-Security-Policy whose script-src carries the nonce
 * that cspNonce reads from another request attribute. The static helpers let page-rendering code
 * expose that same nonce as the cspNonce template parameter, so the inline scripts it emits can
 * match the header.
 */
package oracle.dbtools.http.secure;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.util.Maps;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.entities.EntityHeader;
import oracle.dbtools.http.entities.EntityHeaders;
import oracle.dbtools.http.filters.HttpResponseFilter;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.BrowserSecurityPolicy;

@Priority(ring=0, value=2147483643)
@Provides(Filter.class)
public class BrowserSecurityResponseFilter extends HttpResponseFilter {

    /**
     * Used only for AUTH_ENTRY HTML responses, so sign-in pages are neither stored nor reused from
     * a cache.
     */
    private static final String AUTH_CACHE_CONTROL = "no-cache, no-store, max-age=0";

    @Override
    public EntityHeaders onCommitHeaders(HttpServletRequest request, EntityHeaders headers) {
        BrowserSecurityPolicy policy = browserSecurityPolicy(request);
        if (policy == BrowserSecurityPolicy.NONE) {
            return headers;
        }
        EntityHeaders.Builder modified = headers.modify();
        boolean changed = false;
        // Each set call comes before "|| changed" so it still runs after an earlier header
        // changed; written the other way round, short-circuiting would skip the remaining headers.
        changed = set(modified, headers, X_CONTENT_TYPE_OPTIONS, X_CONTENT_TYPE_OPTIONS_VALUE) || changed;
        changed = set(modified, headers, REFERRER_POLICY, REFERRER_POLICY_VALUE) || changed;
        changed = set(modified, headers, PERMISSIONS_POLICY, PERMISSIONS_POLICY_VALUE) || changed;
        if (isHtml(headers)) {
            changed = applyHtmlPolicy(policy, request, headers, modified) || changed;
        }
        // When every header already held its target value, the original headers are returned and
        // the builder is dropped, so no new header set is built.
        return changed ? modified.build() : headers;
    }

    @Override
    protected void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
        // Does nothing before or after the chain; all header work happens in onCommitHeaders.
        chain.doFilter(request, response);
    }

    /**
     * Turns whatever object is stored under CSP_NONCE_ATTRIBUTE into text, and returns an empty
     * string when the attribute is absent.
     */
    public static String cspNonce(HttpServletRequest request) {
        Object nonce = request.getAttribute(CSP_NONCE_ATTRIBUTE);
        return nonce == null ? "" : nonce.toString();
    }

    /**
     * Builds a fresh map that holds only the nonce, so it replaces any template-parameter lookup
     * stored earlier under the same attribute key.
     */
    public static void applyCspNonceTemplateParameter(HttpServletRequest request) {
        Map<String, Object> params = new java.util.HashMap<>();
        applyCspNonceTemplateParameters(request, params);
    }

    /**
     * Adds the nonce to the caller's map in place, replacing any existing cspNonce entry, then
     * stores a lookup over that map under the attribute key named after HttpResourceHandler.
     */
    public static void applyCspNonceTemplateParameters(HttpServletRequest request, Map<String, Object> params) {
        params.put(CSP_NONCE_PARAMETER, cspNonce(request));
        request.setAttribute("oracle.dbtools.http.resources.HttpResourceHandler.TEMPLATE_PARAMETERS", Maps.asLookup(params));
    }

    public static BrowserSecurityPolicy browserSecurityPolicy(HttpServletRequest request) {
        Object policy = request.getAttribute(BROWSER_SECURITY_POLICY_ATTRIBUTE);
        // An absent attribute and a value of another type both count as NONE, which makes
        // onCommitHeaders leave the headers alone.
        return policy instanceof BrowserSecurityPolicy ? (BrowserSecurityPolicy) policy : BrowserSecurityPolicy.NONE;
    }

    /**
     * Treats a path as an HTML page when its last segment has no dot: "/app/login" gives true and
     * "/app/main.js" gives false. A trailing slash leaves an empty segment, so "/app/" gives true;
     * null gives false.
     */
    public static boolean isHtmlResourcePath(String path) {
        if (path == null) {
            return false;
        }
        int lastSlash = path.lastIndexOf('/');
        String name = path.substring(lastSlash + 1);
        return name.lastIndexOf('.') == -1;
    }

    /**
     * Matches by prefix after lower-casing, so "Text/HTML; charset=UTF-8" qualifies; a missing
     * header or a missing value is not HTML.
     */
    private static boolean isHtml(EntityHeaders headers) {
        EntityHeader contentType = headers.header(HttpHeader.CONTENT_TYPE);
        return contentType != null
            && contentType.value() != null
            && contentType.value().toLowerCase(Locale.ROOT).startsWith(TEXT_HTML);
    }

    private static boolean applyHtmlPolicy(BrowserSecurityPolicy policy, HttpServletRequest request, EntityHeaders headers, EntityHeaders.Builder modified) {
        switch (policy) {
        // Auth entry pages always report a change because the cache headers are set without
        // comparing them to existing values. Expires is removed so no stored lifetime contradicts
        // no-store.
        case AUTH_ENTRY:
            set(modified, headers, CONTENT_SECURITY_POLICY, authCsp(request));
            modified.set(HttpHeader.CACHE_CONTROL, AUTH_CACHE_CONTROL);
            modified.set(PRAGMA, PRAGMA_NO_CACHE);
            modified.remove(HttpHeader.EXPIRES);
            return true;
        // Shell pages only get the wider CSP, and their cache headers are left as they are.
        case BAAS_SHELL:
            return set(modified, headers, CONTENT_SECURITY_POLICY, baasShellCsp(request));
        case NONE:
        default:
            return false;
        }
    }

    /**
     * Skips the write only when the header exists with exactly the same value (a case-sensitive
     * compare); otherwise it overwrites and returns true. value must be non-null.
     */
    private static boolean set(EntityHeaders.Builder modified, EntityHeaders headers, CharSequence name, String value) {
        EntityHeader header = headers.header(name);
        if (header != null && value.equals(header.value())) {
            return false;
        }
        modified.set(name, value);
        return true;
    }

    /**
     * Allows same-origin content only, plus inline styles and data: images and fonts; scripts must
     * come from this origin or carry the request's nonce.
     */
    private static String authCsp(HttpServletRequest request) {
        String nonce = cspNonce(request);
        return "default-src 'self'"
            + "; base-uri 'self'"
            + "; frame-ancestors 'self'"
            + "; form-action 'self'"
            + "; object-src 'none'"
            + "; img-src 'self' data:"
            + "; style-src 'self' 'unsafe-inline'"
            + "; font-src 'self' data:"
            + "; script-src 'self' 'nonce-" + nonce + "'"
            + "; connect-src 'self'";
    }

    /**
     * Extends the auth policy with blob: for images, scripts and workers, and with one external
     * host for styles and fonts.
     */
    private static String baasShellCsp(HttpServletRequest request) {
        String nonce = cspNonce(request);
        return "default-src 'self'"
            + "; base-uri 'self'"
            + "; frame-ancestors 'self'"
            + "; form-action 'self'"
            + "; object-src 'none'"
            + "; img-src 'self' data: blob:"
            + "; style-src 'self' 'unsafe-inline' https://static.oracle.com"
            + "; font-src 'self' data: https://static.oracle.com"
            + "; script-src 'self' 'nonce-" + nonce + "' blob:"
            + "; connect-src 'self'"
            + "; worker-src 'self' blob:";
    }

    /**
     * The key is built from the class name to avoid clashes with other components' attributes; the
     * code that picks a policy must store a BrowserSecurityPolicy value under it.
     */
    public static final String BROWSER_SECURITY_POLICY_ATTRIBUTE = BrowserSecurityResponseFilter.class.getName() + ".browserSecurityPolicy";
    private static final String CSP_NONCE_PARAMETER = "cspNonce";
    /**
     * The stored value's toString() is what ends up in both the CSP header and the template
     * parameter.
     */
    public static final String CSP_NONCE_ATTRIBUTE = BrowserSecurityResponseFilter.class.getName() + ".nonce";
    private static final String CONTENT_SECURITY_POLICY = "Content-Security-Policy";
    private static final String PERMISSIONS_POLICY = "Permissions-Policy";
    private static final String PERMISSIONS_POLICY_VALUE = "accelerometer=(), camera=(), geolocation=(), gyroscope=(), microphone=(), payment=(), usb=()";
    private static final String PRAGMA = "Pragma";
    private static final String PRAGMA_NO_CACHE = "no-cache";
    private static final String REFERRER_POLICY = "Referrer-Policy";
    private static final String REFERRER_POLICY_VALUE = "strict-origin-when-cross-origin";
    private static final String TEXT_HTML = "text/html";
    private static final String X_CONTENT_TYPE_OPTIONS = "X-Content-Type-Options";
    private static final String X_CONTENT_TYPE_OPTIONS_VALUE = "nosniff";
}
