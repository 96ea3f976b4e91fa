package oracle.dbtools.url.mapping.metadata;

import java.math.BigDecimal;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import oracle.dbtools.ocs.configuration.ConfigEnums;
import oracle.dbtools.plugin.api.http.annotations.HTTPAuthenticationScheme;

/**
 * Loads URL Mapping metadata for ORDS modules ({@code REST_SERVICES}) from the target database.
 */
public interface MetadataLoader {

  /**
   * Return all the services for the connected schemas
   *
   * @return all the services for the connected schemas
   */
  List<Service> getServices();

  /**
   * Return all the services for the specified tenant or all tenants if null
   *
   * @param tenantId the specified tenant/pool in (or null for all tenants
   * @return all the services for the specified tenant or all tenants if null
   */
  List<Service> getServices(String tenantId);

  /**
   * Return one page of module-level services.
   *
   * <p>Module ids are unique, but one module can appear more than once when loading template-level
   * metadata. This method first removes duplicate modules, keeping the first service seen for each
   * module id, then sorts by module name case-sensitively, and finally applies the requested OFFSET
   * and LIMIT.</p>
   *
   * <p>This method paginates modules, not URI templates or handlers. For example, with limit=5:</p>
   * <pre>
   *   page 1: modules 1-5
   *   page 2: modules 6-10
   * </pre>
   *
   * @param offset the number of modules to skip before returning results
   * @param limit the maximum number of modules to return
   * @return the metadata rows for the first limit modules after offset
   */
  default List<Service> getServices(long offset, long limit) {
    // A zero or negative limit returns an empty list before the full service list is loaded.
    if (limit <= 0) {
      return List.of();
    }

    // A negative offset is treated as zero, so it starts at the first module and does not fail in
    // skip().
    long safeOffset = Math.max(0, offset);
    // The merge function keeps the first service seen for a module id, so later template or
    // handler rows for the same module are dropped. Sorting by name comes after deduplication, so
    // a page counts modules and not metadata rows.
    return getServices().stream()
            .collect(Collectors.toMap(Service::moduleId, Function.identity(), (s1, s2) -> s1))
            .values().stream()
            .sorted((s1, s2) -> s1.name().compareTo(s2.name()))
            .skip(safeOffset)
            .limit(limit)
            .toList();
  }

  /**
   * Returns the privilege mapping (as roles) based on the given path
   *
   * @param path
   */
  List<PrivilegeMapping> getPrivilegeForPath(String path);

  /**
   * Return modules privileges with roles
   *
   * @param moduleName
   */
  List<String> getPrivilegeRoles(String moduleName);

  /**
   * Returns all available privileges
   */
  List<PrivilegeMapping> getPrivilegeMappings();

  /**
   * Returns the module metadata nad related privilege mappings for the given {@code modulePath}.
   * @param modulePath the path of the oracle module (base path)
   * @return the module for the given path
   */
  OrdsModule getModule(String modulePath);


  /**
   * These HTTP methods are the ones a service or privilege mapping can carry.
   */
  enum Method {
    GET,
    POST,
    PUT,
    DELETE,
    PATCH,
  }

  enum ParamSourceType {
    HEADER,
    RESPONSE,
    URI,
  }

  /**
   * The parameter types that a module parameter can be declared with.
   */
  enum ParamType {
    BOOLEAN, DOUBLE, INT, LONG, RESULTSET, STRING, TIMESTAMP,
    VECTOR, VECTOR_BINARY, VECTOR_FLOAT32, VECTOR_FLOAT64, VECTOR_INT8
  }

  enum AccessMethod {
    IN,
    INOUT,
    OUT
  }

  enum ETagType {
    HASH, QUERY, NONE
  }

  /**
   * Says whether a privilege is mapped at the level of the whole module or of a single URI
   * template.
   */
  enum PrivilegeGranularity {
    MODULE,
    TEMPLATE
  }

  /**
   * Represent the module itself, containing all the services and the privileges mappings.
   */
  record OrdsModule(List<Service> services, List<PrivilegeMapping> privilegeMappings) {
  }

  /**
   * Represents the information derived from type {@code REST_SERVICES} in database
   *
   * @param moduleId    The ID of the module.
   * @param templateId  The ID of the template.
   * @param handlerId   The ID of the handler.
   * @param name        The name of the service.
   * @param basePath    The base path of the service. Tenant + modulePath
   * @param pattern     The URI pattern of the service.
   * @param method      The HTTP method of the service.
   * @param source      The source of the service.
   * @param sourceType  The type of the source.
   * @param objectType  The type of the database object.
   * @param alias       The alias of the service.
   * @param privileges  The privileges associated with the service.
   * @param authSchemes The list of HTTP authentication schemes.
   * @param preHook     The pre-hook of the service.
   * @param itemPerPage The number of items per page.
   * @param priority    The priority of the service.
   * @param moduleDetails The module details.
   * @param privilegeGranularity The privilege's level of mapping.
   */
  record Service(BigDecimal moduleId, BigDecimal templateId, BigDecimal handlerId,
                 String name, String basePath, String pattern,
                 Method method, String source, String sourceType, ConfigEnums.DatabaseObjectType objectType,
                 String alias, List<Privilege> privileges, List<HTTPAuthenticationScheme> authSchemes,
                 String preHook, int itemPerPage, int priority, ModuleDetails moduleDetails, PrivilegeGranularity privilegeGranularity) {

  }

  /**
   * Represents a record for ORDS Module details.
   *
   * @param description    the module description
   * @param parameters     the parameters of the source
   * @param etagType       the etag type
   * @param etagQuery      the etag query
   * @param originsAllowed the allowed origins
   * @param mleEnv         the mle environment
   * @param handlerDescription the handler description
   */
  public record ModuleDetails(
          String description,
          String handlerDescription,
          ETagType etagType,
          String etagQuery,
          List<String> originsAllowed,
          String mleEnv,
          List<Parameter> parameters
  ) {
  }

  /**
   * Represents a parameter with its properties.
   *
   * @param name          The name of the parameter.
   * @param bindVariable  The bind variable associated with the parameter.
   * @param sourceType    The type of the parameter source (e.g., HEADER, RESPONSE, URI).
   * @param parameterType The type of the parameter (e.g., BOOLEAN, DOUBLE, INT, etc.).
   * @param accessMethod  The method used to access the parameter (e.g., IN, OUT, INOUT).
   * @param description   The description of the parameter.
   */
  public record Parameter(
          String name,
          String bindVariable,
          ParamSourceType sourceType,
          ParamType parameterType,
          AccessMethod accessMethod,
          String description
  ) {
  }

  /**
   * Represents a record of privilege mappings.
   *
   * @param privilege The privilege associated with the mapping.
   * @param method    The HTTP method used for the privilege mapping.
   * @param patterns  The list of URI patterns associated with the privilege mapping.
   */
  record PrivilegeMapping(Privilege privilege, Method method, List<String> patterns) {
  }

  /**
   * Represents a record for a privilege with its name, label, description, and roles.
   *
   * @param name         The name of the privilege.
   * @param label        The label of the privilege.
   * @param description  The description of the privilege.
   * @param roles        The list of roles associated with the privilege.
   */
  record Privilege(String name, String label, String description, List<String> roles) {

  }

}
