package oracle.dbtools.url.mapping;

import static org.junit.jupiter.api.Assertions.assertEquals;

import jakarta.inject.Inject;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.ee8.servlet.ServletContextHandler;
import org.eclipse.jetty.ee8.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.common.config.db.ConfiguredPoolDataSourceImplLoader;
import oracle.dbtools.common.config.db.DataSourceConfigurationsProvider;
import oracle.dbtools.common.config.db.DatabasePools;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.config.db.SchemaOverride;
import oracle.dbtools.common.config.db.jwt.SchemaJWTProfileMetadataCache;
import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.common.jdbc.JDBCSettings;
import oracle.dbtools.common.jdbc.auth.JDBCAuthenticatedSchemas;
import oracle.dbtools.common.pools.DataSourceTargetsProvider;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.entrypoint.WebApplicationEntryPoint;
import oracle.dbtools.entrypoint.WebApplicationRequestDispatcher;
import oracle.dbtools.http.dispatch.DispatchableServletsChooser;
import oracle.dbtools.http.dispatch.MetaDataFactory;
import oracle.dbtools.http.dispatch.hooks.DispatchHooks;
import oracle.dbtools.http.ecid.ECIDsProvider;
import oracle.dbtools.http.entrypoint.Dispatcher;
import oracle.dbtools.http.entrypoint.EntryPoint;
import oracle.dbtools.http.entrypoint.EntryPointServlet;
import oracle.dbtools.http.filters.Filters;
import oracle.dbtools.http.routes.RoutePatternsProvider;
import oracle.dbtools.http.servlet.DispatchableServletDependencies;
import oracle.dbtools.http.servlet.HttpRequestsBootstrap;
import oracle.dbtools.http.settings.HttpSettings;
import oracle.dbtools.jdbc.pools.JDBCPoolCache;
import oracle.dbtools.jdbc.pools.JDBCTenantMappings;
import oracle.dbtools.jdbc.pools.local.LocalTenantMappingLoader;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.jdbc.JDBCDataSource;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;
import oracle.dbtools.url.mapping.db.ConnectionSchemaTypePatterns;
import oracle.dbtools.url.mapping.db.DatabaseURLMappingDependencies;
import oracle.dbtools.url.mapping.db.DatabaseURLMappingsProvider;
import oracle.dbtools.url.mapping.db.JDBCDataSourcesProvider;
import oracle.dbtools.url.mapping.db.cache.CryptoKeysCache;
import oracle.dbtools.url.mapping.db.cache.DynamicCryptoKeysProvider;
import oracle.dbtools.url.mapping.db.targets.SchemaTargetsProvider;
import oracle.dbtools.url.mapping.defaultpool.LegacyTenantMappingLoader;
import oracle.dbtools.url.mapping.file.FileTenantMappings;
import oracle.dbtools.url.mapping.file.PoolConfigs;
import oracle.dbtools.url.mapping.file.PoolConfigsSerializer;
import oracle.dbtools.url.mapping.node.NodeURLMapper;
import oracle.dbtools.url.mapping.tenant.TenantConcurrencyLimiter;
import oracle.dbtools.url.mapping.tenant.TenantMappingCacheFactory;
import oracle.dbtools.url.mapping.tenant.TenantMappingFilter;
import oracle.dbtools.url.mapping.tenant.TenantMappingIdentifiers;
import oracle.dbtools.url.mapping.tenant.TenantMappings;
import oracle.dbtools.url.mapping.tenant.TenantRequestConcurrencyFilter;

/**
 * Requests mapped to pools and schemas through the server's filters, over the databases of the
 * stand-in driver: for a configuration folder by pool folder and schema alias below the context
 * path and by the host a pool folder lists; for the older layout to the default pool and the pools
 * of the URL mapping file; 404 when nothing is mapped.
 */
