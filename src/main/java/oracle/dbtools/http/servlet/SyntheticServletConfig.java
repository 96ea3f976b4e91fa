/*
 * Builds a servlet configuration for use without a container. The constructor reads init
 * parameters from alternating name/value arguments into an ordered map. A dynamic proxy serves as
 * the servlet context, answering from that same map, a concurrent attribute map and the context
 * path. Any other context method logs through Unimplemented and returns false, zero or null.
 */
package oracle.dbtools.http.servlet;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

/**
 * The configuration of a servlet that runs without a container: a name, init parameters given as
 * name/value pairs, and a context that knows only its path, those parameters and its attributes.
 */
final class SyntheticServletConfig implements ServletConfig {
    private final Map<String, String> initParameters = new LinkedHashMap<>();
    private final ServletContext context;

    SyntheticServletConfig(final String contextPath, final String... initParameters) {
        // Pairs are read in steps of two, so a trailing name without a value is dropped, e.g.
        // ("a","1","b") gives only a=1. A repeated name keeps its last value at its first
        // position.
        for (int i = 0; i + 1 < initParameters.length; i += 2) {
            this.initParameters.put(initParameters[i], initParameters[i + 1]);
        }
        // The attributes live only in this map, captured by the proxy handler, so they last as
        // long as this config.
        Map<String, Object> attributes = new ConcurrentHashMap<>();
        this.context = (ServletContext) Proxy.newProxyInstance(ServletContext.class.getClassLoader(),
                new Class<?>[] { ServletContext.class }, (proxy, method, args) -> {
                    // Methods are matched by name alone, so every overload of a listed name takes
                    // the same branch.
                    switch (method.getName()) {
                    case "getContextPath":
                        return contextPath;
                    case "getInitParameter":
                        return this.initParameters.get(args[0]);
                    case "getInitParameterNames":
                        return Collections.enumeration(this.initParameters.keySet());
                    case "getAttribute":
                        return attributes.get(args[0]);
                    case "getAttributeNames":
                        return Collections.enumeration(attributes.keySet());
                    case "setAttribute":
                        attributes.put((String) args[0], args[1]);
                        return null;
                    case "removeAttribute":
                        attributes.remove(args[0]);
                        return null;
                    case "toString":
                        return "SyntheticServletContext[" + contextPath + "]";
                    // With identity-based hashCode and equals, each proxy equals only itself, as
                    // an ordinary object would.
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    case "equals":
                        return proxy == args[0];
                    default:
                        Unimplemented.unimplemented();
                        Class<?> type = method.getReturnType();
                        // A primitive return type can't take a null from the handler, so boolean
                        // gets false, int gets 0 and everything else null.
                        return type == boolean.class ? Boolean.FALSE : type == int.class ? Integer.valueOf(0) : null;
                    }
                });
    }

    @Override
    public String getServletName() {
        return "synthetic";
    }

    @Override
    public ServletContext getServletContext() {
        return context;
    }

    @Override
    public String getInitParameter(final String name) {
        return initParameters.get(name);
    }

    @Override
    public Enumeration<String> getInitParameterNames() {
        return Collections.enumeration(initParameters.keySet());
    }
}
