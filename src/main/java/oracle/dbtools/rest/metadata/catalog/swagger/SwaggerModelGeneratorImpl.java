/*
 * Picks the Swagger 2.0 generator for requests that accept its vendor media type, loads module
 * metadata through the injected loader, and adds the securityDefinitions object to the document
 * that the inherited generation writes. Security schemes are written only when the inherited
 * containsSecuredEndpoints flag is set, and they use the inherited authorizationURL and tokenURL.
 */
package oracle.dbtools.rest.metadata.catalog.swagger;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.rest.metadata.catalog.swagger.types.ORDSTypes;
import oracle.dbtools.rest.resource.modules.ResourceModulePatterns;
import oracle.dbtools.url.mapping.metadata.MetadataLoader;
import oracle.dbtools.url.mapping.metadata.OrdsMetadataLoader;

/**
 * Writes API descriptions in the Swagger 2.0 format, for clients that ask for it in their Accept
 * header; with the security schemes its operations refer to (Basic authentication and the OAuth2
 * implicit, authorization code and client credentials flows).
 */
@Provides(SwaggerModelGenerator.class)
public class SwaggerModelGeneratorImpl extends SwaggerModelGeneratorBase {
    /** The media type Swagger 2.0 descriptions are asked for with */
    static final String SWAGGER_2_JSON = "application/vnd.oai.openapi+json;version=2.0";

    /**
     * Kept apart from the dependencies handed to the base class; getMetadataLoader asks it for a
     * loader on each call.
     */
    private final OrdsMetadataLoader ordsMetadataLoader;

    @Inject
    public SwaggerModelGeneratorImpl(@Named("ords") final Connection conn, final JDBCStatements jdbc,
            final Statements stmts, final JSONStreams json, final ResourceModulePatterns routes,
            final BindExtractor bindExtractor, final SQLParameters sqlParams, final ORDSTypes types,
            final SecurityChecker security, final Log log, final OrdsMetadataLoader metadataLoader) {
        super(conn, jdbc, stmts, json, routes, bindExtractor, sqlParams, types, security, log);
        this.ordsMetadataLoader = metadataLoader;
    }

    @Override
    public MetadataLoader getMetadataLoader() {
        return ordsMetadataLoader.get();
    }

    @Override
    public boolean canTransformRequest(final HttpServletRequest request) {
        return isAccepted(request, SWAGGER_2_JSON);
    }

    @Override
    protected void setResponseContentType(final HttpServletResponse response) {
        // Declared as plain JSON, not as the vendor media type that the request was matched on.
        response.setContentType(ContentTypes.JSON.mediaType());
    }

    @Override
    protected void writeSecurityDefinitions(final JSONWriter json) {
        // With no secured endpoints the securityDefinitions property is left out entirely rather
        // than written as an empty object.
        if (!containsSecuredEndpoints) {
            return;
        }
        json.propertyName("securityDefinitions");
        json.startObject();
        // Basic authentication needs nothing beyond its type.
        json.propertyName("BasicAuth");
        json.startObject();
        json.property("type", "basic");
        json.endObject();
        // Each flow gets only the URLs it uses: implicit has no token URL, client credentials
        // (application) has no authorization URL, and access code has both.
        oauth2(json, "OAuth2Implicit", "implicit", authorizationURL, null);
        oauth2(json, "OAuth2Code", "accessCode", authorizationURL, tokenURL);
        oauth2(json, "OAuth2ClientCredentials", "application", null, tokenURL);
        json.endObject();
    }

    /**
     * A null URL leaves its property out, so a null inherited URL also drops it from the access
     * code scheme.
     */
    private static void oauth2(final JSONWriter json, final String name, final String flow, final String authorizationUrl,
            final String tokenUrl) {
        json.propertyName(name);
        json.startObject();
        json.property("type", "oauth2");
        json.property("flow", flow);
        if (authorizationUrl != null) {
            json.property("authorizationUrl", authorizationUrl);
        }
        if (tokenUrl != null) {
            json.property("tokenUrl", tokenUrl);
        }
        // Scopes are always written, as an empty object, since no scopes are named here.
        json.propertyName("scopes");
        json.startObject();
        json.endObject();
        json.endObject();
    }
}
