/*
 * Reads REST service and privilege metadata from the ords_metadata views over the one JDBC
 * connection given to the constructor, and turns the rows into Service, Privilege and
 * PrivilegeMapping records. The service queries run inside a get-services tracing span. In every
 * query method, a SQLException is logged as a warning and rethrown through
 * JDBCServletResponseExceptions.handle, and any other exception is logged as severe and rethrown.
 * Statements, result sets and nested cursors are opened in try-with-resources, so each one closes
 * within the call. getServices with a path can append a synthetic vector-search POST handler,
 * chosen by the object type of the first row.
 */
package oracle.dbtools.url.mapping.metadata;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.context.Scope;

import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.common.tracing.OrdsTracer;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions;
import oracle.dbtools.ocs.configuration.ConfigEnums;
import oracle.dbtools.plugin.api.logging.Log;

public class DbMetadataLoader implements MetadataLoader {

    private final Log log;

    /**
     * When this is null, the two getServices overloads that run queries and getPrivilegeMappings
     * return empty lists instead of querying.
     */
    private final Connection conn;

    private static final String PRIVILEGES_FOR_PATH =
            "select /*+ opt_param('container_data', 'CURRENT_DICTIONARY') */ p.name, p.label, p.description, pm.pattern,\n" +
                    "  cursor(select r.name from ords_metadata.user_ords_privilege_roles pr, ords_metadata.user_ords_roles r\n" +
                    "         where pr.privilege_id = p.id and pr.role_id = r.id) roles\n" +
                    "from ords_metadata.user_ords_privileges p, ords_metadata.user_ords_privilege_mappings pm\n" +
                    "where instr(?,trim(trailing '*' from pm.pattern)) = 1 and pm.privilege_id = p.id\n" +
                    "order by pm.pattern desc\n";

    /**
     * Returns one row per privilege and role pair. The left joins keep a privilege that has no
     * roles as a single row with a null role_name, and ordering by name sets the final list order.
     */
    private static final String PRIVILEGE_MAPPINGS_ROLES_QUERY =
            "select /*+ opt_param('container_data', 'CURRENT_DICTIONARY') */ p.id, p.name, p.label, p.description,\n"+
                    "       r.name role_name\n"+
                    "from ords_metadata.user_ords_privileges p\n"+
                    "     left join ords_metadata.user_ords_privilege_roles pr on pr.privilege_id = p.id\n"+
                    "     left join ords_metadata.user_ords_roles r on r.id = pr.role_id\n"+
                    "order by p.name";

    /**
     * Returns one row per privilege and pattern pair, with a null pattern for a privilege that has
     * no mappings.
     */
    private static final String PRIVILEGE_MAPPINGS_PATTERNS_QUERY =
            "select /*+ opt_param('container_data', 'CURRENT_DICTIONARY') */ p.id, pm.pattern\n"+
                    "from ords_metadata.user_ords_privileges p\n"+
                    "     left join ords_metadata.user_ords_privilege_mappings pm on pm.privilege_id = p.id\n"+
                    "order by p.name";

    /**
     * Looks up one privilege by exact name and returns its role names as a nested cursor column.
     */
    private static final String PRIVILEGE_ROLES =
            "select /*+ opt_param('container_data', 'CURRENT_DICTIONARY') */ p.name,\n" +
                    "  cursor(select r.name from ords_metadata.user_ords_roles r, ords_metadata.user_ords_privilege_roles pr\n" +
                    "         where pr.privilege_id = p.id and r.id = pr.role_id) roles\n" +
                    "from ords_metadata.user_ords_privileges p where p.name = ?";

    /**
     * Lists every published handler with no path filter. The left join supplies the enabled-object
     * type, which is null when the module has no enabled-object row.
     */
    private static final String PUBLISHED_SERVICE =
            """
            select /*+ opt_param('container_data', 'CURRENT_DICTIONARY') */
                   s.module_id, s.template_id, s.base_path, s.pattern, s.priority, s.privilege_name, upper(s.method) method,
                   s.handler_id, s.source_type, s.items_per_page, s.pre_hook, s.source source_head, o.type, s.name
            from ords_metadata.user_ords_services s LEFT JOIN ords_metadata.user_ords_enabled_objects o on s.module_id = o.id
            where s.status = 'PUBLISHED'
            order by s.module_id, s.template_id, s.handler_id""";

    /**
     * Numbers the distinct published modules by name from 1 with row_number and keeps the rows
     * whose number lies within the two bound values, both ends included.
     */
    private static final String PUBLISHED_SERVICE_PAGED = "select id, name, base_path\n" +
            "from (\n" +
            "  select q.*, row_number() over(order by q.name) rn\n" +
            "  from (\n" +
            "    select /*+ opt_param('container_data', 'CURRENT_DICTIONARY') */\n" +
            "           distinct s.module_id id, s.name, s.base_path\n" +
            "    from ords_metadata.user_ords_services s\n" +
            "    where s.status = 'PUBLISHED'\n" +
            "  ) q\n" +
            ")\n" +
            "where rn between ? and ?\n" +
            "order by rn";


