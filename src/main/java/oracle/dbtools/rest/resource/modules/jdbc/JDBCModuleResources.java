/*
 * Builds resource generator metadata for a chosen REST handler. The data comes from module details
 * already attached to the service, or else from a query joining the metadata schema's module,
 * template, handler and parameter rows. Whichever row is used goes to buildMetadata, which copies
 * the etag settings, source type, MLE environment, allowed origins, the nested parameter cursor
 * and the handler source into a builder. Each parameter row passes through addParameter, which
 * resolves its data type and builds VECTOR type metadata from the parsed type string. If the
 * schema lacks the mle_env_name column, the lookup is retried once with the legacy query.
 */
package oracle.dbtools.rest.resource.modules.jdbc;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.jdbc.JDBCDataTypeFactory;
import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.plugin.api.servlet.EntityTags;
import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.raptor.datatypes.TypeMetadata;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameter;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameterImpl;
import oracle.dbtools.rest.resource.jdbc.JDBCChosenResource;
import oracle.dbtools.rest.resource.jdbc.JDBCResource;

/**
 * The module meta data for a service.
 */
@Provides
public class JDBCModuleResources implements JDBCResource {
  private final Statement chosenHandler;
  /**
   * Selects an empty string literal in place of mle_env_name, so buildMetadata can read that
   * column from either query.
   */
  private final Statement legacyChosenHandler;
  /**
   * Shared by the handler query and by every JDBCDataTypeFactory lookup in parameterDataType.
   */
  private final Connection conn;
  private static final String VECTOR_TYPE_NAME = "VECTOR";
  private static final String VECTOR_DIMENSION_KEY = "DIMENSION";
  private static final String VECTOR_FORMAT_KEY = "FORMAT";
  private static final String VECTOR_STORAGE_TYPE_KEY = "STORAGE_TYPE";
  /**
   * vectorInfo stores the same storage value under both this key and STORAGE_TYPE.
   */
  private static final String LEGACY_VECTOR_STORAGE_TYPE_KEY = "Storage_type";
  /**
   * Default storage used when the type string gives only a dimension and a format.
   */
  private static final String VECTOR_DENSE_STORAGE = "DENSE";
  private final JDBCStatements jdbc;
  /**
   * Only handlers of PUBLISHED modules match, and the handler's items_per_page overrides the
   * module's through nvl. Parameters arrive as a nested cursor that buildMetadata reads as a
   * ResultSet.
   */
  private static final String CHOSEN_HANDLER = "select nvl(h.items_per_page,m.items_per_page) items_per_page, " +
          "t.etag_type, " +
          "t.etag_query, " +
          "h.source_type, " +
          "h.mle_env_name, " +
          "m.origins_allowed, " +
          "cursor(select p.name, p.bind_variable_name, p.source_type,p.access_method, p.param_type from ORDS_METADATA.user_ords_parameters p where p.handler_id = h.id) parameters, " +
          "h.source " +
          "from ORDS_METADATA.user_ords_modules m, ORDS_METADATA.user_ords_templates t, ORDS_METADATA.user_ords_handlers h " +
          "where m.status = 'PUBLISHED' and t.id = h.template_id and m.id = t.module_id and h.id = :id";
  private static final String CHOSEN_HANDLER_LEGACY = "select nvl(h.items_per_page,m.items_per_page) items_per_page, " +
          "t.etag_type, " +
          "t.etag_query, " +
          "h.source_type, " +
          "'' as mle_env_name, " +
          "m.origins_allowed, " +
          "cursor(select p.name, p.bind_variable_name, p.source_type,p.access_method, p.param_type from ORDS_METADATA.user_ords_parameters p where p.handler_id = h.id) parameters, " +
          "h.source " +
          "from ORDS_METADATA.user_ords_modules m, ORDS_METADATA.user_ords_templates t, ORDS_METADATA.user_ords_handlers h " +
          "where m.status = 'PUBLISHED' and t.id = h.template_id and m.id = t.module_id and h.id = :id";

  /**
   * Create a module resources, backed by the ORDS Metadata
   */
  @Inject
  public JDBCModuleResources(@Named("ords") Connection conn, JDBCStatements jdbc, Statements stmts) {
    this.conn = conn;
    this.jdbc = jdbc;
    // The only bind, :id, is declared as BigDecimal and is shared by both query shapes.
    this.chosenHandler = stmts.query()
            .append(CHOSEN_HANDLER).parameter("id", BigDecimal.class)
            .build();
    this.legacyChosenHandler = stmts.query()
            .append(CHOSEN_HANDLER_LEGACY).parameter("id", BigDecimal.class)
            .build();
  }

