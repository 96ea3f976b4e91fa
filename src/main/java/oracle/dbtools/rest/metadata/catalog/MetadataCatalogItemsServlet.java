/*
 * Serves metadata-catalog entries for paths below /metadata-catalog/. doGet turns the matched path
 * into a Service by comparing it with the route patterns of the services the metadata loader
 * knows, and answers 404 when none matches. Object services, as a collection or a single item, get
 * a JSON document built and cached by MetadataCatalogCache; other services are rendered as a
 * catalog item by the JDBC item resource. The column query is built once in the constructor,
 * choosing its VECTOR_INFO column by the database major version.
 */
package oracle.dbtools.rest.metadata.catalog;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.io.Writer;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.rest.resource.generator.BuiltInResourceGenerators;
import oracle.dbtools.rest.resource.jdbc.JDBCCollectionResources;
import oracle.dbtools.rest.resource.jdbc.JDBCItemResource;
import oracle.dbtools.rest.resource.modules.ResourceModulePatterns;
import oracle.dbtools.url.mapping.metadata.MetadataLoader;
import oracle.dbtools.url.mapping.metadata.OrdsMetadataLoader;

@Provides
@Dispatches(@PathTemplate("/metadata-catalog/:path*"))
public class MetadataCatalogItemsServlet extends HttpServlet {

  /**
   * The one connection passed to every query here and to each cache request; also read once at
   * construction for the database version.
   */
  private final Connection conn;

  private final JDBCItemResource item;
  private final JDBCStatements jdbc;
  private final JSONStreams json;
  /**
   * Shared with the cache loader through each MetadataCatalogRequest, so both build links the same
   * way.
   */
  private final CatalogHyperlinks links = new CatalogHyperlinks();
  private final Statement object;
  private final PathTemplates paths;
  private final ResourceModulePatterns routes;
  private final MetadataCatalogCache catalogCache;
  private final OrdsMetadataLoader metadataLoader;
  // this query MUST retrieve the primary keys
  private static final String OBJECT_TEMPLATE = "SELECT /*+ opt_param('container_data', 'CURRENT_DICTIONARY') */ t.column_name, %s t.data_type, "
      + "(SELECT /*+ opt_param('container_data', 'CURRENT_DICTIONARY') */ count(*) FROM user_cons_columns cc, user_constraints c WHERE c.constraint_type = 'P' AND "
      + "cc.table_name = t.table_name AND cc.column_name = t.column_name AND c.constraint_name = cc.constraint_name) is_pk_field "
      + "FROM user_tab_columns t, ORDS_METADATA.user_ords_enabled_objects o WHERE t.table_name = o.parsing_object "
      + "AND t.table_name = :table_name order by t.column_id";

  /**
   * Both variants yield a column named VECTOR_INFO followed by a comma to fill the %s slot, so the
   * cache loader can read that column by name on any database version.
   */
  private static final String VECTOR_INFO_METADATA = "t.VECTOR_INFO, ";
  private static final String VECTOR_INFO_METADATA_FALLBACK = "CAST(NULL AS VARCHAR2(4000)) AS VECTOR_INFO, ";
  private static final int DB_VERSION_WITH_VECTOR_INFO_COLUMN = 23;

  private static final long serialVersionUID = 653007099592405407L;

  @Inject
  public MetadataCatalogItemsServlet(@Named("ords") Connection conn, JDBCStatements jdbc, Statements stmts,
      ResourceModulePatterns routes, PathTemplates paths, JDBCCollectionResources resources, JSONStreams json,
      MetadataCatalogCache catalogCache, OrdsMetadataLoader metadataLoader) {
    this.conn = conn;
    this.jdbc = jdbc;
    // The query text is fixed here for the servlet's lifetime, so the version check runs once.
    this.object = stmts.query().append(getObjectQuery()).parameter("id", Number.class).build();
    this.routes = routes;
    this.paths = paths;
    this.item = resources.item().itemFilter(new ConcreteResource(routes)).parent(links.metadataCatalog()).build();
    this.json = json;
    this.catalogCache = catalogCache;
    this.metadataLoader = metadataLoader;
  }

