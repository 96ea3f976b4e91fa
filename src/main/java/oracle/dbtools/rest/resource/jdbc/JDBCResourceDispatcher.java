/*
 * Decides whether a request's path belongs to a published REST service and, if so, hands the
 * request to the entity tag generator. canDispatch loads the services matching the path info,
 * builds route metadata from them, and lets JDBCDispatchMetaData score the request. service then
 * receives that score: a score carrying allowed methods is rejected, and any other is passed as a
 * ResourceHandlerScore to the EntityTagGenerator acquired from the request's services. Each route
 * method carries a JDBCChosenResource whose pagination and editability are worked out in chosen.
 */
package oracle.dbtools.rest.resource.jdbc;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.dispatch.DispatchableResourceType;
import oracle.dbtools.http.dispatch.DispatchMetaData;
import oracle.dbtools.http.dispatch.HasAllowedMethods;
import oracle.dbtools.http.dispatch.MethodMetaData;
import oracle.dbtools.http.dispatch.PathTemplateMetaData;
import oracle.dbtools.http.errors.MethodNotAllowedException;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.http.servlet.DispatchableServlet;
import oracle.dbtools.http.servlet.ServletRequests;
import oracle.dbtools.ocs.configuration.ConfigEnums;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.rest.resource.generator.ResourceGenerators;
import oracle.dbtools.rest.resource.generator.etag.EntityTagGenerator;
import oracle.dbtools.rest.resource.modules.ResourceHandlerScore;
import oracle.dbtools.rest.resource.modules.ResourceModulePatterns;
import oracle.dbtools.rest.resource.pagination.impl.PaginationMetadataImpl;
import oracle.dbtools.url.mapping.metadata.ConfigMetadataLoader;
import oracle.dbtools.url.mapping.metadata.MetadataLoader;
import oracle.dbtools.url.mapping.metadata.OrdsMetadataLoader;

/**
 * Dispatches the requests of a schema to the handlers of its published REST services (module
 * handlers and the operations of REST enabled objects): the services whose base path starts the
 * request's path are routed by their patterns and methods, the chosen handler's generator metadata
 * is read, and the generator of its source type answers the request, with the entity tag of its
 * template ({@link EntityTagGenerator}).
 */
@Provides(DispatchableServlet.class)
public class JDBCResourceDispatcher implements DispatchableServlet {
    private final OrdsMetadataLoader metadataLoader;
    private final ResourceModulePatterns routes;
    private final ServletRequests requests;
    private final ResourceGenerators generators;

    @Inject
    public JDBCResourceDispatcher(final OrdsMetadataLoader metadataLoader, final ResourceModulePatterns routes,
            final ServletRequests requests, final ResourceGenerators generators) {
        this.metadataLoader = metadataLoader;
        this.routes = routes;
        this.requests = requests;
        this.generators = generators;
    }

    @Override
    public DispatchScore canDispatch(final ServletRequest request) {
        // A non-HTTP request, or a path info that is null or empty, cannot match a service's base
        // path, so no routes are built.
        if (!(request instanceof HttpServletRequest)) {
            return DispatchScore.CANNOT_DISPATCH;
        }
        final String path = ((HttpServletRequest) request).getPathInfo();
        if (path == null || path.isEmpty()) {
            return DispatchScore.CANNOT_DISPATCH;
        }
        // An empty list means no service's base path starts this path, and the request is
        // declined.
        final List<MetadataLoader.Service> services = metadataLoader.get().getServices(path);
        if (services.isEmpty()) {
            return DispatchScore.CANNOT_DISPATCH;
        }
        return new JDBCDispatchMetaData(requests, dispatchMetaData(services)).canDispatch(request);
    }

    @Override
    public void service(final DispatchScore score, final ServletRequest request, final ServletResponse response)
            throws ServletException, IOException {
        // A score with allowed methods is turned into a MethodNotAllowedException listing those
        // methods, instead of calling a generator.
        if (score instanceof HasAllowedMethods) {
            throw new MethodNotAllowedException(((HasAllowedMethods) score).allowedMethods());
        }
        // Any other score is cast to ResourceHandlerScore. The EntityTagGenerator is acquired from
        // the services of this request.
        requests.services(request).acquire(EntityTagGenerator.class).generate((ResourceHandlerScore) score,
                (HttpServletRequest) request, (HttpServletResponse) response);
    }

    /**
     * The routes of the services: one path template per pattern, one method per handler, each
     * handled by the service's chosen resource.
     */
    private DispatchMetaData dispatchMetaData(final List<MetadataLoader.Service> services) {
        // Templates are keyed by the pattern's text, so services sharing a pattern, such as GET
        // and POST on one route, become methods of a single template. LinkedHashMap keeps the
        // order in which each pattern first appears.
        final Map<String, PathTemplateMetaData.Builder> templates = new LinkedHashMap<>();
        for (final MetadataLoader.Service service : services) {
            final RoutePattern pattern = routes.servicePattern(service.basePath(), service.pattern());
            final PathTemplateMetaData.Builder template = templates.computeIfAbsent(pattern.toString(),
                    p -> PathTemplateMetaData.builder(pattern));
            template.add(new MethodMetaData(service.method().name(), chosen(service, pattern)));
            // Only the first listed privilege of a service is passed to its template. A service
            // whose privileges are null or empty adds none.
            if (service.privileges() != null && !service.privileges().isEmpty()) {
                template.requiresPrivilege(service.privileges().get(0).name());
            }
        }
        final DispatchMetaData.Builder builder = DispatchMetaData.builder();
        builder.type(DispatchableResourceType.USER_ENABLED_RESOURCE);
        for (final PathTemplateMetaData.Builder template : templates.values()) {
            builder.pathTemplate(template.build());
        }
        return builder.build();
    }

    private JDBCChosenResource chosen(final MetadataLoader.Service service, final RoutePattern pattern) {
        // The pagination strategy depends only on the service's source type, through the generator
        // registered for it.
        final PaginationStrategy strategy = generators.paginationStrategy(service.sourceType());
        // a paged handler without a page size of its own or of its module gets the default size
        final long limit = service.itemPerPage() <= 0 && PaginationStrategy.paginated(strategy)
                ? ConfigMetadataLoader.DEFAULT_ITEM_PER_PAGE : service.itemPerPage();
        // With itemPerPage 0 and a paginated strategy, limit is DEFAULT_ITEM_PER_PAGE. With
        // itemPerPage 0 and a strategy that is not paginated, limit stays 0. With itemPerPage 10,
        // limit is 10.
        final PaginationMetadata pagination = new PaginationMetadataImpl(limit, strategy);
        // Only TABLE and DUALITYVIEW objects are editable. Module handlers, whose object type is
        // null, never are.
        final boolean editable = service.objectType() == ConfigEnums.DatabaseObjectType.TABLE
                || service.objectType() == ConfigEnums.DatabaseObjectType.DUALITYVIEW;
        return new JDBCChosenResource(service, pattern, pagination, editable);
    }
}