  /**
   * Get the generation meta data for a chosen resource
   */
  @Override
  public ResourceGeneratorMetadata generatorMetadata(JDBCChosenResource chosen) {
    try {
      // Always starts with the current query shape; handlerMetadata switches to the legacy shape
      // on its own.
      return handlerMetadata(chosen, false);
    } catch (SQLException e) {
      // SQL failures go through JDBCServletResponseExceptions, while IOException from reading the
      // source CLOB becomes an internal server error.
      throw JDBCServletResponseExceptions.handle(e);
    } catch (IOException e) {
      throw new InternalServerException(e);
    }
  }

  /**
   * Find the meta data for a registered handler
   */
  private ResourceGeneratorMetadata handlerMetadata(JDBCChosenResource hndlr, boolean isLegacy) throws SQLException, IOException {
    RoutePattern pattern = hndlr.pattern();
    Number handlerId = hndlr.id();
    PaginationMetadata pagination = hndlr.pagination();
    boolean editable = hndlr.editable();
    // With module details present, no query runs; a ModuleResultSet built from the service is
    // passed where buildMetadata expects the query row.
    if (hndlr.service().moduleDetails() != null) {
      return buildMetadata(pattern, editable, pagination, new ModuleResultSet(hndlr.service()));
    } else {
      final Statement statement = isLegacy ? legacyChosenHandler : chosenHandler;
      // The query is closed only after the result set and any legacy retry have finished.
      try (BindableQuery query = jdbc.query(conn, statement)) {
        Map<String, Object> parameters = Immutables.maps().builder()
                .add("id", handlerId)
                .build();
        query.bind(parameters);
        try (ResultSet rs = query.executeQuery()) {
          // Only the first row is read; no row means the id matched no handler under a published
          // module.
          if (rs.next()) {
            return buildMetadata(pattern, editable, pagination, rs);
          } else {
            throw new ResourceHandlerNotFoundException(pattern, handlerId);
          }
        } catch (SQLException e) {
          // ORA-00904 (invalid identifier): retry without the mle_env_name column
          if (!isLegacy && e.getErrorCode() == 904) {
            return handlerMetadata(hndlr, true);
          }
          throw e;
        }

      }
    }
  }

  /**
   * Build the meta data for a resource handler
   */
  private ResourceGeneratorMetadata buildMetadata(RoutePattern pattern, boolean editable, PaginationMetadata pagination, ResultSet rs) throws SQLException, IOException {
    ResourceGeneratorMetadata.Builder<?> builder = ResourceGeneratorMetadata.builder();
    builder.pattern(pattern)
            .editable(editable)
            .pagination(pagination);
    // Declared outside the try so the finally block can release the CLOB even when reading it
    // fails.
    Clob source = null;
    try {
      String etagType = rs.getString("etag_type");
      // A QUERY etag stores the query text instead of a type; any other value, including null,
      // leaves the etag unset.
      if ("NONE".equals(etagType)) {
        builder.etagType(EntityTags.EntityTagType.NONE);
      } else if ("HASH".equals(etagType)) {
        builder.etagType(EntityTags.EntityTagType.HASH);
      } else if ("QUERY".equals(etagType)) {
        builder.etag(rs.getString("etag_query"));
      }
      builder.sourceType(rs.getString("source_type"));
      builder.mleEnvironment(rs.getString("mle_env_name"));
      builder.allowedOrigins(Text.commaDelimited(rs.getString("origins_allowed")));
      // The nested cursor comes back through getObject and is closed once all of its rows have
      // been added.
      try (ResultSet params = (ResultSet) rs.getObject("parameters")) {
        while (params.next()) {
          addParameter(builder, params);
        }
      }
      // A non-null CLOB is drained completely into a string; when getClob returns null, the column
      // is read again with getString.
      source = rs.getClob("source");
      if (source != null) {
        try (Reader r = source.getCharacterStream()) {
          StringBuilder text = new StringBuilder();
          StreamCopy.drain(r, text);
          builder.content(text.toString());
        }
      } else {
        builder.content(rs.getString("source"));
      }
    } finally {
      Closeables.close(source);
    }
    return builder.build();
  }

