/*
 * Makes handlers for resource sets: each serve call returns a new builder whose base path is empty
 * until basePath sets it, and build hands the resources and that path to HttpResourceHandler.
 */
package oracle.dbtools.http.resources;

import jakarta.inject.Inject;

import oracle.dbtools.common.resources.Resources;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The {@link HttpResources} of the server.
 */
@Provides
@ApplicationScoped
public class HttpResourcesProvider implements HttpResources {

    @Inject
    HttpResourcesProvider() {
    }

    @Override
    public HttpResources.Builder serve(final Resources resources) {
        return new HttpResources.Builder() {
            private String basePath = "";

            @Override
            public HttpResources.Builder basePath(final String path) {
                // A null path is kept as given, and HttpResourceHandler treats it as empty.
                this.basePath = path;
                return this;
            }

            @Override
            public HttpResourceHandler build() {
                return new HttpResourceHandler(resources, basePath);
            }
        };
    }
}
