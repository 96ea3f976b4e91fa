/*
 * Collects a response in memory for the caller to read back through body(), getStatus and the
 * header getters. Headers sit in an insertion-ordered map whose names key() matches
 * case-insensitively, keeping the spelling first used. The first of getOutputStream, getWriter,
 * flushBuffer, sendError or sendRedirect runs commit(), which calls each listener. After that,
 * setStatus and the header setters are ignored, while the body still accepts writes.
 */
package oracle.dbtools.http.servlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.DateGenerator;
import org.eclipse.jetty.http.MimeTypes;

import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.HttpMethod;
import oracle.dbtools.http.HttpStatusCode;

/**
 * An in-memory response to a request that has no container, e.g. a {@link SyntheticRequest} or an
 * internal probe: status, headers and body are kept for the caller to read.
 */
public class SyntheticHttpResponse implements HttpServletResponse, ServletResponseState {
    private final HttpServletRequest request;
    private final Map<String, List<String>> headers = new LinkedHashMap<>();
    private final List<ServletResponseListener> listeners = new ArrayList<>();
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();
    private int status = 200;
    private String characterEncoding = StandardCharsets.UTF_8.name();
    private Locale locale = Locale.getDefault();
    private boolean committed;
    /**
     * Both are created on first use and reused; the writer wraps out, so text and bytes end up in
     * the same body.
     */
    private PrintWriter writer;
    private ServletOutputStream out;

    SyntheticHttpResponse(final HttpServletRequest request) {
        this.request = request;
    }

    /**
     * The body written so far
     * @return the body bytes
     */
    public byte[] body() {
        // The writer buffers characters, so it is flushed first; without that, text written
        // through getWriter but not yet flushed would be missing from the bytes.
        if (writer != null) {
            writer.flush();
        }
        return body.toByteArray();
    }

    @Override
    public ServletResponseState addListener(final ServletResponseListener listener) {
        listeners.add(listener);
        return this;
    }

    @Override
    public boolean requiresResponseBody() {
        // HEAD never needs a body; for any other method the current status decides through
        // HttpStatusCode.hasBody.
        return !HttpMethod.HEAD.equals(request.getMethod()) && HttpStatusCode.hasBody(status);
    }

    private void commit() {
        // Listeners run before committed is set, so any status and headers they change still
        // apply, and later calls do nothing. If a listener throws, committed stays false, and the
        // next commit runs all listeners again.
        if (!committed) {
            for (ServletResponseListener listener : listeners) {
                listener.beforeCommit(this);
            }
            committed = true;
        }
    }

    @Override
    public void addCookie(final Cookie cookie) {
        // Builds the Set-Cookie value by hand, e.g. name sid, value x, path /, max age 60 and
        // Secure give "sid=x; Path=/; Max-Age=60; Secure"; a negative max age omits Max-Age.
        StringBuilder value = new StringBuilder(cookie.getName()).append('=').append(cookie.getValue());
        if (cookie.getPath() != null) {
            value.append("; Path=").append(cookie.getPath());
        }
        if (cookie.getMaxAge() >= 0) {
            value.append("; Max-Age=").append(cookie.getMaxAge());
        }
        if (cookie.getSecure()) {
            value.append("; Secure");
        }
        if (cookie.isHttpOnly()) {
            value.append("; HttpOnly");
        }
        addHeader(HttpHeader.SET_COOKIE.text(), value.toString());
    }

    @Override
    public boolean containsHeader(final String name) {
        return key(name) != null;
    }

    @Override
    public String encodeURL(final String url) {
        return url;
    }

    @Override
    public String encodeRedirectURL(final String url) {
        return url;
    }

    @Override
    @Deprecated
    public String encodeUrl(final String url) {
        return url;
    }

    @Override
    @Deprecated
    public String encodeRedirectUrl(final String url) {
        return url;
    }

    @Override
    public void sendError(final int sc, final String msg) throws IOException {
        // The message is dropped; only the status is kept, and no error body is written.
        sendError(sc);
    }

    @Override
    public void sendError(final int sc) throws IOException {
        status = sc;
        commit();
    }

    @Override
    public void sendRedirect(final String location) throws IOException {
        // Status and Location are set before commit() so listeners see them; the location is
        // stored as given, not resolved.
        status = 302;
        setHeader(HttpHeader.LOCATION.text(), location);
        commit();
    }

    @Override
    public void setDateHeader(final String name, final long date) {
        setHeader(name, DateGenerator.formatDate(date));
    }

    @Override
    public void addDateHeader(final String name, final long date) {
        addHeader(name, DateGenerator.formatDate(date));
    }