  /**
   * Add a parameter to the generator from the ResultSet captured from the meta data repository.
   */
  private void addParameter(ResourceGeneratorMetadata.Builder<?> builder, ResultSet rs) throws SQLException {
    // Passes this instance's connection-backed lookup to the static overload, which accepts any
    // ParameterDataTypes.
    addParameter(builder, rs, this::parameterDataType);
  }

  static void addParameter(ResourceGeneratorMetadata.Builder<?> builder, ResultSet rs,
                           ParameterDataTypes parameterDataTypes) throws SQLException {
    String name = rs.getString("bind_variable_name"); // replaced name or :colon
    String aliasing = rs.getString("name"); // original name from database
    ResourceGeneratorParameter.Kind kind = ResourceGeneratorParameter.Kind.value(rs.getString("source_type"));
    ParameterAccess access = ParameterAccess.value(rs.getString("access_method"));
    String paramType = rs.getString("param_type");
    // OUT or INOUT LONG parameters try the callback first; if it gives no supported type, they
    // fall through to the standard mapping below.
    if (isOutboundLong(access, paramType)) {
      DataType dataType = parameterDataTypes.parameterDataType(paramType);
      if (dataType != null && dataType.isSupported()) {
        builder.add(ResourceGeneratorParameterImpl.builder()
                .name(name)
                .aliasing(aliasing)
                .kind(kind)
                .access(access)
                .type(dataType)
                .build());
        return;
      }
    }
    try {
      // Kind.databaseType is tried first; an IllegalArgumentException from it triggers the
      // callback fallback.
      builder.add(ResourceGeneratorParameterImpl.builder()
              .name(name)
              .aliasing(aliasing)
              .kind(kind)
              .access(access)
              .type(ResourceGeneratorParameter.Kind.databaseType(paramType))
              .build());
    } catch (IllegalArgumentException e) {
      try {
        DataType dataType = parameterDataTypes.parameterDataType(paramType);
        // Vector types are accepted even when isSupported is false.
        if (dataType != null && (dataType.isSupported() || isVectorDataType(dataType))) {
          builder.add(ResourceGeneratorParameterImpl.builder()
                  .name(name)
                  .aliasing(aliasing)
                  .kind(kind)
                  .access(access)
                  .type(dataType)
                  .build());
        } else {
          throw e;
        }
      } catch (Exception ex) {
        // Any failure in the fallback, including an exception thrown by the callback, rethrows the
        // original mapping error rather than the lookup error.
        throw e;
      }
    }
  }

  /**
   * The LONG match ignores case, and IN parameters never qualify.
   */
  private static boolean isOutboundLong(ParameterAccess access, String paramType) {
    return (ParameterAccess.OUT == access || ParameterAccess.INOUT == access)
            && "LONG".equalsIgnoreCase(paramType);
  }

  private static boolean isVectorDataType(DataType dataType) {
    // Matches VECTOR against either the type string or the base type string, ignoring case.
    return dataType != null &&
            (VECTOR_TYPE_NAME.equalsIgnoreCase(dataType.getDataTypeString())
                    || VECTOR_TYPE_NAME.equalsIgnoreCase(dataType.getBaseDataTypeString()));
  }

  /**
   * Type strings that are not vectors are looked up by name; vector strings get synthetic metadata
   * instead.
   */
  private DataType parameterDataType(String paramType) {
    Integer vectorTypeCode = vectorTypeCode(paramType);
    if (vectorTypeCode == null) {
      return JDBCDataTypeFactory.getInstance().getDataType(conn, paramType);
    }

    Map<TypeMetadata.Attribute, Object> attributes = new HashMap<>();
    attributes.put(TypeMetadata.Attribute.DATA_TYPE, VECTOR_TYPE_NAME);
    attributes.put(TypeMetadata.Attribute.BASE_TYPE, VECTOR_TYPE_NAME);
    // TYPE_NAME keeps the caller's original string, for example "vector(3,int8)", while DATA_TYPE
    // and BASE_TYPE are fixed to VECTOR.
    attributes.put(TypeMetadata.Attribute.TYPE_NAME, paramType);
    attributes.put(TypeMetadata.Attribute.TYPE_CODE, vectorTypeCode);

    Map<String, Object> vectorInfo = vectorInfo(paramType);
    // Plain forms such as "VECTOR" or "VECTOR_INT8" yield an empty map, so no VECTOR_INFO is set.
    if (!vectorInfo.isEmpty()) {
      attributes.put(TypeMetadata.Attribute.VECTOR_INFO, vectorInfo);
    }

    return JDBCDataTypeFactory.getInstance()
            .getDataType(conn, JDBCDataTypeFactory.getInstance().getTypeMetadata(attributes));
  }

