package oracle.dbtools.http.dispatch;

import java.util.Objects;

import oracle.dbtools.http.HttpMethod;

/**
 * An HTTP method that a route handles, and what handles it: for an annotated servlet the
 * {@code doXxx} method that serves it.
 */
public final class MethodMetaData {
    private final String name;
    private final Object handle;
    private final String requiresPrivilege;

    /**
     * @param name the method name, e.g. "GET"
     * @param handle what handles the method, may be null
     */
    public MethodMetaData(final String name, final Object handle) {
        this(name, handle, null);
    }

    /**
     * @param name the method name, e.g. "GET"
     * @param handle what handles the method, may be null
     * @param requiresPrivilege the privilege the method itself requires, null when it names none
     */
    public MethodMetaData(final String name, final Object handle, final String requiresPrivilege) {
        // Names are kept upper case, so "get" and "GET" build equal instances. matches(String) is
        // case-sensitive, so callers must pass the upper-case name.
        this.name = name.toUpperCase();
        this.handle = handle;
        this.requiresPrivilege = requiresPrivilege;
    }

    public String name() {
        return name;
    }

    public Object handle() {
        return handle;
    }

    /**
     * @param route the settings of the route the method belongs to
     * @return those settings, the method's own privilege taking the place of the route's
     */
    CommonMetaData common(final CommonMetaData route) {
        // A privilege-only metadata, with every other setting null or false, is merged over the
        // route's. The route then supplies everything except the privilege.
        return requiresPrivilege == null ? route : new CommonMetaData(null, null, null, null, null, null, null, null,
                requiresPrivilege, null, null, null, null, null, false, null).merge(route);
    }

    /**
     * @param method request method
     * @return true if this is that method
     */
    public boolean matches(final String method) {
        return name.equals(method);
    }

    /**
     * @param method an HTTP method
     * @return true if this is that method
     */
    public boolean matches(final HttpMethod method) {
        return method.equals(name);
    }

    @Override
    public boolean equals(final Object obj) {
        // requiresPrivilege takes no part in equality, so two instances differing only in
        // privilege are equal.
        return obj instanceof MethodMetaData && name.equals(((MethodMetaData) obj).name)
                && Objects.equals(handle, ((MethodMetaData) obj).handle);
    }

    @Override
    public int hashCode() {
        // Hashing on name alone stays consistent with equals, since equal instances always share a
        // name.
        return name.hashCode();
    }

    @Override
    public String toString() {
        return "\t\t" + name + "\n";
    }
}