    @Override
    public void setHeader(final String name, final String value) {
        // After commit, header changes are ignored rather than throwing.
        if (committed) {
            return;
        }
        // Removing by the stored key replaces any case variant, e.g. setHeader("content-type", v)
        // replaces an existing Content-Type entry; a null value thus only removes.
        String existing = key(name);
        if (existing != null) {
            headers.remove(existing);
        }
        if (value != null) {
            addHeader(name, value);
        }
    }

    @Override
    public void addHeader(final String name, final String value) {
        if (committed || value == null) {
            return;
        }
        String existing = key(name);
        // A name matching an existing one in another case appends to that entry: "X-A" then "x-a"
        // give one header X-A with two values.
        headers.computeIfAbsent(existing == null ? name : existing, k -> new ArrayList<>()).add(value);
    }

    @Override
    public void setIntHeader(final String name, final int value) {
        setHeader(name, Integer.toString(value));
    }

    @Override
    public void addIntHeader(final String name, final int value) {
        addHeader(name, Integer.toString(value));
    }

    @Override
    public void setStatus(final int sc) {
        if (!committed) {
            status = sc;
        }
    }

    @Override
    @Deprecated
    public void setStatus(final int sc, final String sm) {
        setStatus(sc);
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public String getHeader(final String name) {
        String key = key(name);
        // Only the first value is returned; an entry exists only once a value has been added to
        // it, so get(0) has an element.
        return key == null ? null : headers.get(key).get(0);
    }

    @Override
    public Collection<String> getHeaders(final String name) {
        String key = key(name);
        // Copies are returned, so callers can't change the stored headers; a missing name gives an
        // empty list.
        return key == null ? new ArrayList<>() : new ArrayList<>(headers.get(key));
    }

    @Override
    public Collection<String> getHeaderNames() {
        return new ArrayList<>(headers.keySet());
    }

    @Override
    public String getCharacterEncoding() {
        return characterEncoding;
    }

    @Override
    public String getContentType() {
        return getHeader(HttpHeader.CONTENT_TYPE.text());
    }

    @Override
    public ServletOutputStream getOutputStream() throws IOException {
        // Taking the stream commits, so headers must be final before the body starts; writes go to
        // the unbounded in-memory body.
        commit();
        if (out == null) {
            out = new ServletOutputStream() {
                @Override
                public void write(final int b) {
                    body.write(b);
                }

                @Override
                public boolean isReady() {
                    return true;
                }

                @Override
                public void setWriteListener(final WriteListener writeListener) {
                    // writes never block
                }
            };
        }
        return out;
    }

    @Override
    public PrintWriter getWriter() throws IOException {
        if (writer == null) {
            // getOutputStream runs first, so the first getWriter also commits, and the charset is
            // fixed at this point.
            writer = new PrintWriter(new OutputStreamWriter(getOutputStream(), Charset.forName(characterEncoding)));
        }
        return writer;
    }

    @Override
    public void setCharacterEncoding(final String charset) {
        // Ignored once the writer exists, since it already encodes with the earlier charset, and
        // ignored for null.
        if (writer == null && charset != null) {
            characterEncoding = charset;
        }
    }

    @Override
    public void setContentLength(final int len) {
        setIntHeader(HttpHeader.CONTENT_LENGTH.text(), len);
    }

    @Override
    public void setContentLengthLong(final long len) {
        setHeader(HttpHeader.CONTENT_LENGTH.text(), Long.toString(len));
    }

    @Override
    public void setContentType(final String type) {
        setHeader(HttpHeader.CONTENT_TYPE.text(), type);
        // A type with a charset parameter switches the encoding; when Jetty finds none it returns
        // null, which leaves the encoding unchanged.
        setCharacterEncoding(MimeTypes.getCharsetFromContentType(type));
    }

    @Override
    public void setBufferSize(final int size) {
        // the whole body is kept in memory
    }

    @Override
    public int getBufferSize() {
        return Integer.MAX_VALUE;
    }

    @Override
    public void flushBuffer() throws IOException {
        commit();
        if (writer != null) {
            writer.flush();
        }
    }

    @Override
    public void resetBuffer() {
        if (committed) {
            throw new IllegalStateException("committed");
        }
        body.reset();
    }

    @Override
    public boolean isCommitted() {
        return committed;
    }

    @Override
    public void reset() {
        // resetBuffer runs first, so resetting a committed response throws before headers or
        // status are touched; writer, stream and encoding are kept.
        resetBuffer();
        headers.clear();
        status = 200;
    }

    @Override
    public void setLocale(final Locale loc) {
        this.locale = loc;
    }

    @Override
    public Locale getLocale() {
        return locale;
    }

    private String key(final String name) {
        // A linear, case-insensitive scan returns the stored spelling, so updates reach the
        // existing entry instead of adding a second one.
        for (String key : headers.keySet()) {
            if (key.equalsIgnoreCase(name)) {
                return key;
            }
        }
        return null;
    }
}
