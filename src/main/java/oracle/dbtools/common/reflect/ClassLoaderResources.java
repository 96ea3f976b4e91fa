/*
 * Resources are looked up through the class loader that loaded this class, after dropping one
 * leading slash, so /web/index.html is found as web/index.html. Each hit becomes a Resource that
 * opens a fresh stream from its URL on every call.
 */
package oracle.dbtools.common.reflect;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import oracle.dbtools.common.resources.Resource;
import oracle.dbtools.common.resources.Resources;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The resources on the class path of the server, named by their path from the class path's root.
 */
@Provides
@ApplicationScoped
public class ClassLoaderResources implements Resources {

    private final ClassLoader loader = ClassLoaderResources.class.getClassLoader();

    @Override
    public Resource get(final String name) {
        final String path = name.startsWith("/") ? name.substring(1) : name;
        // An empty path, or one ending in a slash, names a folder rather than a resource, so it
        // gives null just as a missing name does.
        if (path.isEmpty() || path.endsWith("/")) {
            return null;
        }
        final URL url = loader.getResource(path);
        if (url == null) {
            return null;
        }
        return new Resource() {
            @Override
            public InputStream inputStream() throws IOException {
                return url.openStream();
            }

            @Override
            public String toString() {
                return url.toString();
            }
        };
    }

    @Override
    public String toString() {
        return "classpath:";
    }
}
