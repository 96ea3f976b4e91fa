/*
 * Keeps the JSON metadata document for each object service so the column query runs only on a
 * cache miss. The servlet builds a MetadataCatalogRequest carrying the statement, service,
 * connection, link builder and JSON streams, and calls getObjectMetadata; the Guava loading cache
 * looks it up, and on a miss the inner loader queries the table's columns, aliases their names and
 * writes a document with name, primarykey, members and links. Cache settings come from the
 * injected catalog configuration, and one instance serves the application.
 */
package oracle.dbtools.rest.metadata.catalog;

import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import jakarta.inject.Inject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.cache.CacheConfigurations;
import oracle.dbtools.common.aliasing.AliasingGenerator;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;

@Provides
@ApplicationScoped
public class MetadataCatalogCache {

  private final LoadingCache<MetadataCatalogRequest, String> catalogCache;

  @Inject
  public MetadataCatalogCache(CacheConfigurations cacheConfs) {
    this.catalogCache = cacheConfs.catalog().<MetadataCatalogRequest, String>cacheBuilder()
        .build(new CacheLoaderForMetadataCatalog());
  }

  private LoadingCache<MetadataCatalogRequest, String> getCatalogCache() {
    return catalogCache;
  }

  public String getObjectMetadata(MetadataCatalogRequest catalogRequestEntity) throws SQLException {
    // On a miss the loader runs inside this call; Guava's getUnchecked wraps a checked exception
    // thrown by the loader in an UncheckedExecutionException.
    String objectCatalog = getCatalogCache().getUnchecked(catalogRequestEntity);
    return objectCatalog;
  }

  protected long size() {
    // Guava applies pending evictions lazily; cleaning up first keeps expired entries out of the
    // count.
    catalogCache.cleanUp();
    return catalogCache.size();
  }

  private final class CacheLoaderForMetadataCatalog extends CacheLoader<MetadataCatalogRequest, String> {
    @Override
    public String load(MetadataCatalogRequest catalogRequestEntity) throws IOException {
      return object(catalogRequestEntity);
    }
    
    private String object(MetadataCatalogRequest metadataRequest) throws IOException {
      Statement object = metadataRequest.getStatement();
      MetadataCatalogItemsServlet.Service service = metadataRequest.getService();
      JDBCStatements jdbc = metadataRequest.getJdbc();
      Connection conn = metadataRequest.getConn();
      CatalogHyperlinks links = metadataRequest.getLinks();
      JSONStreams jsonStreams = metadataRequest.getJsonStreams();
      UriRequest uri = metadataRequest.getURI();

      final ByteArrayOutputStream bos = new ByteArrayOutputStream();
      List<String> primaryKeys = new ArrayList<>();
      // LinkedHashMap keeps the query's column_id order, so members are written in table column
      // order.
      Map<String, String> members = new LinkedHashMap<>();
      Map<String, String> vectorInfos = new HashMap<>();
      Map<String, String> memberAliasing = new HashMap<>();
      // retrieve primary keys and members
      try (BindableQuery query = jdbc.query(conn, object);) {
        ImmutableMap<String, Object> parameters = Immutables.<String, Object>maps().builder()
            .add("table_name", service.source).build();
        query.bind(parameters);
        try (ResultSet rs = query.executeQuery();) {
          while (rs.next()) {
            String column = rs.getString("column_name");
            // Each column is entered with a null value; generateAliasings below takes this whole
            // map and returns the map that the alias lookups use.
            memberAliasing.put(column, null); // provision for aliasing of column names
            String datatype = rs.getString("data_type");
            String vectorInfo = rs.getString("VECTOR_INFO");
            // is_pk_field counts the primary-key constraints holding this column, so any value
            // above zero marks a key column; keys keep the column order of the query.
            int count = rs.getInt("is_pk_field");
            if (count > 0) {
              primaryKeys.add(column);
            }
            members.put(column, datatype);
            // VECTOR_INFO is null for columns without vector data and for every column when the
            // servlet used the fallback query; then no vectorInfo property is written.
            if (vectorInfo != null) {
              vectorInfos.put(column, vectorInfo);
            }
          }
          memberAliasing = AliasingGenerator.ALIASINGGENERATOR.generateAliasings(AliasingGenerator.NAME2ALIASING,
              memberAliasing);
        }
      } catch (SQLException e) {
        throw JDBCServletResponseExceptions.handle(e);
      }
      String path = service.path;
      // Items differ from collections in two links: the canonical link gets the item suffix and no
      // describes link is written.
      boolean isItem = MetadataCatalogItemsServlet.ServiceType.OBJECT_ITEM == service.type;
      final JSONWriter json = jsonStreams.jsonWriter(bos);
      json.startObject();
      json.property("name", service.name);
      json.propertyName("primarykey");
      json.startArray();
      {
        for (String primaryKey : primaryKeys) {
          json.value(AliasingGenerator.getAlias(memberAliasing, primaryKey));
        }
      }
      json.endArray();
      json.propertyName("members");
      json.startArray();
      {
        for (Map.Entry<String, String> member : members.entrySet()) {
          json.startObject();
          json.property("name", AliasingGenerator.getAlias(memberAliasing, member.getKey()));
          json.property("type", member.getValue());
          if (vectorInfos.containsKey(member.getKey())) {
            json.property("vectorInfo", vectorInfos.get(member.getKey()));
          }
          json.endObject();
        }
      }
      json.endArray();
      json.propertyName("links");
      json.startArray();
      {
        {
          json.startObject();
          // link to metadata-catalog
          json.property("rel", "collection");
          json.property("href", uri.resolveLocation(links.metadataCatalog()));
          json.property("mediaType", ContentTypes.JSON.mediaType());
          json.endObject();
        }
        {
          json.startObject();
          // link to metadata-catalog
          json.property("rel", "canonical");
          // For example a path of /hr/emp/ with isItem true gives ^/metadata-catalog/hr/emp/item
          // before the URI resolves it.
          json.property("href", uri.resolveLocation(links.metadataCatalog(path, isItem)));
          json.property("mediaType", ContentTypes.JSON.mediaType());
          json.endObject();
        }
        {
          // link to open api
          json.startObject();
          json.property("rel", "alternate");
          // A base path of exactly / maps to ^/open-api-catalog/openapi.json; any other base path
          // is appended as it is.
          json.property("href", uri.resolveLocation(links.openApiCatalog(service.basePath)));
          json.property("mediaType", ContentTypes.OPEN_API_JSON.mediaType());
          json.endObject();
        }
        {
          if (!isItem) {
            json.startObject();
            // link to the described resource
            json.property("rel", "describes");
            json.property("href", uri.resolveLocation(links.describes(path)));
            json.endObject();
          }
        }
      }
      json.endArray();
      json.endObject();
      json.flush();
      // The writer was flushed just above, so all buffered JSON is in the byte stream before it
      // becomes the cached string.
      return bos.toString();
    }
    
  }
}
