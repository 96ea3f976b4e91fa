/*
 * Before each dispatched request, copies request details onto a JDBC connection as client info:
 * the remote user as client id, the HTTP method as action, the path info as module, plus the
 * request's execution context id. The injected constructor picks the named plsql connection, else
 * the one from ResourceGeneratorConnections, else none. With no connection the hook passes the
 * request through untouched. PoolInjector gets the first chance to take the properties, and
 * Connection.setClientInfo is called only when it declines and the connection type is OTHER or
 * ORACLE. A SQLException becomes an InternalServerException.
 */
package oracle.dbtools.rest.resource.jdbc;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.ecid.ECID;
import oracle.dbtools.common.pools.ConnectionType;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.http.dispatch.hooks.DispatchHook;
import oracle.dbtools.http.dispatch.hooks.DispatchHookBase;
import oracle.dbtools.http.ecid.ECIDs;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorConnections;
import oracle.dbtools.url.mapping.db.PoolInjector;

/**
 * PRE - Tracks the client identifier.
 */
@Provides(DispatchHook.class)
@Priority(Integer.MAX_VALUE - 3)
public class JDBCClientInfoHook extends DispatchHookBase implements DispatchHook {

    private final Connection conn;
    private final ECIDs ecids;

    /**
     * Each property name is paired with the _MAX_BYTES constant beside it, which is the limit
     * passed to Text.truncate for that value.
     */
    private static final String ACTION = "OCSID.ACTION";
    private static final int ACTION_MAX_BYTES = 32;
    private static final String CLIENT_ID = "OCSID.CLIENTID";
    private static final int CLIENT_ID_MAX_BYTES = 64;
    private static final String ECID = "OCSID.ECID";
    private static final int ECID_MAX_BYTES = 64;
    private static final String MODULE = "OCSID.MODULE";
    private static final int MODULE_MAX_BYTES = 48;

    @Inject
    JDBCClientInfoHook(ECIDs ecids, @Optional @Named("plsql") Connection plsql, @Optional ResourceGeneratorConnections connections) {
        // The plsql connection is preferred. connections.getConnection() is used only when plsql
        // is null and connections is present; otherwise null is passed on.
        this(ecids, plsql == null ? (connections == null ? null : connections.getConnection()) : plsql);
    }

    public JDBCClientInfoHook(ECIDs ecids, Connection conn) {
        this.ecids = ecids;
        this.conn = conn;
    }

    public HttpServletRequest before(@SuppressWarnings("unused") Servlet servlet, HttpServletRequest request, @SuppressWarnings("unused") HttpServletResponse response) throws ServletResponseException, IOException {
        Connection conn = this.conn;
        if (conn == null) {
            return request;
        }

        try {
            String clientIdentifier = request.getRemoteUser();
            String action = request.getMethod();
            String module = UriRequest.uriRequest(request).getPathInfo();
            ECID ecid = this.ecids.ecid(request);
            Properties props = clientInfo(clientIdentifier, action, module, ecid);

            // When PoolInjector returns true, the hook returns without calling setClientInfo
            // itself.
            if (PoolInjector.setClientInfoIfDeferred(conn, props)) {
                return request;
            }

            ConnectionType type = ConnectionType.type(conn);
            // Client info is set directly only for these two connection types; a connection of any
            // other type is left as it is.
            if (ConnectionType.OTHER == type || ConnectionType.ORACLE == type) {
                setClientInfo(conn, props);
            }

            return request;
        } catch (SQLException e) {
            throw new InternalServerException(e);
        }
    }

    /**
     * Sets the specified client information on a connection.
     *
     * @param conn The connection.
     * @param clientIdentifier The client identifier.
     * @param action The action.
     * @param module The module.
     * @param ecid The execution context ID.
     * @throws SQLException on error
     */
    static void setClientInfo(Connection conn, String clientIdentifier, String action, String module, ECID ecid) throws SQLException {
        // Static entry point for callers outside the hook. It builds the same four properties as
        // clientInfo and applies them through the same path, which tries PoolInjector first.
        Properties props = new Properties();
        setProperty(props, CLIENT_ID, clientIdentifier, CLIENT_ID_MAX_BYTES);
        setProperty(props, ACTION, action, ACTION_MAX_BYTES);
        setProperty(props, MODULE, module, MODULE_MAX_BYTES);
        setProperty(props, ECID, ecid, ECID_MAX_BYTES);
        setClientInfo(conn, props);
    }

    private static Properties clientInfo(String clientIdentifier, String action, String module, ECID ecid) {
        Properties props = new Properties();
        setProperty(props, CLIENT_ID, clientIdentifier, CLIENT_ID_MAX_BYTES);
        setProperty(props, ACTION, action, ACTION_MAX_BYTES);
        setProperty(props, MODULE, module, MODULE_MAX_BYTES);
        setProperty(props, ECID, ecid, ECID_MAX_BYTES);
        return props;
    }

    private static void setClientInfo(Connection conn, Properties props) throws SQLException {
        if (PoolInjector.setClientInfoIfDeferred(conn, props)) {
            return;
        }

        conn.setClientInfo(props);
    }

    private static void setProperty(Properties props, String name, CharSequence value, int maxBytes) {
        // A null value leaves the property unset instead of storing an empty string. For example,
        // a request with no remote user sends no client id.
        if (value == null) {
            return;
        }

        // The value is passed through Text.truncate with its property's byte limit, for example 32
        // for the action or 48 for the module, before it is stored as a string.
        value = Text.truncate(value, maxBytes);
        props.setProperty(name, value.toString());
    }

}