  static Integer vectorTypeCode(String paramType) {
    if (paramType == null) {
      return null;
    }

    // Trimming and Locale.ROOT uppercasing let "  vector_int8 " match, without locale-specific
    // case rules.
    String normalized = paramType.trim().toUpperCase(Locale.ROOT);
    if (normalized.isEmpty()) {
      return null;
    }

    if (VECTOR_TYPE_NAME.equals(normalized)) {
      return -105;
    }

    switch (normalized) {
      case "VECTOR_BINARY":
        return -109;
      case "VECTOR_INT8":
        return -106;
      case "VECTOR_FLOAT32":
        return -107;
      case "VECTOR_FLOAT64":
        return -108;
      default:
        // "VECTOR(3, INT8)" is delegated and yields -106, while "VECTORX" yields null, so
        // parameterDataType falls back to the by-name lookup.
        if (normalized.startsWith(VECTOR_TYPE_NAME + "(") && normalized.endsWith(")")) {
          return vectorTypeCodeFromVectorInfo(normalized);
        }
        return null;
    }
  }

  private static Integer vectorTypeCodeFromVectorInfo(String vectorInfo) {
    // Strips "VECTOR(" and the trailing ")", which both callers have already checked.
    // "VECTOR(1024,FLOAT32,DENSE)" gives the tokens 1024, FLOAT32 and DENSE; the first format
    // token found wins, here -107.
    String details =
            vectorInfo.substring(VECTOR_TYPE_NAME.length() + 1, vectorInfo.length() - 1);
    for (String part : details.split(",")) {
      switch (part.trim()) {
        case "BINARY":
          return -109;
        case "INT8":
          return -106;
        case "FLOAT32":
          return -107;
        case "FLOAT64":
          return -108;
        default:
          // not a format token, keep scanning
      }
    }
    // With no format token, for example "VECTOR(*,*)", the plain VECTOR code is returned.
    return -105;
  }

  static Map<String, Object> vectorInfo(String paramType) {
    Map<String, Object> vectorInfo = new HashMap<>();
    if (paramType == null) {
      return vectorInfo;
    }

    String normalized = paramType.trim().toUpperCase(Locale.ROOT);
    if (!normalized.startsWith(VECTOR_TYPE_NAME + "(") || !normalized.endsWith(")")) {
      return vectorInfo;
    }

    String details =
            normalized.substring(VECTOR_TYPE_NAME.length() + 1, normalized.length() - 1);
    String[] parts = details.split(",");
    // At least a dimension and a format are required, so "VECTOR(3)" yields an empty map.
    if (parts.length < 2) {
      return vectorInfo;
    }

    String dimension = parts[0].trim();
    // "VECTOR(3,FLOAT64)" gives dimension "3", format -108 and storage DENSE.
    String storageType = parts.length >= 3 ? parts[2].trim() : VECTOR_DENSE_STORAGE;
    // An empty dimension, as in "VECTOR(,INT8)", or a blank storage token yields an empty map.
    if (dimension.isEmpty() || storageType.isEmpty()) {
      return vectorInfo;
    }

    // The dimension is kept as text, while the format is stored as the Integer code.
    vectorInfo.put(VECTOR_DIMENSION_KEY, dimension);
    vectorInfo.put(VECTOR_FORMAT_KEY, vectorTypeCodeFromVectorInfo(normalized));
    vectorInfo.put(VECTOR_STORAGE_TYPE_KEY, storageType);
    vectorInfo.put(LEGACY_VECTOR_STORAGE_TYPE_KEY, storageType);
    return vectorInfo;
  }

  /**
   * Resolves a parameter type string to a DataType; addParameter treats a null result as
   * unresolved.
   */
  interface ParameterDataTypes {
    DataType parameterDataType(String paramType);
  }
}
