/*
 * Exposes the GraphQL endpoint: GET returns the schema definition built from web-service metadata
 * for the caller, and POST runs the request body as a query through the GraphQL engine, which
 * writes results straight to the response. Both paths first refuse service when the feature level
 * is DISABLE_ALL, then take the cached schema for the shared connection and turn it into metadata
 * for the request's principal. When a POST query's validator reports errors, the schema is
 * refreshed for the objects it named and access is checked again. The query then runs a second
 * time or is rejected as forbidden. SQL failures, and on POST also I/O failures, become HTTP
 * errors after a marker header is added.
 */
package oracle.dbtools.graphql;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.auth.principal.PartyPrincipal;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.util.GraphQLConfigurationLevel;
import oracle.dbtools.connection.ORDSConnection;
import oracle.dbtools.graphql.engine.GraphQLEngineContext;
import oracle.dbtools.http.errors.DisabledException;
import oracle.dbtools.http.errors.ForbiddenException;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions;
import oracle.dbtools.http.servlet.HttpServletRequestPrincipal;
import oracle.dbtools.json.JSONStreamsProvider;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.CrossOriginSharingPolicy;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.io.IOStreams;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;
import oracle.dbtools.request.ORDSRequest;
import oracle.dbtools.rest.schema.WebServiceSchemaCache;
import oracle.dbtools.rest.schema.metadata.WebServiceSchema;
import oracle.dbtools.validator.EnabledObject;
import oracle.dbtools.validator.Validator;

/**
 * GraphQL endpoint
 */
@Dispatches(
        @PathTemplate(
                value = "/_/graphql",
                cors = CrossOriginSharingPolicy.DENY,
                accepts = {
                        "application/json"
                },
                methods = {
                        "GET",
                        "POST"
                }
        )
)
@Provides(HttpServlet.class)
public class GraphQLServlet extends HttpServletBase {
    // Built once from the injected connection and shared by every request this servlet handles;
    // its underlying Connection is what the schema cache reads from.
    private final ORDSConnection connection;
    private final GraphQLEngineContext graphQLEngine;
    private final JSONStreams jsonStreams;
    private final Log log;
    // Maximum query nesting, from the feature.graphql.max.nesting.depth setting, handed to the
    // engine on each run.
    private final int maxDepthLimit;
    // DISABLE_ALL shuts this endpoint; the value is also passed to the engine on every call.
    private final GraphQLConfigurationLevel configurationLevel;
    private final IOStreams streams;
    private final WebServiceSchemaCache webServiceSchemaCache;
    private static final long serialVersionUID = 6174714391093777177L;

    @Inject
    GraphQLServlet(
            Log log,
            @Named("ords") Connection conn,
            @Named("feature.graphql.max.nesting.depth") int maxDepthLimit,
            @Named("feature.graphql") GraphQLConfigurationLevel graphQLConfigurationLevel,
            IOStreams streams,
            WebServiceSchemaCache webServiceSchemaCache,
            GraphQLEngineContext graphQLEngineContext,
            JSONStreams jsonStreams) {

        this.log = log;
        this.graphQLEngine = graphQLEngineContext;
        this.connection = new ORDSConnection(conn);
        this.streams = streams;
        this.maxDepthLimit = maxDepthLimit;
        this.configurationLevel = graphQLConfigurationLevel;
        this.webServiceSchemaCache = webServiceSchemaCache;
        this.jsonStreams = jsonStreams;
    }