  private String getObjectQuery() {
    try {
      // A major version of 23 or higher takes the real VECTOR_INFO column; 19, say, takes the NULL
      // column.
      return String.format(OBJECT_TEMPLATE, conn.getMetaData().getDatabaseMajorVersion() >= DB_VERSION_WITH_VECTOR_INFO_COLUMN
        ? VECTOR_INFO_METADATA
        : VECTOR_INFO_METADATA_FALLBACK);
    } catch (SQLException e) {
      // If we can not query database version for some reason, fallback to empty vector info column
      return String.format(OBJECT_TEMPLATE, VECTOR_INFO_METADATA_FALLBACK);
    }
  }

  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    // A slash is prepended before comparing with service route patterns, so a parameter hr/emp/ is
    // looked up as /hr/emp/.
    String path = "/" + paths.matchedTemplate(request).parameters().get("path");
    final Service service = service(path);

    if (service == null) {
      throw new NotFoundException();
    }

    // handle the different types of catalog/schema metadata
    switch (service.type) {
    case OBJECT_ITEM:
    case OBJECT_COLLECTION:
      object(request, response, service);
      break;
    default:
      module(request, response, service);
    }
  }

  private void module(HttpServletRequest request, HttpServletResponse response, final Service service)
      throws IOException {
    // Wraps the single matched service as a result set exposing base_path and pattern, which the
    // item resource renders as the response body.
    ResultSet rs = new ServiceResultSet(List.of(service.service), conn, List.of("base_path", "pattern"));
    response.setContentType(ContentTypes.JSON.mediaType());
    item.generate(request, response, rs);
  }

  private void object(HttpServletRequest request, HttpServletResponse response, final Service service)
      throws IOException {

    // Bundles everything the cache loader needs; this entity is also the cache key.
    MetadataCatalogRequest catalogRequestEntity = new MetadataCatalogRequest(request, object, service, jdbc, conn,
        links, json);

    String JSON_METADATA;
    try {
      JSON_METADATA = catalogCache.getObjectMetadata(catalogRequestEntity);
      Writer writer = response.getWriter();
      writer.append(JSON_METADATA);
      response.setContentType(ContentTypes.JSON.mediaType());
      response.flushBuffer();
    } catch (SQLException e) {
      throw JDBCServletResponseExceptions.handle(e);
    }
  }

  private Service service(String path) {
    // Services are tried in list order and the first match wins; null means no service fits and
    // doGet answers 404.
    List<MetadataLoader.Service> services = metadataLoader.get().getServices(path);
    for (MetadataLoader.Service s : services) {
      final String basePath = s.basePath();
      final String pattern = s.pattern();
      final String routePattern = routes.servicePattern(basePath, pattern).toString();
      // Does not depend on the service, so every iteration gets the same value: the path without
      // its trailing item suffix, or null when it has none.
      final String itemObjectPath = links.isItemMetadata(path);
      final String name = s.name();
      final Number id = s.handlerId();
      final String sourceType = s.sourceType();
      final boolean isObjectResource = BuiltInResourceGenerators.isObjectGenerator(sourceType);
      if (isObjectResource) {
          // For example /hr/emp/item gives an item path of /hr/emp/; if a service's route pattern
          // is /hr/emp/ it matches as OBJECT_ITEM, while /hr/emp/ itself matches as
          // OBJECT_COLLECTION. When itemObjectPath is null the item comparison is false, since
          // equals never matches null.
          if (itemObjectPath == null && routePattern.equals(path)) {
            return new Service(ServiceType.OBJECT_COLLECTION, name, basePath, path, id, s.source(), s);
          }
          else if (routePattern.equals(itemObjectPath)) {
            return new Service(ServiceType.OBJECT_ITEM, name, basePath, itemObjectPath, id, s.source(), s);
          }
        } else {
          // Non-object services match only on the exact path; an item suffix gives them no special
          // handling.
          if (routePattern.equals(path)) {
            return new Service(ServiceType.MODULE, name, basePath, path, id, s.source(), s);
          }
        }
    }
    return null;
  }

  public static enum ServiceType {
      MODULE, OBJECT_COLLECTION, OBJECT_ITEM
  }

  /**
   * Result of matching a path: the kind of entry, the path that matched (item suffix removed for
   * items), the source the cache query binds as table_name, and the loader's own service record.
   */
  public static class Service {
    final Number id;
    final String name;
    final String basePath;
    final String path;
    final String source;
    final ServiceType type;
    final MetadataLoader.Service service;

    Service(ServiceType type, String name, String basePath, String path, Number id, String source, MetadataLoader.Service service) {
      this.type = type;
      this.name = name;
      this.basePath = basePath;
      this.path = path;
      this.id = id;
      this.source = source;
      this.service = service;
    }
  }
}
