/*
 * Holds session attributes in a concurrent map under a random UUID id. It records only its
 * creation time, which also serves as the last access time. Each old value-named method delegates
 * to its attribute counterpart.
 */
package oracle.dbtools.http.servlet;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

/**
 * An in-memory session of a request that runs without a container; it lives as long as the
 * request.
 */
@SuppressWarnings("deprecation")
final class SyntheticSession implements HttpSession {
    private final String id = UUID.randomUUID().toString();
    private final long created = System.currentTimeMillis();
    private final Map<String, Object> attributes = new ConcurrentHashMap<>();
    /**
     * Stored and returned as set, starting at 0; nothing here expires the session.
     */
    private int maxInactiveInterval;

    @Override
    public long getCreationTime() {
        return created;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public long getLastAccessedTime() {
        return created;
    }

    @Override
    public ServletContext getServletContext() {
        Unimplemented.unimplemented();
        return null;
    }

    @Override
    public void setMaxInactiveInterval(final int interval) {
        this.maxInactiveInterval = interval;
    }

    @Override
    public int getMaxInactiveInterval() {
        return maxInactiveInterval;
    }

    @Override
    public HttpSessionContext getSessionContext() {
        Unimplemented.unimplemented();
        return null;
    }

    @Override
    public Object getAttribute(final String name) {
        return attributes.get(name);
    }

    @Override
    public Object getValue(final String name) {
        return getAttribute(name);
    }

    @Override
    public Enumeration<String> getAttributeNames() {
        return Collections.enumeration(attributes.keySet());
    }

    @Override
    public String[] getValueNames() {
        // Returns an array of the names present at the moment of the call.
        return attributes.keySet().toArray(new String[0]);
    }

    @Override
    public void setAttribute(final String name, final Object value) {
        // A null value removes the name instead, since ConcurrentHashMap rejects null values.
        if (value == null) {
            attributes.remove(name);
        } else {
            attributes.put(name, value);
        }
    }

    @Override
    public void putValue(final String name, final Object value) {
        setAttribute(name, value);
    }

    @Override
    public void removeAttribute(final String name) {
        attributes.remove(name);
    }

    @Override
    public void removeValue(final String name) {
        removeAttribute(name);
    }

    @Override
    public void invalidate() {
        // Invalidation only clears the attributes: id and creation time stay, and later get and
        // set calls work as before.
        attributes.clear();
    }

    @Override
    public boolean isNew() {
        // Reports new on every call; nothing here marks the session as joined.
        return true;
    }
}
