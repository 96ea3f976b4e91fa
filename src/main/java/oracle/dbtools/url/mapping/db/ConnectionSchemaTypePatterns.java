package oracle.dbtools.url.mapping.db;

import jakarta.inject.Inject;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.jdbc.provider.ConnectionSchemaType;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Tells which database user a request's connection is for. No route of the application asks for
 * an administrator's connection, so every request gets the {@link ConnectionSchemaType#DEFAULT}
 * connection: the mapped schema's, or the pool user's when no schema is mapped.
 */
@Provides
@ApplicationScoped
public class ConnectionSchemaTypePatterns {

    @Inject
    public ConnectionSchemaTypePatterns() {
    }

    /**
     * @param request the mapped request
     * @return the user the request's connection is for
     */
    public ConnectionSchemaType connectionSchemaType(final HttpServletRequest request) {
        // The request is not inspected: every request gets DEFAULT, so a route needing another
        // connection user has to be recognised here.
        return ConnectionSchemaType.DEFAULT;
    }
}