class URLMappingTest {
    /**
     * Set anew by start in each test, then read by get for the bound port and shut down by stop.
     */
    private static Server server;
    private static ApplicationContext app;
    /**
     * One client for every request; get builds each URI from the host it is given and the port the
     * connector bound.
     */
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    /** A servlet of a part: tells where the request was mapped and what its connection sees */
    @Provides(HttpServlet.class)
    @Dispatches(@PathTemplate("/echo/:what"))
    public static class EchoServlet extends HttpServletBase {
        private static final long serialVersionUID = 1L;
        private final transient DataSourceIdentifier id;
        private final transient Connection conn;
        private final transient JDBCDataSource dataSource;

        /**
         * Filled by injection for each dispatch: the identifier gives the pool and schema the URL
         * was mapped to, and its schema prints as null where no schema segment was mapped, as in
         * the second request of the first test.
         */
        @Inject
        public EchoServlet(final DataSourceIdentifier id, @Optional final Connection conn, final JDBCDataSource dataSource) {
            this.id = id;
            this.conn = conn;
            this.dataSource = dataSource;
        }

        @Override
        protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
            // database() inserts one pool_config row, so the count tells a prepared database (1)
            // from one it never touched (0, the acme pool of the first test).
            try (Statement stmt = conn.createStatement();
                    ResultSet rs = stmt.executeQuery("select count(*) from ords_metadata.pool_config")) {
                // count(*) always yields exactly one row, so the result of next() needs no check.
                rs.next();
                // Five fields joined by single spaces, e.g. "/ords/sales/HR sales HR 1 null": the
                // context path includes the pool and schema segments the mapping took, and a pool
                // property that isn't set prints as null.
                resp.getWriter().print(req.getContextPath() + " " + id.pool() + " " + id.schema() + " " + rs.getInt(1) + " "
                        + dataSource.ordsPropertyValue("feature.sdw"));
            } catch (final SQLException e) {
                // A failing query surfaces as a servlet error instead of a partial body.
                throw new ServletException(e);
            }
        }
    }

    /** Mounted at /* like the server's request entry point */
    public static class Bridge extends HttpServlet {
        private static final long serialVersionUID = 1L;

        /**
         * Looks up the ApplicationContext that start stored under APPLICATION_CONTEXT and hands
         * each request, with this servlet's config, to the dispatcher; start sets the attribute
         * before server.start, since getAttribute would otherwise return null here.
         */
        @Override
        protected void service(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
            ((ApplicationContext) getServletContext().getAttribute(ApplicationContext.APPLICATION_CONTEXT)).services().acquire(WebApplicationRequestDispatcher.class).service(getServletConfig(), req, resp);
        }
    }

    /**
     * Writes a Java properties XML file from alternating key and value arguments: write(f, "a",
     * "1", "b", "2") gives two entry elements. An odd count throws ArrayIndexOutOfBoundsException
     * when the last key's value is read.
     */
    private static void write(final Path file, final String... entries) throws IOException {
        final StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n"
                + "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n<properties>\n");
        for (int i = 0; i < entries.length; i += 2) {
            xml.append("<entry key=\"").append(entries[i]).append("\">").append(entries[i + 1]).append("</entry>\n");
        }
        // Parents are created so nested paths such as databases/sales/pool.xml work in a fresh
        // temporary folder.
        Files.createDirectories(file.getParent());
        Files.writeString(file, xml.append("</properties>\n"));
    }

    /**
     * Pool settings for localhost:1521 with the given service name and the same user and password
     * that database() connects with, so a pool file and a prepared database meet at one service
     * name.
     */
    private static void pool(final Path file, final String service) throws IOException {
        write(file, "db.hostname", "localhost", "db.port", "1521", "db.servicename", service, "db.username", "ORDS_PUBLIC_USER",
                "db.password", "secret");
    }

    /** A database of the stand-in driver holding the schema HR, REST enabled under the alias hr */
    private static void database(final String service) throws SQLException {
        // Uses the URL, user and password that pool() writes, so the pool configured for this
        // service sees the rows inserted here.
        final oracle.jdbc.datasource.impl.OracleDataSource db = new oracle.jdbc.datasource.impl.OracleDataSource();
        db.setURL("jdbc:oracle:thin:@//localhost:1521/" + service);
        db.setUser("ORDS_PUBLIC_USER");
        db.setPassword("secret");
        try (Connection conn = db.getConnection(); Statement stmt = conn.createStatement()) {
            // The schema that the alias row below names; the echo output shows it as HR.
            stmt.execute("create schema if not exists HR");
            stmt.execute("insert into ords_metadata.ords_version (version) values ('1.0.0')");
            // Maps the alias hr to workspace HR of type ORDS; this is the single row EchoServlet
            // counts, and it is why /ords/hr reaches schema HR in the second test.
            stmt.execute("insert into ords_metadata.pool_config (workspace_identifier, schema_type, pattern, enc_key, mac_key)"
                    + " values ('HR', 'ORDS', 'hr', X'0102', X'0304')");
        }
    }

    /** The server over a configuration folder, with the types the request path and URL mapping need */
    private static void start(final Path config, final Class<?>... layoutTypes) throws Exception {
        // Types for the request path, filters and database URL mapping that both layouts share;
        // each test adds its layout's loaders through layoutTypes.
        final List<Class<?>> types = new ArrayList<>(List.of(EntryPointServlet.class, EntryPoint.class, Dispatcher.class,
                Filters.class, DispatchHooks.class, DispatchableServletsChooser.class, MetaDataFactory.class,
                RoutePatternsProvider.class, HttpRequestsBootstrap.class, DispatchableServletDependencies.class,
                ECIDsProvider.class, HttpSettings.class, EchoServlet.class,
                TenantRequestConcurrencyFilter.class, TenantConcurrencyLimiter.class, TenantMappingFilter.class,
                TenantMappings.class, TenantMappingIdentifiers.class, TenantMappingCacheFactory.class, NodeURLMapper.class,
                RequestMappersProvider.class, DatabaseURLMappingsProvider.class, DatabaseURLMappingDependencies.class,
                SchemaTargetsProvider.class, ConnectionSchemaTypePatterns.class, DynamicCryptoKeysProvider.class,
                CryptoKeysCache.class, ConfiguredPoolDataSourceImplLoader.class, JDBCAuthenticatedSchemas.class,
                SchemaOverride.class, SchemaJWTProfileMetadataCache.class, JDBCDataSourcesProvider.class));
        // The layout types decide how pools are found: LocalTenantMappingLoader with its JDBC
        // types for pool folders, LegacyTenantMappingLoader with the file mapping types for the
        // older layout.
        types.addAll(List.of(layoutTypes));
        app = WebApplicationEntryPoint.builder(FallbackLog.log(), ConfigurationContext.folder(FallbackLog.log(), config))
                .types(types).build();
        server = new Server();
        // No port is set, so Jetty binds a free one (port 0); get reads it back from this
        // connector.
        final ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        final ServletContextHandler context = new ServletContextHandler();
        // Every expected output starts with /ords; the pool and schema segments the mapping takes
        // follow it in the context path EchoServlet prints.
        context.setContextPath("/ords");
        // Must be set before server.start so Bridge finds the context on the first request.
        context.setAttribute(ApplicationContext.APPLICATION_CONTEXT, app);
        context.addServlet(new ServletHolder(new Bridge()), "/*");
        server.setHandler(context);
        server.start();
    }

    @BeforeAll
    static void memory() {
        // Set once before any test opens a database, so every connection the tests make sees the
        // same value.
        System.setProperty("stubs.h2.dir", "mem");
    }

    @AfterEach
    void stop() throws Exception {
        // Jetty stops first so no request still in flight uses the context while it is closed.
        server.stop();
        app.close();
    }

    private static HttpResponse<String> get(final String host, final String path) throws Exception {
        // The port Jetty chose at start; the single connector is the one start added.
        final int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        // The given host goes into the URI and so into the Host header, which is how the third
        // request of the first test reaches the acme pool through its hostnames.txt.
        return CLIENT.send(HttpRequest.newBuilder(URI.create("http://" + host + ":" + port + path)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void mapsThePoolFoldersOfAConfigurationFolder() throws Exception {
        // Pool-folder layout: sales has only pool.xml, while acme also lists localhost in
        // hostnames.txt.
        final Path config = Files.createTempDirectory("p017-local");
        pool(config.resolve("databases/sales/pool.xml"), "p017sales");
        pool(config.resolve("databases/acme/pool.xml"), "p017acme");
        Files.writeString(config.resolve("databases/acme/hostnames.txt"), "localhost\n");
        // Only the sales database is prepared, so acme answers with a count of 0.
        database("p017sales");
        start(config, LocalTenantMappingLoader.class, JDBCTenantMappings.class, JDBCPoolCache.class);

        // Pool and schema segments: context path /ords/sales/HR, pool sales, schema HR.
        assertEquals("/ords/sales/HR sales HR 1 null", get("127.0.0.1", "/ords/sales/HR/echo/x").body());
        // Pool segment alone: no schema is mapped, so it prints null, while the pool's connection
        // still sees the one row.
        assertEquals("/ords/sales sales null 1 null", get("127.0.0.1", "/ords/sales/echo/x").body());
        // No pool segment, but the host localhost matches acme's hostnames.txt.
        assertEquals("/ords acme null 0 null", get("localhost", "/ords/echo/x").body());
        // A first segment naming no pool folder maps to nothing.
        assertEquals(404, get("127.0.0.1", "/ords/nosuchpool/echo/x").statusCode());
        final Set<String> pools = new TreeSet<>();
        // The loader's locators cover both folders, including acme, which requests reach only by
        // host; the sets compare regardless of order.
        app.services().acquire(LocalTenantMappingLoader.class).poolLocators().forEach(locator -> pools.add(locator.id().pool()));
        assertEquals(Set.of("acme", "sales"), pools);
    }

    @Test
    void mapsTheDefaultPoolAndTheURLMappingFileOfTheOlderLayout() throws Exception {
        // Older layout: defaults.xml, pool files with a _pu suffix under conf, and
        // url-mapping.xml.
        final Path config = Files.createTempDirectory("p017-legacy");
        write(config.resolve("defaults.xml"), "jdbc.MaxLimit", "5");
        pool(config.resolve("conf/apex_pu.xml"), "p017apex");
        pool(config.resolve("conf/sales_pu.xml"), "p017legacysales");
        // Gives pool sales the base path /s; apex has no entry here and is reached with no base
        // path, as the first assertion shows.
        Files.writeString(config.resolve("url-mapping.xml"), "<pool-config><pool name=\"sales\" base-path=\"/s\"/></pool-config>");
        database("p017apex");
        database("p017legacysales");
        start(config, LegacyTenantMappingLoader.class, FileTenantMappings.class, PoolConfigs.class, PoolConfigsSerializer.class,
                DataSourceTargetsProvider.class, DataSourceConfigurationsProvider.class, DatabasePools.class, JDBCSettings.class);

        // With no base path the request goes to apex, and the alias hr resolves to schema HR.
        assertEquals("/ords/hr apex HR 1 null", get("127.0.0.1", "/ords/hr/echo/x").body());
        // The base path /s selects sales, where hr again resolves to HR in that pool's database.
        assertEquals("/ords/s/hr sales HR 1 null", get("127.0.0.1", "/ords/s/hr/echo/x").body());
        // With no schema alias after /ords, nothing is mapped.
        assertEquals(404, get("127.0.0.1", "/ords/echo/x").statusCode());
    }
}