    /**
     * Selects the published handlers whose base path, trimmed of slashes and then wrapped in
     * single slashes, is a prefix of the bound path. For example, a base path of hr/ becomes /hr/
     * and matches /hr/emp but not /hr.
     */
    private static final String SERVICE =
            """
            select /*+ opt_param('container_data', 'CURRENT_DICTIONARY') */
                   s.module_id, s.template_id, s.base_path, s.pattern, s.priority, s.privilege_name, upper(s.method) method,
                   s.handler_id, s.source_type, s.items_per_page, s.pre_hook, s.source source_head, o.type, s.name
            from ords_metadata.user_ords_services s LEFT JOIN ords_metadata.user_ords_enabled_objects o on s.module_id = o.id
            where s.status = 'PUBLISHED' and
                  instr(?,replace('/' || trim(both '/' from nvl(s.base_path,'')) || '/', '//','/'),1) = 1
            order by s.module_id, s.template_id, s.handler_id""";

    public DbMetadataLoader(final Log log, final Connection conn) {
        this.log = log;
        this.conn = conn;
    }

    @Override
    public List<Service> getServices() {
        // With an empty path, the overload below takes the unfiltered PUBLISHED_SERVICE query.
        return getServices( "");
    }

    @Override
    public List<Service> getServices( long offset, long limit) {
        // A limit of zero or less returns an immutable empty list without using the connection.
        if( limit <= 0) {
            return List.of();
        }

        final List<Service> services = new ArrayList<>();
        // Defensive: without a connection there is nothing to load.
        if( conn == null) {
            return services;
        }

        // Converts the zero-based offset and the count into the one-based inclusive row_number
        // range. Offset 20 with limit 10 gives rows 21 to 30. A negative offset counts as 0.
        final long safeOffset = Math.max(0, offset);
        final long rowOffset = safeOffset + 1;
        // Guards against overflow: when offset plus limit would pass Long.MAX_VALUE, the upper
        // bound becomes Long.MAX_VALUE. Because limit is positive here, Long.MAX_VALUE minus limit
        // cannot overflow.
        final long rowCount = safeOffset > (Long.MAX_VALUE - limit)
            ? Long.MAX_VALUE
            : safeOffset + limit;

        final Span span = OrdsTracer.tracer().spanBuilder("get-services").startSpan();
        try (final Scope ignored = span.makeCurrent();
                final PreparedStatement ps = conn.prepareStatement( PUBLISHED_SERVICE_PAGED)) {
            ps.setLong( 1, rowOffset);
            ps.setLong( 2, rowCount);
            try (final ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    BigDecimal moduleId = rs.getBigDecimal( "id");
                    String name = rs.getString( "name");
                    String basePath = rs.getString( "base_path");
                    // Builds one summary record per module with only the id, name and base path
                    // filled in. GET, the zero item count and the zero priority are fixed values,
                    // not read from the row.
                    services.add(new Service(
                            moduleId,
                            null,
                            null,
                            name,
                            basePath,
                            null,
                            Method.GET,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            0,
                            0,
                            null,
                            PrivilegeGranularity.MODULE));
                }
            }
        } catch (SQLException e) {
            log.warning("Cannot get paged service definitions: %s".formatted( e.getMessage()));
            OrdsTracer.recordSpanError(span, e);
            // The exception returned by handle is thrown, so callers see that exception rather
            // than the SQLException.
            throw JDBCServletResponseExceptions.handle( e);
        } catch (Exception e) {
            log.severe( "Cannot get paged service definitions: %s".formatted( e.getMessage()));
            OrdsTracer.recordSpanError(span, e);
            throw e;
        } finally {
            span.end();
        }
        return services;
    }

    @Override
    public List<Service> getServices(String path) {
        final List<Service> services = new ArrayList<>();
        // Defensive: without a connection there is nothing to load.
        if( conn == null) {
            return services;
        }

        final Span span = OrdsTracer.tracer().spanBuilder("get-services").startSpan();
        try (final Scope ignored = span.makeCurrent();
                final PreparedStatement ps = conn.prepareStatement( path != null && !path.isEmpty() ? SERVICE : PUBLISHED_SERVICE)) {
            if( path != null && !path.isEmpty()) {
                ps.setString( 1, path);
            }
            try (final ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String name = rs.getString("name");
                    String basePath = rs.getString("base_path");
                    String pattern = rs.getString("pattern");
                    BigDecimal moduleId = rs.getBigDecimal("module_id");
                    BigDecimal templateId = rs.getBigDecimal("template_id");
                    BigDecimal handlerId = rs.getBigDecimal("handler_id");
                    String method = rs.getString("method");
                    String sourceType = rs.getString("source_type");
                    String privilegeName = rs.getString("privilege_name");
                    String preHook = rs.getString("pre_hook");
                    // JDBC getInt returns 0 for SQL NULL, so a missing page size or priority
                    // becomes 0.
                    int limit = rs.getInt("items_per_page");
                    Object sourceHeadValue = rs.getObject("source_head");
                    int priority = rs.getInt("priority");
                    String objectType = rs.getString("type");

                    // Read the first 255 characters of the source code only
                    String source = "";
                    // The source column may come back as a Clob or as another object. For a Clob,
                    // at most the first 255 characters are read, starting at position 1, and the
                    // Clob is passed to Closeables.close even if reading fails.
                    if (sourceHeadValue instanceof Clob sourceHeadClob) {
                        try {
                            if (sourceHeadClob.length() != 0) {
                                source = sourceHeadClob.getSubString(1, 255);
                            }
                        } finally {
                            Closeables.close(sourceHeadClob);
                        }
                    } else if (sourceHeadValue != null) {
                        source = sourceHeadValue.toString();
                    }

                    // The privilege carries only its name; the label, description and roles are
                    // left null.
                    List<Privilege> privilege = privilegeName == null ? null : List.of(getPrivilege(privilegeName));
                    try {
                        Service service = new Service(
                                moduleId,
                                templateId,
                                handlerId,
                                name,
                                basePath,
                                pattern,
                                Method.valueOf(method),
                                source,
                                sourceType,
                                objectType == null ? null : ConfigEnums.DatabaseObjectType.forValue(objectType),
                                null,
                                privilege,
                                null,
                                preHook,
                                limit,
                                priority,
                                null,
                                PrivilegeGranularity.MODULE
                        );
                        services.add(service);
                    } catch (IllegalArgumentException e) {
                        log.warning("Cannot create service record: %s".formatted(e.getMessage()));
                    }
                }
            }
        } catch (SQLException e) {
            log.warning("Cannot get service definitions: %s".formatted(e.getMessage()));
            OrdsTracer.recordSpanError(span, e);
            throw JDBCServletResponseExceptions.handle( e);
        } catch (Exception e) {
            log.severe( "Cannot get service definitions: %s".formatted( e.getMessage()));
            OrdsTracer.recordSpanError(span, e);
            throw e;
        } finally {
            span.end();
        }

        // vector search
        if (!services.isEmpty()) {
            Service firstService = services.get(0);
            // Only the first row decides this. If its object is a table, view, duality view or
            // materialized view, one extra POST handler with the pattern vectorSearch and template
            // id 3 is appended. It copies the module, handler, source, privileges and paging
            // fields from that row.
            if (firstService.objectType() !=null && VECTOR_SEARCH_OBJECTS.contains(firstService.objectType() )) {
                Service vectorSearchService = new Service(
                    firstService.moduleId(),
                    BigDecimal.valueOf(3),
                    firstService.handlerId(),
                    firstService.name(),
                    firstService.basePath(),
                    "vectorSearch",
                    Method.POST,
                    firstService.source(),
                    "object/action;type=vectorSearch",
                    firstService.objectType(),
                    firstService.alias(),
                    firstService.privileges(),
                    null,
                    firstService.preHook(),
                    firstService.itemPerPage(),
                    firstService.priority(),
                    firstService.moduleDetails(),
                    PrivilegeGranularity.MODULE);
                services.add(vectorSearchService);
           }
        }
        return services;
    }

    /**
     * Builds a name-only privilege, matching what the service queries return.
     */
    private Privilege getPrivilege(String privilegeName) {
        return new Privilege(privilegeName, null, null, null);
    }

    @Override
    public List<PrivilegeMapping> getPrivilegeForPath(String path) {
        final List<PrivilegeMapping> privileges = new ArrayList<>();
        try (final PreparedStatement ps = conn.prepareStatement( PRIVILEGES_FOR_PATH)) {
            ps.setString(1, path);
            try (final ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String name    = rs.getString( "name");
                    String label   = rs.getString( "label");
                    String description = rs.getString( "description");
                    PrivilegeMapping mapping = new PrivilegeMapping(
                            new Privilege(name, label, description, new ArrayList<>()),
                            null,
                            new ArrayList<>());
                    mapping.patterns().add(rs.getString( "pattern"));
                    // The nested roles cursor is read as a ResultSet and closed before the next
                    // outer row.
                    try (final ResultSet rolesCursor = (ResultSet)rs.getObject("roles")) {
                        while (rolesCursor.next()) {
                            mapping.privilege().roles().add(rolesCursor.getString("name"));
                        }
                    }
                    privileges.add(mapping);
                }
            }

        } catch (SQLException e) {
            log.warning("Cannot get privileges for path %s: %s".formatted(path, e.getMessage()));
            throw JDBCServletResponseExceptions.handle( e);
        } catch (Exception e) {
            log.severe( "Cannot get privilege for path: %s".formatted( e.getMessage()));
            throw e;
        }
        return privileges;
    }

    @Override
    public List<PrivilegeMapping> getPrivilegeMappings() {
        // Defensive: without a connection there is nothing to load.
        if( conn == null) {
            return new ArrayList<>();
        }
        // The map is keyed by privilege id, so the several role rows of one privilege merge into
        // one mapping, and insertion order keeps the name order from the query.
        Map<BigDecimal,PrivilegeMapping> mappings = new LinkedHashMap<>();
        try (final PreparedStatement ps = conn.prepareStatement( PRIVILEGE_MAPPINGS_ROLES_QUERY);
                final ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                BigDecimal id = rs.getBigDecimal("id");
                PrivilegeMapping mapping = mappings.get(id);
                if( mapping == null) {
                    mapping = new PrivilegeMapping(
                            new Privilege(
                                rs.getString("name"),
                                rs.getString("label"),
                                rs.getString("description"),
                                new ArrayList<>()
                            ),
                            null,
                            new ArrayList<>() // patterns
                    );
                    mappings.put(id, mapping);
                }
                String role = rs.getString( "role_name");

                // To handle metadata that contains null role in privilege mappings.
                if(role != null) 
                    mapping.privilege().roles().add(role);
            }
        } catch (SQLException e) {
            log.warning("Cannot get privilege mappings: %s".formatted(e.getMessage()));
            throw JDBCServletResponseExceptions.handle( e);
        } catch (Exception e) {
            log.severe( "Cannot get privilege mappings: %s".formatted( e.getMessage()));
            throw e;
        }

        // The second pass adds patterns to mappings built in the first pass. An id not seen there,
        // or the null pattern of a privilege without mappings, is skipped.
        try (final PreparedStatement ps = conn.prepareStatement( PRIVILEGE_MAPPINGS_PATTERNS_QUERY);
                final ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                PrivilegeMapping mapping = mappings.get( rs.getBigDecimal("id"));
                String pattern = rs.getString( "pattern");
                if( mapping != null && pattern != null) {
                    mapping.patterns().add( pattern);
                }
            }
        } catch (SQLException e) {
            log.warning("Cannot get privilege mappings: %s".formatted(e.getMessage()));
            throw JDBCServletResponseExceptions.handle( e);
        } catch (Exception e) {
            log.severe( "Cannot get privilege mappings: %s".formatted( e.getMessage()));
            throw e;
        }
        return new ArrayList<>( mappings.values());
    }

    @Override
    public List<String> getPrivilegeRoles(String name) {
        try (final PreparedStatement ps = conn.prepareStatement( PRIVILEGE_ROLES)) {
            ps.setString( 1, name);
            try (final ResultSet rs = ps.executeQuery()) {
                // Only the first matching row is read. A privilege that is not found falls through
                // to return null, while a privilege found with no roles returns an empty list.
                if( rs.next()) {
                    List<String> roles = new ArrayList<>();
                    try (ResultSet privilegeRoles =(ResultSet) rs.getObject( "roles")) {
                        // A null nested cursor is treated like a cursor with no roles.
                        if (privilegeRoles != null) {
                            while (privilegeRoles.next()) {
                                String roleName = privilegeRoles.getString("name");
                                if(roleName != null) {
                                    roles.add(roleName);
                                }
                            }
                        }
                    }
                    return roles;
                }
            }
        } catch (SQLException e) {
            log.warning("Cannot get privilege roles: %s".formatted(e.getMessage()));
            throw JDBCServletResponseExceptions.handle( e);
        } catch (Exception e) {
            log.severe( "Cannot get privilege roles: %s".formatted( e.getMessage()));
            throw e;
        }
        return null;
    }

    @Override
    public OrdsModule getModule(String path) {
        // Returns null for every path; no module lookup happens in this loader.
        return null;
    }

    /**
     * The object types for which getServices with a path appends the vector-search handler.
     */
    private static final List<ConfigEnums.DatabaseObjectType> VECTOR_SEARCH_OBJECTS = List.of(
        ConfigEnums.DatabaseObjectType.TABLE,
        ConfigEnums.DatabaseObjectType.VIEW,
        ConfigEnums.DatabaseObjectType.DUALITYVIEW,
        ConfigEnums.DatabaseObjectType.MVIEW
    );
}