    /**
     * Process a GET request by returning the schema definition
     *
     * @param req  the request
     * @param resp the response
     * @throws ServletException an exception occurred
     * @throws IOException      an error writing occurred
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // The content type is set before the engine receives the response, since the engine writes
        // the body itself.
        resp.setContentType(ContentTypes.JSON.mediaType());
        PartyPrincipal partyPrincipal = getPartyPrincipal(req);
        try {
            checkIfGraphQLFeatureIsEnabled();
            // Only the cached schema is used here; GET has no refresh-and-retry step like doPost.
            WebServiceSchema schema = webServiceSchemaCache.getWebServiceSchema(connection.getConnection());
            String webServiceMetadata = schema.getWebServiceMetadata(jsonStreams, partyPrincipal);
            this.graphQLEngine.getSchemaDefinition(webServiceMetadata, connection, resp, configurationLevel);
        } catch (SQLException e) {
            // The header goes on the response before JDBCServletResponseExceptions translates the
            // SQL error into an HTTP error.
            addGraphQLHeader(resp);
            throw JDBCServletResponseExceptions.handle(e);
        }
    }

    /**
     * Execute a GraphQL query, retrying once with a refreshed schema if the query
     * refers to objects missing from the cached schema.
     *
     * @param req  Request (must be a POST request)
     * @param resp Response (for writing the GraphQL query results)
     * @throws ServletException servlet exception
     * @throws IOException      io exception
     */
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Execute GraphQL query against database.
        resp.setContentType(ContentTypes.GRAPHQL.mediaType());
        // Introspection is allowed only when the request carries an authenticated principal.
        boolean enableInstrospectionQuery = enableInstrospectionQuery(req);
        PartyPrincipal partyPrincipal = getPartyPrincipal(req);
        try {
            checkIfGraphQLFeatureIsEnabled();
            WebServiceSchema schema = webServiceSchemaCache.getWebServiceSchema(connection.getConnection());
            String webServiceMetadata = schema.getWebServiceMetadata(
                    new JSONStreamsProvider(),
                    partyPrincipal
            );
            // The raw request body is the GraphQL query text, read through the injected IOStreams.
            String gqlQuery = new ORDSRequest(req, streams).getBody();
            // First attempt runs against the cached metadata; false here and true on the second
            // run tell the engine which attempt this is. The returned validator's enabled-object
            // keys drive the refresh below.
            Validator queryValidator = graphQLEngine.executeQuery(
                    gqlQuery,
                    webServiceMetadata,
                    resp,
                    false,
                    maxDepthLimit,
                    connection,
                    enableInstrospectionQuery,
                    configurationLevel
            );
            if (queryValidator.hasErrors()) {
                // Per the method contract, errors mean the query named objects missing from the
                // cached schema. The schema is therefore reloaded for just the object names the
                // validator collected.
                WebServiceSchema updatedSchema = webServiceSchemaCache.refreshWebServiceSchema(
                        connection.getConnection(),
                        queryValidator.getEnabledObjects().keySet()
                );
                Validator forbiddenObjects = new Validator();
                // Access is checked again only for objects that now exist in the refreshed schema,
                // and an object still absent does not block the retry. Example: a query names A
                // and B, only A is now present, and the principal cannot access A; the request is
                // rejected with A listed.
                for (EnabledObject enabledObject : queryValidator.getEnabledObjects().values()) {
                    String objectName = enabledObject.getName();
                    if (updatedSchema.containsEnabledObject(objectName)) {
                        if (!updatedSchema.canAccess(enabledObject.getName(), partyPrincipal)) {
                            forbiddenObjects.addMissingEnabledObject(objectName);
                        }
                    }
                }
                // With nothing forbidden, the query runs once more with metadata from the
                // refreshed schema. Its validator is not inspected, so there is no further retry.
                if (!forbiddenObjects.hasErrors()) {
                    String updatedWebServiceMetadata = updatedSchema.getWebServiceMetadata(
                            new JSONStreamsProvider(),
                            partyPrincipal
                    );
                    graphQLEngine.executeQuery(
                            gqlQuery,
                            updatedWebServiceMetadata,
                            resp,
                            true,
                            maxDepthLimit,
                            connection,
                            enableInstrospectionQuery,
                            configurationLevel
                    );
                } else {
                    if (forbiddenObjects.hasErrors()) {
                        addGraphQLHeader(resp);
                        // At least one object exists but is off-limits to this principal; the
                        // message carries the forbidden objects collected above.
                        throw new ForbiddenException(
                                Reason.reason(
                                        "query",
                                        new TranslatableMessage(
                                                GraphQLMessages.class,
                                                "ForbiddenRESTEnabledObject",
                                                "",
                                                forbiddenObjects.getEnabledObjects().values()
                                        )
                                )
                        );
                    }
                }
            }
        } catch (SQLException e) {
            addGraphQLHeader(resp);
            throw JDBCServletResponseExceptions.handle(e);
        } catch (IOException e) {
            addGraphQLHeader(resp);
            throw new InternalServerException(e);
        }
    }

    // Adds a header with the value "true" to responses from this endpoint; each caller adds it
    // just before throwing an error.
    private void addGraphQLHeader(HttpServletResponse resp) {
        resp.addHeader("X-ORDS_GRAPHL", Boolean.TRUE.toString());
    }

    private boolean enableInstrospectionQuery(HttpServletRequest request) {
        if (HttpServletRequestPrincipal.principal(request) != null) {
            return true;
        } else {
            return false;
        }
    }

    // Returns null when the request has no authenticated principal, and that same value feeds both
    // metadata building and access checks.
    private PartyPrincipal getPartyPrincipal(HttpServletRequest request) {
        PartyPrincipal partyPrincipal = HttpServletRequestPrincipal.principal(request);
        return partyPrincipal;
    }

    // Only DISABLE_ALL blocks this endpoint; DISABLE_GRAPHIQL switches off the editor servlet but
    // leaves GraphQL queries served here.
    private void checkIfGraphQLFeatureIsEnabled() {
        if (this.configurationLevel == GraphQLConfigurationLevel.DISABLE_ALL) {
            throw new DisabledException();
        }
    }
}
