package oracle.dbtools.rest.script;

import jakarta.inject.Inject;

import java.sql.Connection;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.rest.resource.pagination.jdbc.JDBCPagination;

/**
 * The services the REST enabled SQL runtime runs scripts with, for one request: the connection of
 * the mapped schema, the settings of its pool, and the statement and pagination services. Listed
 * by RESTfulServicesModule.
 */
@Provides
public class SQLDependencies {
    /**
     * Set once by injection for each request and never reassigned; nothing in this class closes
     * the connection.
     */
    public final Connection conn;
    public final Log log;
    public final SecureConfiguration conf;
    public final Statements stmts;
    public final JDBCStatements jdbc;
    public final JDBCPagination pagination;

    @Inject
    public SQLDependencies(final Connection conn, final Log log, final SecureConfiguration conf, final Statements stmts,
            final JDBCStatements jdbc, final JDBCPagination pagination) {
        this.conn = conn;
        this.log = log;
        this.conf = conf;
        this.stmts = stmts;
        this.jdbc = jdbc;
        this.pagination = pagination;
    }
}
