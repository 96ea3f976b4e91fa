package oracle.dbtools.sdw.resources;

import jakarta.inject.Inject;

import java.net.URI;
import java.net.URISyntaxException;

import oracle.dbtools.common.reflect.ClassLoaderResources;
import oracle.dbtools.common.resources.Resource;
import oracle.dbtools.common.resources.Resources;
import oracle.dbtools.common.resources.ResourcesContainer;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The files of the SQL web workspace pages, on the class path under
 * {@code oracle/dbtools/sdw/resources/}. A name is a path within them: its {@code .} and
 * {@code ..} segments are resolved, and a path that leaves them names nothing.
 */
@Provides
@ApplicationScoped
public class SDWStaticResources implements Resources {
    private static final String BASE = "oracle/dbtools/sdw/resources/";

    private final Resources files;

    @Inject
    SDWStaticResources(final ClassLoaderResources classLoaderResources) {
        this.files = ResourcesContainer.builder(classLoaderResources).base(BASE).build();
    }

    @Override
    public Resource get(final String name) {
        final String path;
        try {
            // Only one leading slash is dropped, so "/js/app.js" and "js/app.js" name the same
            // file. normalize() then folds "." and "..", so "a/../b.js" becomes "b.js".
            path = new URI(null, null, name.startsWith("/") ? name.substring(1) : name, null).normalize().getPath();
        } catch (URISyntaxException e) {
            return null;
        }
        // A path that still begins with ".." (as "a/../../x" does) or "/" (as "//x" does) would
        // leave BASE, so it names nothing.
        return path.startsWith("..") || path.startsWith("/") ? null : files.get(path);
    }

    @Override
    public String toString() {
        return files.toString();
    }
}
