package oracle.dbtools.http.resources;

import oracle.dbtools.common.resources.Resources;

/**
 * Serves sets of resources, e.g. the files of a web page, over HTTP.
 */
public interface HttpResources {
    /**
     * @param resources the resources to serve
     * @return a builder of the handler that serves them
     */
    Builder serve(Resources resources);

    /**
     * Builds a {@link HttpResourceHandler}
     */
    interface Builder {
        /**
         * @param basePath the path, below the server's context path, that the resources are
         *        served under, e.g. {@code _/graphiql}
         * @return this builder
         */
        Builder basePath(String basePath);

        /**
         * @return the handler
         */
        HttpResourceHandler build();
    }
}
