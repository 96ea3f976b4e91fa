package oracle.dbtools.rest.metadata.catalog;

import java.sql.Connection;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.json.JSONStreams;

/**
 * A request for the metadata of a REST enabled object, and what is needed to answer it. As the
 * key of the metadata catalog cache, requests are equal when they are for the same service path,
 * kind and object under the same context path (which names the schema), whatever their connection.
 */
public class MetadataCatalogRequest {
    private final UriRequest uri;
    private final Statement statement;
    private final MetadataCatalogItemsServlet.Service service;
    private final JDBCStatements jdbc;
    private final Connection conn;
    private final CatalogHyperlinks links;
    private final JSONStreams jsonStreams;

    public MetadataCatalogRequest(final HttpServletRequest request, final Statement statement,
            final MetadataCatalogItemsServlet.Service service, final JDBCStatements jdbc, final Connection conn,
            final CatalogHyperlinks links, final JSONStreams jsonStreams) {
        // The URI view is taken once, from the request as it is at construction, so equals and
        // hashCode always see the same context path.
        this.uri = UriRequest.uriRequest(request);
        this.statement = statement;
        this.service = service;
        this.jdbc = jdbc;
        this.conn = conn;
        this.links = links;
        this.jsonStreams = jsonStreams;
    }

    public Statement getStatement() {
        return statement;
    }

    public MetadataCatalogItemsServlet.Service getService() {
        return service;
    }

    public JDBCStatements getJdbc() {
        return jdbc;
    }

    public Connection getConn() {
        return conn;
    }

    public CatalogHyperlinks getLinks() {
        return links;
    }

    public JSONStreams getJsonStreams() {
        return jsonStreams;
    }

    public UriRequest getURI() {
        return uri;
    }

    /**
     * The statement, connection, JDBC helper, links and streams play no part in equality. Two
     * requests on different connections therefore hit the same cache entry. The service must not
     * be null, or this throws NullPointerException.
     */
    @Override
    public boolean equals(final Object obj) {
        if (!(obj instanceof MetadataCatalogRequest)) {
            return false;
        }
        final MetadataCatalogRequest other = (MetadataCatalogRequest) obj;
        return Objects.equals(uri.getContextPathURI(), other.uri.getContextPathURI())
                && Objects.equals(service.path, other.service.path) && service.type == other.service.type
                && Objects.equals(service.source, other.service.source);
    }

    /**
     * This uses the same four values as equals, so the two stay consistent; change both together.
     */
    @Override
    public int hashCode() {
        return Objects.hash(uri.getContextPathURI(), service.path, service.type, service.source);
    }
}
