/*
 * Serves the GraphiQL editor under /_/graphiql: a localized HTML landing page rendered from a
 * template, a JSON status check, and the editor's static files from the class path. Every GET
 * first rejects the request when the feature level is DISABLE_ALL or DISABLE_GRAPHIQL, then picks
 * a branch by the name of the matched path template. The landing page and status check also need
 * the engine to report itself usable for the current level. When it is not, they answer with
 * not-found and an internal error respectively, while static files are served either way.
 */
package oracle.dbtools.graphql;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.io.StringReader;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.locale.Localization;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.reflect.ClassLoaderResources;
import oracle.dbtools.common.resources.Resources;
import oracle.dbtools.common.resources.ResourcesContainer;
import oracle.dbtools.common.tash.TashResources;
import oracle.dbtools.common.tash.TashTemplate;
import oracle.dbtools.common.util.AssociativeArrays;
import oracle.dbtools.common.util.GraphQLConfigurationLevel;
import oracle.dbtools.graphql.engine.GraphQLEngineContext;
import oracle.dbtools.http.errors.DisabledException;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.resources.HttpResourceHandler;
import oracle.dbtools.http.resources.HttpResources;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.io.IOStreams;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

/**
 * Serves the GraphiQL editor
 */
@Dispatches(
        {
                // Route names must match the case labels in doGet; "resources" has no label of its
                // own and falls through to the static-file handler.
                @PathTemplate(
                        name = "resources",
                        value = "/_/graphiql/:resourcePath*"
                ),
                @PathTemplate(
                        name = "index",
                        value = "/_/graphiql/"
                ),
                @PathTemplate(
                        name = "status",
                        value = "/_/graphiql/status/"
                )
        }
)
@Provides(HttpServlet.class)
public class GraphiqlServlet extends HttpServletBase {
    
    private final GraphQLEngineContext graphQLEngineContext;
    private final HttpResourceHandler httpResources;
    private final Log log;
    // Class-path resources under graphiql/; both the static handler and the localized templates
    // read from this container.
    private final ResourcesContainer resources;
    private final PathTemplates pathTemplates;
    private final IOStreams streams;
    private static final String TEMPLATE_FILENAME = "index.html";
    private final GraphQLConfigurationLevel configurationLevel;
    // Key used in the Reason of the engine-not-available error.
    private static final String ERROR = "ERROR";
    private static final long serialVersionUID = -8028730644295681746L;


    @Inject
    GraphiqlServlet(
            ClassLoaderResources classLoaderResources,
            HttpResources httpResources,
            Log log,
            PathTemplates pathTemplates,
            IOStreams streams,
            @Named("feature.graphql") GraphQLConfigurationLevel graphQLConfigurationLevel,
            GraphQLEngineContext graphQLEngineContext

    ) {
        this.log = log;
        this.pathTemplates = pathTemplates;
        this.streams = streams;
        this.resources =
                ResourcesContainer.builder(classLoaderResources)
                        .base("graphiql/")
                        .build();

        // The cast gives access to service(), which resource() uses to answer static-file
        // requests.
        this.httpResources =
                (HttpResourceHandler) httpResources.serve(resources)
                        .basePath("/_/graphiql")
                        .build();
        this.configurationLevel = graphQLConfigurationLevel;
        this.graphQLEngineContext = graphQLEngineContext;
    }

    /**
     * Request handler
     *
     * @param req  request
     * @param resp response
     * @throws ServletException servlet exception
     * @throws IOException      IO exception
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        checkIfGraphiQLFeatureIsEnabled();
        PathTemplateMatch match = pathTemplates.matchedTemplate(req);
        // Checked on every request, though only the index and status branches use the result.
        boolean isGraalAvailable = graphQLEngineContext.checkValidity(this.configurationLevel);
        switch (match.name()) {
            case "index":
                if (!isGraalAvailable) {
                    // With the engine unusable, the editor page is reported as not found, with a
                    // localized GRAAL_NOT_AVAILABLE message.
                    throw new NotFoundException(Reason.reason(ERROR, new TranslatableMessage(GraphQLMessages.class, "GRAAL_NOT_AVAILABLE", "")));
                }
                serveLandingPage(req, resp);
                break;
            case "status":
                if (!isGraalAvailable) {
                    // The status route reports an unusable engine as an internal-server error
                    // instead of writing a body.
                    throw new InternalServerException();
                }
                resp.setContentType(ContentTypes.JSON.toString());
                resp.getWriter().print("{\"status\" : \"success\" }");
                resp.flushBuffer();
                break;
            default:
                resource(req, resp);
                break;
        }
    }

    /**
     * Serve the landing page
     *
     * @param req  Request
     * @param resp Response
     * @throws IOException IO exception
     */
    private void serveLandingPage(HttpServletRequest req, HttpServletResponse resp)
            throws IOException {

        // The locale is chosen from the request, and the localized view of the graphiql/ resources
        // supplies the template.
        Localization l8n = Localization.choose(req);
        Resources resources = l8n.resources(this.resources);
        TashResources templates = new TashResources(log, resources);
        // Get the template
        TashTemplate graphiql = getGraphiQLIndex(templates, req);
        // Show it to the world
        AssociativeArrays.Builder<String, String> params = AssociativeArrays.builder();
        // The template receives the caller's remote user name as its schema parameter; the servlet
        // API gives null when no user is authenticated.
        params.add("schema", req.getRemoteUser());
        StringReader text = new StringReader(graphiql.render(params.build()));
        resp.setContentType("text/html");
        // The rendered text is copied to the response writer and flushed, which commits the page.
        streams.copy(text, resp.getWriter());
        resp.flushBuffer();
    }

    /**
     * Get the GraphiQL index
     *
     * @param resources template resources
     * @param req       HTTP request
     * @return GraphiQL index
     */
    private TashTemplate getGraphiQLIndex(TashResources resources, HttpServletRequest req)
            throws IOException {
        return resources.template(TEMPLATE_FILENAME);
    }

    /**
     * Serve the resource
     *
     * @param req  Request
     * @param resp Response
     * @throws ServletException servlet exception
     * @throws IOException      IO exception
     */
    private void resource(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        // Delegates to the static-file handler built over the graphiql/ resources and mounted at
        // /_/graphiql.
        this.httpResources.service(req, resp);
    }

    private void checkIfGraphiQLFeatureIsEnabled() throws NotFoundException {
        // The editor is off for either DISABLE_ALL or DISABLE_GRAPHIQL, whereas the GraphQL
        // endpoint itself stops only for DISABLE_ALL.
        if (this.configurationLevel == GraphQLConfigurationLevel.DISABLE_ALL ||
                this.configurationLevel == GraphQLConfigurationLevel.DISABLE_GRAPHIQL) {

            throw new DisabledException();
        }
    }
}
