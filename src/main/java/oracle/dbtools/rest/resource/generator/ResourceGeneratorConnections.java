package oracle.dbtools.rest.resource.generator;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.sql.Connection;

import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The connection that resource generators run their statements on: the connection of the schema
 * the request is mapped to, else the PL/SQL gateway connection, else the APEX workspace schema
 * connection.
 */
@Provides
public class ResourceGeneratorConnections {
    private final Connection connection;
    private final Connection plsql;
    private final Connection apex;

    /**
     * All three are optional, so any may be null.
     */
    @Inject
    public ResourceGeneratorConnections(@Optional final Connection connection,
            @Optional @Named("plsql") final Connection plsql, @Optional @Named("apex") final Connection apex) {
        this.connection = connection;
        this.plsql = plsql;
        this.apex = apex;
    }

    /**
     * @return the connection, null when the request has none
     */
    public Connection getConnection() {
        // Preference order: the mapped schema's connection, then plsql, then apex. When none is
        // available the result is null.
        if (connection != null) {
            return connection;
        }
        return plsql != null ? plsql : apex;
    }
}
