package oracle.dbtools.http.cookies;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.servlet.UriRequest;

/**
 * A cookie the server sets on a response. It is always {@code HttpOnly}: the server's cookies are
 * for the server, not for the scripts of its pages.
 */
public final class HttpResponseCookie {

    /**
     * The {@code SameSite} attribute: whether the browser sends the cookie with requests that
     * other sites start
     */
    public enum SameSite {
        /** Only with requests that the server's own pages start */
        STRICT("Strict");

        private final String text;

        /**
         * The text written after "SameSite=".
         */
        SameSite(final String text) {
            this.text = text;
        }
    }

    private final String name;
    private final String value;
    private final String path;
    private final SameSite sameSite;
    private final boolean secure;

    /**
     * Copies the builder's fields, so later calls on the builder do not change a built cookie.
     */
    private HttpResponseCookie(final Builder builder) {
        this.name = builder.name;
        this.value = builder.value;
        this.path = builder.path;
        this.sameSite = builder.sameSite;
        this.secure = builder.secure;
    }

    static Builder builder(final String name) {
        return new Builder(name);
    }

    /**
     * @return the value of the cookie
     */
    public String value() {
        return value;
    }

    /**
     * Adds the cookie to a response, as a {@code Set-Cookie} header
     * @param response the response
     */
    public void add(final HttpServletResponse response) {
        // addHeader rather than setHeader, so Set-Cookie headers already on the response are kept.
        response.addHeader(HttpHeader.SET_COOKIE.text(), toString());
    }

    @Override
    public String toString() {
        // A null value is written as empty, e.g. name "s" with no value gives "s=; HttpOnly". Name
        // and value are written without quoting.
        StringBuilder b = new StringBuilder(name).append('=').append(value == null ? "" : value);
        // Without forRequest no Path is sent, and the browser takes a default path from the
        // request URL.
        if (path != null) {
            b.append("; Path=").append(path);
        }
        // Always added; no builder option leaves it out. With every option set the result reads
        // "s=v; Path=/p; HttpOnly; SameSite=Strict; Secure".
        b.append("; HttpOnly");
        if (sameSite != null) {
            b.append("; SameSite=").append(sameSite.text);
        }
        if (secure) {
            b.append("; Secure");
        }
        return b.toString();
    }

    /**
     * Builds a {@link HttpResponseCookie}
     */
    public static final class Builder {
        private final String name;
        private String value;
        private String path;
        private SameSite sameSite;
        /**
         * Defaults: not secure, with no path and no SameSite, so those attributes are left out.
         */
        private boolean secure;

        private Builder(final String name) {
            this.name = name;
        }

        /**
         * Scopes the cookie to the server's path of a request, its context path
         * @param request the request
         * @return this builder
         */
        public Builder forRequest(final HttpServletRequest request) {
            String contextPath = UriRequest.uriRequest(request).getContextPath();
            // A null or empty context path (root deployment) becomes "/" so the cookie covers the
            // whole host; "/ords" stays "/ords".
            this.path = NullOrEmpty.nullOrEmpty(contextPath) ? "/" : contextPath;
            return this;
        }

        /**
         * @param value the value of the cookie
         * @return this builder
         */
        public Builder value(final String value) {
            this.value = value;
            return this;
        }

        /**
         * @param sameSite when the browser sends the cookie
         * @return this builder
         */
        public Builder sameSite(final SameSite sameSite) {
            this.sameSite = sameSite;
            return this;
        }

        /**
         * @param secure whether the browser sends the cookie over HTTPS only
         * @return this builder
         */
        public Builder secure(final boolean secure) {
            this.secure = secure;
            return this;
        }

        /**
         * @return the cookie
         */
        public HttpResponseCookie build() {
            return new HttpResponseCookie(this);
        }
    }
}
