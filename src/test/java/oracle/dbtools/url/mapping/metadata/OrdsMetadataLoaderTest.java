/*
 * Tests OrdsMetadataLoader against ords_metadata rows that each test inserts, and
 * ConfigMetadataLoader against API specification JSON. The database tests insert their rows
 * through one connection, then build the loader on that same connection with an empty
 * configuration and the identifier hr and call get() for the MetadataLoader they query. The
 * configuration tests hand the JSON straight to ConfigMetadataLoader.
 */
package oracle.dbtools.url.mapping.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.conf.ConfigurationMap;

/**
 * The REST services of a pool: those published in its database's metadata, and those of the API
 * specifications of its configuration.
 */
class OrdsMetadataLoaderTest {

    @Test
    void loadsThePublishedServicesOfTheDatabase() throws Exception {
        // Set before this test's first connection is opened.
        System.setProperty("stubs.h2.dir", "mem");
        final oracle.jdbc.datasource.impl.OracleDataSource db = new oracle.jdbc.datasource.impl.OracleDataSource();
        db.setURL("jdbc:oracle:thin:@//localhost:1521/p017metadata");
        db.setUser("HR");
        db.setPassword("hr");
        try (Connection conn = db.getConnection(); Statement stmt = conn.createStatement()) {
            // One published and one unpublished module; only hr.v1 is expected back.
            stmt.execute("insert into ords_metadata.user_ords_modules (id, name, uri_prefix, items_per_page, status)"
                    + " values (1, 'hr.v1', '/v1/', 10, 'PUBLISHED'), (2, 'draft', '/draft/', 10, 'NOT_PUBLISHED')");
            stmt.execute("insert into ords_metadata.user_ords_templates (id, module_id, uri_template)"
                    + " values (11, 1, 'emp/:id'), (21, 2, 'x')");
            // The published module's handler has the method in lowercase, 'get', yet the service
            // reports Method.GET.
            stmt.execute("insert into ords_metadata.user_ords_handlers (id, template_id, method, source_type, source)"
                    + " values (111, 11, 'get', 'json/item', 'select * from emp where id = :id'), (211, 21, 'GET', 'json/item', 'x')");
            final MetadataLoader loader = new OrdsMetadataLoader(FallbackLog.log(), conn, ConfigurationMap.empty(),
                    DataSourceIdentifier.builder("hr").build(), null).get();

            // /v1/emp/7 is the prefix /v1/ plus emp/7, which fits the template emp/:id.
            final List<MetadataLoader.Service> services = loader.getServices("/v1/emp/7");

            assertEquals(1, services.size());
            assertEquals("emp/:id", services.get(0).pattern());
            assertEquals(MetadataLoader.Method.GET, services.get(0).method());
            // Paging from 0 with 10 per page lists only the published module.
            assertEquals(List.of("hr.v1"), loader.getServices(0, 10).stream().map(MetadataLoader.Service::name).toList());
        }
    }

    @Test
    void privilegesOfAPathCarryTheirRoles() throws Exception {
        System.setProperty("stubs.h2.dir", "mem");
        final oracle.jdbc.datasource.impl.OracleDataSource db = new oracle.jdbc.datasource.impl.OracleDataSource();
        db.setURL("jdbc:oracle:thin:@//localhost:1521/p017privileges");
        try (Connection conn = db.getConnection("HR", "hr"); Statement stmt = conn.createStatement()) {
            stmt.execute("insert into ords_metadata.user_ords_roles values (1, 'HR Reader'), (2, 'HR Admin')");
            stmt.execute("insert into ords_metadata.user_ords_privileges (id, name) values (10, 'hr.read'), (11, 'hr.admin')");
            stmt.execute("insert into ords_metadata.user_ords_privilege_roles values (10, 1), (11, 2)");
            stmt.execute("insert into ords_metadata.user_ords_privilege_mappings values (10, '/v1/*'), (11, '/v1/admin/*')");
            final MetadataLoader loader = new OrdsMetadataLoader(FallbackLog.log(), conn, ConfigurationMap.empty(),
                    DataSourceIdentifier.builder("hr").build(), null).get();

            // the roles are read from a CURSOR expression, correlated to each privilege
            assertEquals(List.of("hr.admin[HR Admin]", "hr.read[HR Reader]"), loader.getPrivilegeForPath("/v1/admin/x")
                    .stream().map(m -> m.privilege().name() + m.privilege().roles()).toList());
            // Roles are looked up by privilege name; an unknown name gives null, not an empty
            // list.
            assertEquals(List.of("HR Admin"), loader.getPrivilegeRoles("hr.admin"));
            assertEquals(null, loader.getPrivilegeRoles("none"));
        }
    }

    /**
     * Builds one apiSpecs entry whose key also names its server URL, with one operation on /items
     * under the given method: spec("b", "get") gives server /b and a GET on /items with a query
     * source.
     */
    private static String spec(final String key, final String method) {
        return """
                {"key":"%s","openAPI":{"servers":[{"url":"/%s"}],"paths":{"/items":{"%s":
                  {"extensions":{"x-dbtools-operation":{"sourceType":"query","source":"select * from items"}}}}}}}
                """.formatted(key, key, method);
    }

    @Test
    void anOperationOfAnotherMethodDoesNotStopTheOtherSpecifications() {
        // Spec a offers only a head operation and spec b a get; the head one is left out without
        // dropping b.
        final ConfigMetadataLoader loader = new ConfigMetadataLoader(FallbackLog.log(), null,
                "{\"apiSpecs\":[" + spec("a", "head") + "," + spec("b", "get") + "]}");

        final List<MetadataLoader.Service> services = loader.getServices();

        // Only b remains, its base path the server URL /b with a trailing slash.
        assertEquals(List.of("/b/"), services.stream().map(MetadataLoader.Service::basePath).toList());
        assertEquals(MetadataLoader.Method.GET, services.get(0).method());
    }

    @Test
    void theMostPreciseMappingGivesThePrivilegeOfAPathAndOfItsMetadata() {
        final String operation = "{\"get\":{\"extensions\":{\"x-dbtools-operation\":{\"sourceType\":\"query\",\"source\":\"select * from items\"}}}}";
        // One spec with global basic security and two paths, /items and /items/{id}, sharing the
        // same GET operation.
        final ConfigMetadataLoader loader = new ConfigMetadataLoader(FallbackLog.log(), null, """
                {"apiSpecs":[{"key":"b","openAPI":{"servers":[{"url":"/b"}],"security":[{"basic":[]}],
                  "components":{"securitySchemes":{"basic":{"type":"HTTP","scheme":"basic"}}},
                  "paths":{"/items":%s,"/items/{id}":%s}}}]}
                """.formatted(operation, operation));

        // /b/items/7 fits /items/{id}; the test expects a single mapping, the most precise one.
        final List<MetadataLoader.PrivilegeMapping> mappings = loader.getPrivilegeForPath("/b/items/7");

        assertEquals(1, mappings.size());
        // The same path below /metadata-catalog yields the same mappings.
        assertEquals(mappings, loader.getPrivilegeForPath("/metadata-catalog/b/items/7"));
    }
}
