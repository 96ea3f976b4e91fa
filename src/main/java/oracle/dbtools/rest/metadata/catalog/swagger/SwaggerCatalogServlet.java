/*
 * Serves the open-api-catalog endpoint as a paged collection of REST services and converts posted
 * OpenAPI documents into a SQL call template. On GET, CatalogServletBase pages through services
 * and asks getCollectionResultSet for each window. It turns 1-based row_offset and row_count into
 * offset and limit for the metadata loader. On POST, SwaggerImport converts the body, and any
 * failure is reported as a bad request.
 */
package oracle.dbtools.rest.metadata.catalog.swagger;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.timing.ExecutionTimers;
import oracle.dbtools.common.timing.TimingPoint;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.resource.pagination.PaginatedRequests;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Accepts;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PageSize;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.http.annotations.RequiresPrivilege;
import oracle.dbtools.plugin.api.io.IOStreams;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.rest.RestServicesMessages;
import oracle.dbtools.rest.metadata.catalog.CatalogServletBase;
import oracle.dbtools.rest.metadata.catalog.ServiceResultSet;
import oracle.dbtools.rest.resource.jdbc.JDBCCollectionResources;
import oracle.dbtools.rest.resource.pagination.impl.PaginationMetadataImpl;
import oracle.dbtools.rest.resource.pagination.jdbc.JDBCPagination;
import oracle.dbtools.rest.swagger.SwaggerImport;
import oracle.dbtools.url.mapping.metadata.MetadataLoader;
import oracle.dbtools.url.mapping.metadata.OrdsMetadataLoader;

@Provides(HttpServlet.class)
@Dispatches(@PathTemplate("/open-api-catalog/"))
@PageSize(25)
@Accepts({"application/openapi+json","application/vnd.oai.openapi+json;version=3.0","application/json"})
public class SwaggerCatalogServlet extends CatalogServletBase {

   private static final TimingPoint METADATA_CATALOG = new TimingPoint(TimingPoint.FINE_TIMING, "Open-API Catalog");
   // Must match the @PageSize value of 25: the page size when the request gives no limit.
   private static final PaginationMetadata PAGING = new PaginationMetadataImpl(25, PaginationStrategy.ITEM_OFFSET);
   // Keys the base class puts into the params map for the requested row window.
   private static final String ROW_OFFSET = "row_offset";
   private static final String ROW_COUNT = "row_count";
   
   // Passed to every ServiceResultSet built for a page.
   private final Connection conn;
   private final IOStreams streams;

   @Inject
   SwaggerCatalogServlet(@Named("ords") Connection conn, ExecutionTimers timers,
      JDBCPagination pagination, PaginatedRequests paginated, JDBCCollectionResources resources, IOStreams streams,
      OrdsMetadataLoader metadataLoader) {
     // The base class receives the catalog timer, the paging helpers, a SwaggerResource that
     // renders rows and the metadata loader that getCollectionResultSet later reads through
     // getMetadataLoader().
     super(timers.timer(METADATA_CATALOG), pagination, paginated, PAGING, resources, new SwaggerResource(),
     metadataLoader);

     this.conn = conn;
     this.streams = streams;
   }

   @Override
   protected ResultSet getCollectionResultSet(Map<String,Object> params) {
      // row_offset is 1-based and floored at 1. row_count is the last row wanted, never below
      // rowOffset-1. With neither given, both default so that offset 0 and limit 0 are passed.
      long rowOffset = Math.max(1,asLong(params.get(ROW_OFFSET),1));
      long rowCount = Math.max( rowOffset-1,asLong(params.get(ROW_COUNT),rowOffset-1));

      // Convert the 1-based row offset to a 0-based offset
      long offset = rowOffset -1;
      // Worked example: row_offset 26 and row_count 50 give offset 25 and limit 25. The max on
      // rowCount keeps the limit at 0 or above.
      long limit = rowCount -offset;

      // Wrapped as a ResultSet with the NAME and BASE_PATH columns so the shared JDBC collection
      // rendering in the base class can page it.
      List<MetadataLoader.Service> services = getMetadataLoader().getServices(offset,limit);
      return new ServiceResultSet(services,conn,COLUMN_NAMES);
   }


   // Only Number values are converted. A null or any other type, such as a String, yields the
   // default.
   private static long asLong(Object value,long defaultValue) {
      if(value==null) {
         return defaultValue;
      } if(value instanceof Number) {
         Number num = (Number)value;
         return num.longValue();
      } else {
         return defaultValue;
      }
   }

   // Column labels exposed by each ServiceResultSet. Their order matches the values it is built to
   // return.
   private static final List<String> COLUMN_NAMES = List.of(
      "NAME",
      "BASE_PATH");


   // Restricted to authenticated users. The whole body is read as a string before conversion, so
   // an empty body is rejected before SwaggerImport runs.
   @Override
   @RequiresPrivilege(value = "oracle.dbtools.auth.privileges.builtin.Authenticated")
   protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
      String body = streams.asString(req.getInputStream());
      if ((body == null || "".equals(body)) ) {
         throw new BadRequestException(Reason.reason("request", new TranslatableMessage(RestServicesMessages.class, "EmptyPayload", "")));
      }
      SwaggerImport sm = new SwaggerImport();
      // The content type and 200 status are set only after a successful import. A failure in
      // conversion or copying falls through to the catch block.
      try {
         String callTemplate = sm.importSwagger(body);
         resp.setContentType(ContentTypes.SQL.mediaType());
         streams.copy(StreamCopy.toInputStream(callTemplate), resp.getOutputStream()); 
         resp.setStatus(HttpServletResponse.SC_OK);
         resp.flushBuffer();
         return;
      } catch (Exception nex) {
         // Every exception, whatever its cause, is reported as the same InvalidFormatException
         // bad-request reason.
         throw new BadRequestException(Reason.reason("request", new TranslatableMessage(RestServicesMessages.class, "InvalidFormatException", "")));
      }
   }


   private static final long serialVersionUID = -5436168166101826043L;
}
