/*
 * Builds and starts an embedded Jetty server for the ORDS web application, with an optional MCP
 * endpoint and several supporting handlers, starting from a bundled jetty.xml and merged
 * properties. A Builder collects properties, servlets, listeners and injectable objects, and
 * build() turns them into this class. start() loads jetty.xml and lays builder and system
 * properties over it. It then creates certificates and connectors, registers the contexts in a
 * fixed order, applies optional Mongo and etc/ XML, and starts the server. The fields
 * ordsServletContext and sslContextFactory are filled during start() and read by later steps of
 * the same call, so those setup methods must run in that order.
 */
package oracle.dbtools.standalone;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.CertificateException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.DispatcherType;
import javax.servlet.Servlet;
import javax.servlet.ServletContextListener;
import javax.sql.DataSource;

import oracle.dbtools.common.UnrecoverableException;
import oracle.dbtools.common.config.db.ConfiguredPoolDataSourceImplLoader;
import oracle.dbtools.common.config.db.DatabasePoolConfiguration;
import oracle.dbtools.common.credentials.FileCredentialsStore;
import oracle.dbtools.common.credentials.Realm;
import oracle.dbtools.common.credentials.User;
import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.uri.ContextPaths;
import oracle.dbtools.common.util.Base64;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Iterators;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.common.util.SecretsUtil;
import oracle.dbtools.common.util.Selector;
import oracle.dbtools.common.util.Selectors;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.common.util.URLEncoding;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.common.wallet.Wallet;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.conf.wallets.Wallets;
import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.entrypoint.SharedApplicationContextReference;
import oracle.dbtools.entrypoint.WebApplicationEntryPoint;
import oracle.dbtools.entrypoint.WebApplicationRequestEntryPoint;
import oracle.dbtools.jdbc.pools.local.LocalPoolLocator;
import oracle.dbtools.ords.mcp.McpApplicationContextEntryPoint;
import oracle.dbtools.ords.mcp.McpMessages;
import oracle.dbtools.ords.mcp.McpServlet;
import oracle.dbtools.ords.mcp.McpSettings;
import oracle.dbtools.ords.mcp.access.McpAuthenticationFilter;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.Instances;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.websocket.WSApplicationEntryPoint;
import oracle.dbtools.websocket.WSEntryFilter;

import org.eclipse.jetty.alpn.server.ALPNServerConnectionFactory;
import org.eclipse.jetty.ee8.servlet.ServletContextHandler;
import org.eclipse.jetty.ee8.websocket.javax.server.config.JavaxWebSocketServletContainerInitializer;
import org.eclipse.jetty.http.HttpException;
import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.http.HttpURI;
import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.http.UriCompliance;
import org.eclipse.jetty.http2.HTTP2Cipher;
import org.eclipse.jetty.http2.server.HTTP2CServerConnectionFactory;
import org.eclipse.jetty.http2.server.HTTP2ServerConnectionFactory;
import org.eclipse.jetty.security.AuthenticationState;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.CustomRequestLog;
import org.eclipse.jetty.server.ForwardedRequestCustomizer;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.RequestLog;
import org.eclipse.jetty.server.RequestLogWriter;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.SymlinkAllowedResourceAliasChecker;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.server.handler.StatisticsHandler;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.Fields;
import org.eclipse.jetty.util.URIUtil;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.resource.ResourceFactory;
import org.eclipse.jetty.util.resource.URLResourceFactory;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.xml.XmlConfiguration;
import org.xml.sax.SAXException;

/**
 * Instances come only from Builder.build(). The private constructor keeps the builder's property
 * and attribute maps as given, so start() reads whatever those maps hold at the time it runs.
 */
public class StandaloneConfiguration {
	private final Map<String, Object> attributes;
	private final List<Class<? extends ServletContextListener>> contextListeners;
	private final Instances injectableInstances;
	private final Set<Class<?>> injectableTypes;
	private final boolean mcpFeatureEnabled;
	private final Path jettyHome;
	private final Log log;
	/**
	 * Builder properties. start() copies them into the jetty.xml property map, but getIntProp,
	 * setupStaticResources, the Mongo setup and defaultPool read this map directly, so system
	 * properties do not reach those reads.
	 */
	private final Map<String,String> props;
	/**
	 * Set by setupHttpEndpoint. setupWellKnownEndpoints does nothing while this is still null.
	 */
	private ServletContextHandler ordsServletContext;
	private final Map<String, Class<? extends Servlet>> servlets;
	/**
	 * Assigned by setupServerConnector and null when no certificate was produced. The same object
	 * is also stored in the XmlConfiguration id map under sslContextFactory, where later XML files
	 * can reach it.
	 */
	private SslContextFactory sslContextFactory;
	public static final String VERIFY_SSL   = "security.verifySSL";
    /**
     * Realm name sent in the Basic challenge of a refused shutdown. The credentials themselves are
     * checked against a differently named realm inside ShutdownHandler.
     */
    static final String _SHUTDOWN_REALM = "Standalone";
    private static final String BASIC_PREFIX = "Basic ";
    private static final String CONFIG_DIR_PROP = "config.dir";
    private static final String CONFIG_URL_PROP = "config.url";
    private static final String CONFIG_SOURCE = "config.source";
    private static final String CONFIG_WALLET = "config.wallet";
    private static final String CONFIG_OCID = "ocid";
    private static final String OCI_PROFILE = "oci.profile";
    private static final String CREDENTIALS = "credentials";
    private static final String DEFAULT_CONTEXT_PATH = "/ords";
    private static final String DEFAULT_PROTOCOL = "http/1.1";
    /**
     * Folder under jetty home that is scanned for extra Jetty XML files after the main setup.
     */
    private static final String EXTRA_CONFIGURATION = "etc/";
    private static final String STANDALONE_ATTRIBUTE = "oracle.dbtools.standalone";
    public static final String FORCE_HTTPS = "security.forceHTTPS";
    public static final String HTTPS_FORWARD_PROPERTY = "network.https.forward.port";
    private static final String JETTY_BASE_PROP      = "jetty.base";
    private static final String LEGACY_JETTY_HOME    = "standalone/";
    private static final String JETTY_HOME           = "global/standalone/";
    private static final String JETTY_HOME_PROP      = "jetty.home";
    private static final String REQUIRE_CONFIGURATION = "config.required";



    /**
     * Copies the listener list and the servlet map, so later builder edits do not change them, but
     * keeps the property and attribute maps themselves. A non-null wallet is added to the
     * injectable instances under Wallet.class. When no instances were supplied, a new set holding
     * only the wallet is created.
     */
    private StandaloneConfiguration(Log log, Path jettyHome,
                             Collection<Class<? extends ServletContextListener>> contextListeners,
                             Map<String, Class<? extends Servlet>> servlets, Map<String, String> props,
                             Map<String, Object> attributes, Set<Class<?>> injectableTypes, Instances injectableInstances, boolean mcpFeatureEnabled,
                             Wallet wallet) {
        this.log = log;
        this.contextListeners = new ArrayList<>(contextListeners);
        this.servlets         = new LinkedHashMap<>(servlets);
        this.jettyHome        = jettyHome;
        this.props = props;
        this.attributes = attributes;
        this.injectableTypes = injectableTypes;
        this.mcpFeatureEnabled = mcpFeatureEnabled;
        this.injectableInstances = wallet == null ? injectableInstances :
                injectableInstances == null ? Instances.builder().set(Wallet.class, wallet).build() :
                        injectableInstances.modify().set(Wallet.class, wallet).build();
    }

    /**
     * Starts a new Builder seeded from this configuration. The builder's default servlets and
     * listeners are cleared and replaced by this instance's own, and the log, jetty home,
     * properties and MCP flag carry over. Attributes, injectable types, injectable instances and
     * the wallet are not copied. The flag is assigned after properties() so that it wins over any
     * feature.mcp entry.
     */
    public Builder modify() {
        Builder builder = new Builder().log(log).clearServletContextListeners().clearServlets().servlets(servlets).servletContextListeners(contextListeners).jettyHome(jettyHome).properties(props);
        builder.mcpFeatureEnabled = mcpFeatureEnabled;
        return builder;
    }
    
	/**
	 * Assembles the handler tree, connectors and optional XML in a fixed order, then starts Jetty.
	 * It returns a StandaloneServer whose base URI is the last connector's URI resolved against
	 * the ORDS context path, or null when no connector was created. Bind failures become
	 * PortInUseException, and every other failure becomes ERR_COULD_NOT_START.
	 */
	public StandaloneServer start() throws StandaloneException, IOException {
		// Register the new "exejar" resource factory in order to read resources from a jar file.
        ResourceFactory.registerResourceFactory(EXECUTABLE_JAR_SCHEME, new URLResourceFactory());

        // Handler.Sequence offers each request to its children in insertion order until one
        // returns true. The context collection goes first, and the shutdown and default handlers
        // are appended further down.
        ContextHandlerCollection contexts = new ContextHandlerCollection();
        Handler.Sequence          handlers = new Handler.Sequence();
        handlers.addHandler(contexts);
        // jetty.xml is read from the class path next to this class. Its property map is changed in
        // place below, so every later lookup through configuration.getProperties() sees the merged
        // values.
        XmlConfiguration configuration = configuration(SERVER_CONF, contexts);
        Map<String, String> props=configuration.getProperties();
		// merge the given properties and then the system properties over the jetty.xml properties
		for (Object key : this.props.keySet()) {
			String name = key.toString();
			String value = this.props.get(name);
			props.put(name, value);
		}
		Enumeration<?> ensysprop = System.getProperties().propertyNames();
		while (ensysprop.hasMoreElements()) {
			String name = (String) ensysprop.nextElement();
			props.put(name, System.getProperty(name));
		}
        // configure() instantiates the objects jetty.xml describes, so it has to run after the
        // merge for the merged values to take effect.
        Server server = server(configuration);
        contexts.setServer(server);
        server.setHandler(handlers);
        // A port counts as enabled only when it is present and above zero. HTTP and HTTPS can each
        // be disabled on their own.
        Integer       httpPort  = httpPort(configuration);
        boolean httpEnabled  = httpPort != null && httpPort.intValue() > 0;
        Integer       httpsPort = httpsPort(configuration);
        boolean httpsEnabled = httpsPort != null && httpsPort.intValue() > 0;
        // The stop timeout is applied to the server before start. The handler receives its
        // StandaloneServer only after a successful start.
        ShutdownHandler shutdownHandler = setupGracefulShutdown(configuration, server);
        // With a jetty home, certificate() may reuse or persist a self-signed pair there, and it
        // returns null when neither HTTPS nor Mongo is on. Without one, a self-signed certificate
        // is generated in memory on every start, or null comes back when SAN generation is
        // requested.
        PEMCertificate certificate = hasJettyHome() ? certificate(configuration, resource(jettyHome, contexts), contexts) : selfSignedCertificate(configuration);
        // Also sets sslContextFactory, which mongo.xml and etc/ files can reference by id.
        URI serverUri = setupServerConnector(configuration, server, certificate);
        // The ORDS context is bound to the connector named Secured when HTTPS is on, so plain HTTP
        // requests do not match it and fall through to this forwarding context.
        if (httpEnabled && httpsEnabled) {
            // HTTP endpoint that forwards requests to HTTPS
            boolean isForced = forceHttps(configuration);
            setupForwardHttpEndpoint(isForced, contexts);
        }
        // One reference object is handed to both the ORDS and the MCP context through their
        // injectable instances, so they share it.
        SharedApplicationContextReference sharedApplicationContext = new SharedApplicationContextReference();
        // Must run before setupWellKnownEndpoints, which needs ordsServletContext.
        String contextPath = setupHttpEndpoint(configuration, contexts, sharedApplicationContext);
        if (mcpFeatureEnabled) {
            setupMcpEndpoint(configuration, contexts, sharedApplicationContext);
        }
        setupWellKnownEndpoints(configuration, contexts);
    	setupDocRoot(configuration, contexts);
        setupStaticResources(configuration, contexts);
        
        JettyDefaultHandler defaultHandler = setupDefaultHandler(configuration);
        handlers.addHandler(shutdownHandler);
        handlers.addHandler(defaultHandler);
            
       
        // Access logging is set up only with a jetty home because the log path is resolved against
        // it. A null result from setupAccessLog leaves the server without a request log.
        if (hasJettyHome()) {
            String accessLog = props.get("standalone.access.log");
            if (accessLog!=null) {
            	RequestLog requestLog=setupAccessLog(accessLog);
                if (requestLog!=null) {
                    server.setRequestLog(requestLog);
                }
            }
        }
        // Wrap all handlers in a StatisticsHandler so we can record requests metrics.
        StatisticsHandler statisticsHandler = new StatisticsHandler();
        // Wrapping happens after every handler is attached, so the statistics cover the whole
        // chain, including shutdown and default handling.
        Handler existing=server.getHandler();
        statisticsHandler.setHandler(existing);
        server.setHandler(statisticsHandler);
        
        // The JVM hook stops and destroys the server when the process exits, whether or not the
        // start below succeeds.
        Runtime.getRuntime().addShutdownHook(new StandaloneShutdown(log, server));        
        setupMongoConfiguration(configuration, contexts);
        setupExtraConfiguration(configuration, contexts);
        try {
            URI base = serverUri == null ? null : serverUri.resolve(contextPath);
            server.start();
            StandaloneServer standaloneServer = new StandaloneServer(log, base, server);
            // Binds the started server to the shutdown handler, so a remote shutdown closes it
            // through StandaloneServer instead of stopping Jetty directly.
            shutdownHandler.server(standaloneServer);
            return standaloneServer;
		} catch (IOException e) {
			// A bind failure may arrive as the IOException itself or as its cause. Either way the
			// partly started server is stopped before the port is reported.
			if(e instanceof java.net.BindException || e.getCause() instanceof java.net.BindException) {
				stop(server);
				// Reports the first ServerConnector whose port Sockets.isPortInUse flags. When
				// none is flagged, the last ServerConnector's port is reported, and -1 remains
				// only when there is no ServerConnector at all.
				int portInUse = -1;
				for (Connector c : server.getConnectors()) {
					if (c instanceof ServerConnector) {
						ServerConnector sc = (ServerConnector) c;
						portInUse = sc.getPort();
						if(Sockets.isPortInUse(sc.getPort())) {
							break;
						}
					}
				}
				throw new PortInUseException(portInUse,(e instanceof java.net.BindException) ? (java.net.BindException) e : (java.net.BindException) e.getCause());
			} else {
				// Other IOExceptions, and other exceptions below, are wrapped as
				// ERR_COULD_NOT_START carrying the cause's message.
				throw couldNotStartServer(e);
			}
		} catch (Exception e) {
            throw couldNotStartServer(e);
        }
	}
	
    /**
     * Creates one listening connector over the given factory chain; Jetty uses the first factory
     * for new connections. With no bind host, and no host on the fresh connector, the host is left
     * unset so Jetty listens on all interfaces. In that case 'localhost' is returned only to build
     * the reported URI. Idle connections close after 30 seconds.
     */
    private String addConnector(Server server, String bindHost, String connectorName, int port, ConnectionFactory ... factories) {
        ServerConnector connector = new ServerConnector(server, factories);
        String host = bindHost == null ? connector.getHost() : bindHost;
        if (host == null) {
            host = "localhost";
        } else {
            connector.setHost(host);
        }
        connector.setPort(port);
        connector.setIdleTimeout(30_000);
        if (connectorName != null) {
            connector.setName(connectorName);
        }
        server.addConnector(connector);
        return host;
    }
    
	/**
	 * Reads an integer from the builder properties and returns the default when the value is
	 * absent or not a number. For example, 'abc' logs a warning and yields the default.
	 */
	private int getIntProp(String name, int defaultValue) {
        try {
            String val = props.get(name);
            if (val == null) return defaultValue;
            return Integer.parseInt(val);
            }
        catch (NumberFormatException e){
            log.warning(String.format("Cannot parse config value for option %s: %s", name, e.getMessage()));
            return defaultValue;
        }
    }
    
    
    /**
     * Probes for ALPN support by building a factory. Jetty's constructor throws
     * IllegalStateException when it cannot find an ALPN processor, and that is read here as
     * unavailable.
     */
    private boolean alpnAvailable() {
        try {
            new ALPNServerConnectionFactory();
            return true;
        } catch (IllegalStateException e) {
            return false;
        }
    }
	
    /**
     * Picks the TLS certificate in priority order. First comes a configured ssl.cert/ssl.cert.key
     * pair, then a stored self-signed pair under jetty home that passes checkValidity, then a
     * freshly generated self-signed pair written there. A stored pair that fails checkValidity is
     * regenerated and overwritten. Mongo alone also needs a certificate, so one can be produced
     * while HTTPS is off.
     */
    private PEMCertificate certificate(XmlConfiguration configuration, Resource jettyHome, ContextHandlerCollection contexts) throws IOException {
        Integer httpsPort         = httpsPort(configuration);
        boolean httpsEnabled      = httpsPort != null && httpsPort.intValue() > 0;
        boolean mongoEnabled      = Boolean.parseBoolean(props.get("mongo.enabled"));
        if (httpsEnabled || mongoEnabled) {
            String host = (String) PrimitiveTypes.valueOf(configuration.getProperties().get("ssl.host"), String.class);
            // Values of ssl.cert and ssl.cert.key are resolved against jetty home, so relative
            // paths are taken from that folder.
            Resource tlsCertificate = resource(configuration, "ssl.cert", contexts);
            Resource tlsCertificateKey = resource(configuration, "ssl.cert.key", contexts);
            boolean providedCertificateAvailable = providedCertificateAvailable(tlsCertificate, tlsCertificateKey);
            if (providedCertificateAvailable) {
                PEMCertificate provided = PEMCertificate.read(tlsCertificate, tlsCertificateKey);
                return provided;
            }
            boolean selfSignedCertificateAvailable = PEMCertificate.exists(jettyHome, SELF_SIGNED_NAME);
            if (selfSignedCertificateAvailable) {
                PEMCertificate existing = PEMCertificate.read(jettyHome, SELF_SIGNED_NAME);
                try {
                    existing.checkValidity();
                    return existing;
                } catch (CertificateException e) {
                    // certificate is no longer valid...
                    PEMCertificate regenerated = selfSignedCertificate(configuration);
                    regenerated.write(jettyHome, SELF_SIGNED_NAME);
                    return regenerated;
                }
            }
            PEMCertificate generated = selfSignedCertificate(configuration);
            generated.write(jettyHome, SELF_SIGNED_NAME);
            return generated;
        } else {
            return null;
        }
    }

    /**
     * Treats the certificate and key as a unit. If both are absent, the self-signed path is used.
     * If only one is given, start fails. If both are given, each must exist on disk, or start
     * fails with the matching error key.
     */
    private boolean providedCertificateAvailable(Resource tlsCertificate, Resource tlsCertificateKey) throws IOException {
        if (tlsCertificate == null && tlsCertificateKey == null) return false;
        if (tlsCertificate == null || tlsCertificateKey == null) throw new StandaloneException("ERR_CERT_OR_KEY_NOT_PROVIDED", null);
        if (!tlsCertificate.exists()) throw new StandaloneException("ERR_CERT_NOT_EXIST", null, tlsCertificate);
        if (!tlsCertificateKey.exists()) throw new StandaloneException("ERR_CERT_KEY_NOT_EXIST", null, tlsCertificateKey);
        return true;
    }
	
    /**
     * Loads an XML file bundled next to this class (jetty.xml or mongo.xml) through the contexts'
     * resource factory. SAX parse errors surface as IOException.
     */
    private XmlConfiguration configuration(String resourcePath, ContextHandlerCollection contexts) throws IOException
    {
        try {
            URL urlResources = getClass().getResource(resourcePath);
            Resource resource = ResourceFactory.of(contexts).newResource(urlResources);
            return new XmlConfiguration(resource);
        } catch (SAXException e) {
            throw new IOException(e);
        }
    }
    
    private StandaloneException couldNotStartServer(Exception e) {
        return new StandaloneException("ERR_COULD_NOT_START", e, e.getMessage());
    }

    /**
     * Returns true when security.forceHTTPS is true. Otherwise it returns true only when
     * network.https.forward.port is 443. For example, forceHTTPS unset with forward port 443 gives
     * true, while forward port 8443 gives false.
     */
    private boolean forceHttps(XmlConfiguration configuration) {
        Boolean forceHttps = (Boolean) PrimitiveTypes.valueOf(configuration.getProperties().get(FORCE_HTTPS), Boolean.class);
        if (forceHttps == null || Boolean.FALSE == forceHttps) {
            Integer httpsForwardPort = (Integer) PrimitiveTypes.valueOf(configuration.getProperties().get(HTTPS_FORWARD_PROPERTY), Integer.class);
            forceHttps = httpsForwardPort != null && 443 == httpsForwardPort.intValue();
        }
        return forceHttps;
    }
    
	private boolean hasJettyHome()
    {
        return jettyHome != null;
    }
    
    /**
     * Uses the httpConfig object defined in jetty.xml rather than a new one, so its XML settings
     * are kept. Any non-negative secure port, including 0, is recorded as the secure scheme and
     * port. ForwardHandler later reads these to build its redirect target.
     */
    private HttpConfiguration httpConfiguration(XmlConfiguration configuration) {
        HttpConfiguration httpConfiguration = (HttpConfiguration) configuration.getIdMap().get("httpConfig");
        Integer           httpsPort         = httpsPort(configuration);
        if (httpsPort != null && httpsPort.intValue() > -1) {
            httpConfiguration.setSecureScheme("https");
            httpConfiguration.setSecurePort(httpsPort);
        }
        setUriCompliance(httpConfiguration);
        return httpConfiguration;
    }

    /**
     * Takes sslHttpConfig from jetty.xml. Only its customizers are used, and setupServerConnector
     * copies them onto the plain configuration.
     */
    private HttpConfiguration httpsConfiguration(XmlConfiguration configuration) {
        HttpConfiguration httpsConfiguration = (HttpConfiguration) configuration.getIdMap().get("sslHttpConfig");
        setUriCompliance(httpsConfiguration);
        return httpsConfiguration;
    }

    /**
     * Applied to both the plain and the secure configuration. Requests on either connector
     * therefore accept paths such as one holding an encoded slash (%2F), which the default mode
     * would reject.
     */
    private void setUriCompliance(HttpConfiguration httpConfiguration) {
        // Allow illegal path characters and ambiguous path separators and encodings on top of the default URI compliance
        httpConfiguration.setUriCompliance(UriCompliance.DEFAULT.with(ORDS_URI_COMPLIANCE_MODE, UriCompliance.Violation.ILLEGAL_PATH_CHARACTERS, UriCompliance.Violation.AMBIGUOUS_PATH_SEPARATOR, UriCompliance.Violation.AMBIGUOUS_PATH_ENCODING));
    }

	/**
	 * The jetty.port value after the merge, or null when it is missing.
	 */
	private Integer httpPort(XmlConfiguration configuration) { return (Integer) PrimitiveTypes.valueOf(configuration.getProperties().get("jetty.port"), Integer.class); }
    
    private Integer httpsPort(XmlConfiguration configuration) {
        return (Integer) PrimitiveTypes.valueOf(configuration.getProperties().get("jetty.secure.port"), Integer.class);
    }

    
    /**
     * Uses the same rule as start(): HTTPS counts as on only for a secure port above zero.
     */
    private boolean isHttpsEnabled(XmlConfiguration conf){
        Integer httpsPort         = httpsPort(conf);
        boolean isSSLEnabled = httpsPort != null && httpsPort.intValue() > 0;
        return isSSLEnabled;
    }
    
    /**
     * SAN certificates are used only when standalone.https.san is explicitly true; missing means
     * false.
     */
    private boolean isSANEnabled(XmlConfiguration configuration){
        Boolean isEnabled = (Boolean) PrimitiveTypes.valueOf(configuration.getProperties().get("standalone.https.san"), Boolean.class);
        return isEnabled != null ? isEnabled : false;
    }
    
    /**
     * Returns null for a missing or empty property. It resolves against jettyHome, which holds for
     * its only caller, certificate(), since that is reached only with a jetty home.
     */
    private  Resource resource(XmlConfiguration config, String property, ContextHandlerCollection contexts) {
        String text = config.getProperties().get(property);
        if (NullOrEmpty.nullOrEmpty(text)) return null;
        Path file = jettyHome.resolve(text);
        return resource(file, contexts);
    }
    
    /**
     * Generates a one-year self-signed certificate for ssl.host, defaulting to localhost. With
     * standalone.https.san true, the SAN variant is used; it is stored under jetty home, and null
     * is returned without one. A null result leaves sslContextFactory null.
     */
    private PEMCertificate selfSignedCertificate(XmlConfiguration configuration) throws StandaloneException, IOException {
        String hostName = (String) PrimitiveTypes.valueOf(configuration.getProperties().get("ssl.host"), String.class);
        if (hostName == null) {
            hostName = "localhost";
        }
        if (isSANEnabled(configuration)) {
        	if(hasJettyHome()) {
                PEMCertificateSAN generated = PEMCertificateSAN.selfSigned(hostName, SELF_SIGNED_CERT_DURATION, jettyHome, log);
                return generated;
        	} else {
        		return null;
        	}
        } else {
            PEMCertificate generated = PEMCertificate.selfSigned(hostName, SELF_SIGNED_CERT_DURATION);
            return generated;
        }
        
    }
    
    /**
     * configure() builds the object graph described by jetty.xml and its root is cast to Server.
     * Any failure becomes ERR_COULD_NOT_START.
     */
    private Server server(XmlConfiguration configuration) throws StandaloneException {
        try {
            return (Server) configuration.configure();
        } catch (Exception e) {
            throw couldNotStartServer(e);
        }
    }
    
    /**
     * A value without the yyyy_mm_dd token is treated as a folder: 'logs' becomes
     * 'logs/ords_yyyy_mm_dd.log' under jetty home, and Jetty's writer substitutes the date for
     * that token when it rolls files. Entries are appended and timestamped in GMT, and files are
     * kept for standalone.access.log.retainDays days, 90 by default. Returns null when the folder
     * cannot be created.
     */
    private RequestLog setupAccessLog(String accessLog) {
    	CustomRequestLog log=null;
        try {
        	if(!accessLog.contains("yyyy_mm_dd")) {
        		accessLog=accessLog+"/ords_yyyy_mm_dd.log";
        	}
            // The parent directory is created under jetty home, and the writer is given the same
            // resolved path.
            Path accessFile = jettyHome.resolve(accessLog);
            Files.mkdirs(accessFile.getParent());
            RequestLogWriter logWriter = new RequestLogWriter(accessFile.toString());
            logWriter.setRetainDays(getIntProp("standalone.access.log.retainDays", DEFAULT_ACCESS_LOG_RETAIN_DAYS));
            logWriter.setAppend(true);
            logWriter.setTimeZone("GMT");
            // The format's trailing fields are the request header named by request.traceHeaderName
            // (Request-Id when unset) and an APEX_APP_ID field, so log readers must expect both.
            String req="\u0025{client}a \u0025u \u0025t \"\u0025r\" \u0025s \u0025{CLF}O \"\u0025{Referer}i\" \"\u0025{User-Agent}i\" \u0025{ms}T \u0025{Host}i \u0025{" + props.getOrDefault("request.traceHeaderName", "Request-Id")+"}i \u0025{APEX_APP_ID}to";
            log = new CustomRequestLog(logWriter, req);
        } catch (IOException e) {
            this.log.severe("Could not write to access log specified:" + accessLog + ":" + e.getMessage());
        }
        return log;
    }
    
    /**
     * The static context path is passed on only when a static resource folder is also configured,
     * mirroring the condition under which setupStaticResources registers that context.
     */
    private JettyDefaultHandler setupDefaultHandler(XmlConfiguration conf) {
        Map<String, String> props       = conf.getProperties();
        String        contextPath = props.get("standalone.context.path");
        String		  staticResourcesPath = props.get("standalone.static.path");
        String        staticContextPath = props.get("standalone.static.context.path");
        JettyDefaultHandler defaultHandler = new JettyDefaultHandler(contextPath, staticResourcesPath == null ? null : staticContextPath);
        return defaultHandler;
    }
    
    /**
     * Serves standalone.doc.root, resolved against jetty home, at '/' when the folder exists and
     * is readable. Otherwise, or without jetty home or the property, '/' gets a
     * DefaultForwardHandler aimed at the ORDS context path. Exactly one '/' context is added
     * either way.
     */
    private void setupDocRoot(XmlConfiguration conf, ContextHandlerCollection contexts) {

        Boolean docRootConfigured = false;
        
        if (hasJettyHome()) {

            Map<String, String> props       = conf.getProperties();
            boolean isSSLEnabled = isHttpsEnabled(conf);
            String  docRootPath = props.get("standalone.doc.root");

                if (docRootPath != null) {

                    Path        docRootFile = jettyHome.resolve(docRootPath);

                    if (Files.exists(docRootFile)) {

                        if (java.nio.file.Files.isReadable(docRootFile)) {

                            Path        realPath = docRootFile;
                            try {
                                // The real path lets a symlinked doc root be served from its
                                // target. If resolution fails, the unresolved path is used and
                                // only a warning is logged.
                                realPath = docRootFile.toRealPath();
                            } catch (Exception e) {
                                log.warning(String.format("Cannot find the real document root path of %s", docRootFile));
                            }

                            ResourceHandler docRoot = new HTMLResourceHandler(realPath.toUri().toASCIIString());
                            // Directory listings are off, and index.html and then index.htm are
                            // tried as welcome files.
                            docRoot.setDirAllowed(false);
                            docRoot.setWelcomeFiles(new String[] { "index.html", "index.htm" });
                            docRoot.setMimeTypes(MimeTypes.jettyMimeTypes());
                            docRoot.setEtags(true);
                            ((HTMLResourceHandler)docRoot).setORDSContextPath(conf.getProperties().get("standalone.context.path"));

                            ContextHandler docRootContext = new ContextHandler();
                            docRootContext.setContextPath("/");
                            docRootContext.setHandler(docRoot);
                            // With HTTPS on, the doc root answers only on the connector named
                            // Secured, and plain HTTP requests go to the forwarding context.
                            if (isSSLEnabled){
                                docRootContext.setVirtualHosts(List.of("@Secured"));
                            }
                            // Allows symlinked files under the base resource to be served instead
                            // of being refused as aliases.
                            docRootContext.addAliasCheck(new SymlinkAllowedResourceAliasChecker(docRootContext, docRoot.getBaseResource()));
                            contexts.addHandler(docRootContext);
                            docRootConfigured = true;
                            log.info("The document root is serving static resources located in: " + docRootPath);
                        }
                        else
                            log.warning("Disabling document root because the specified folder is not readable: " + docRootPath);
                    }
                    else
                        log.info("Disabling document root because the specified folder does not exist: " + docRootPath);
                }
        }

        // If we are at this point, the doc root has not been configured
        if (! docRootConfigured) {

            String        contextPath = conf.getProperties().get("standalone.context.path");
            ContextHandler docRootContext = new ContextHandler();
            docRootContext.setContextPath("/");
            docRootContext.setHandler(new DefaultForwardHandler(contextPath, log));
            contexts.addHandler(docRootContext);
            log.info("Default forwarding from / to contextRoot configured.");
        }
    }

    /**
     * Mounts a WellKnownHandler at '/' bound to the ORDS servlet context, so it has to run after
     * setupHttpEndpoint. With HTTPS on, it is limited to the secured connector.
     */
    private void setupWellKnownEndpoints(XmlConfiguration conf, ContextHandlerCollection contexts) {
    	if(ordsServletContext==null) {
    		return;
    	}
        ContextHandler wellKnownContext = new ContextHandler();
        wellKnownContext.setContextPath("/");
        wellKnownContext.setHandler(new WellKnownHandler(log, ordsServletContext));
        if (isHttpsEnabled(conf)) {
            wellKnownContext.setVirtualHosts(List.of("@Secured"));
        }
        contexts.addHandler(wellKnownContext);
    }

    
    /**
     * Applies each *.xml file directly under jetty home's etc/ folder, in the order the resource
     * listing returns them. Each file receives the main configuration's ids and properties, not
     * those of earlier extra files. A failure in any file stops start with ERR_BAD_JETTY_CONFIG
     * naming that file, while a missing folder is only logged.
     */
    private void setupExtraConfiguration(XmlConfiguration configuration, ContextHandlerCollection contexts) throws IOException, StandaloneException {
        if (hasJettyHome()) {
            Resource extraConf= resource(jettyHome.resolve(EXTRA_CONFIGURATION), contexts);
            if (extraConf.exists() && extraConf.isDirectory()) {
                XmlConfiguration last = configuration;
                for (Resource child : new ResourceChildren(extraConf, XML_FILES)) {
                    try {
                        configure(new XmlConfiguration(child), last);
                        log.fine("Read: "+child.getName());
                    } catch (Throwable t) {
                        throw new StandaloneException("ERR_BAD_JETTY_CONFIG", t, child.getName());
                    }
                }
            } else {
                log.fine("No extra configuration detected in: "+extraConf);
            }
        }
    }
    
    /**
     * Runs only when mongo.enabled is true in the builder properties. TLS stays on unless
     * mongo.tls is exactly 'false', so 'False' or 'no' keep it on. The overrides go into the main
     * property map before mongo.xml is configured, because configure() copies that map into
     * mongo.xml's configuration.
     */
    private void setupMongoConfiguration(XmlConfiguration configuration, ContextHandlerCollection contexts) throws IOException {
        boolean mongoEnabled      = Boolean.parseBoolean(this.props.get("mongo.enabled"));
        String mongoTlsStr = this.props.get("mongo.tls");
        boolean mongoTls = mongoTlsStr==null || ! "false".equals(mongoTlsStr);
        if (mongoEnabled) {
            Map<String, String> props = configuration.getProperties();
            if(!mongoTls) {
                props.put("mongo.ssl", "false");
                props.put("mongo.ssl.sni", "false");
                props.put("mongo.protocol.default","MONGO");
                log.warning(StandaloneMessages.from("MONGO_TLS_WARNING").toString());
            }
            Path mongoAccessLog = getMongoAccessLog();
            if (mongoAccessLog!=null) {
                // Replaces the folder value with the full file path in the merged properties that
                // mongo.xml receives.
                props.put("mongo.access.log", mongoAccessLog.toString());
                log.info(StandaloneMessages.format("MONGO_ACCESS_LOG_LOCATION", mongoAccessLog.toString()));
            }
            try {
                // mongo.xml can refer to the default pool under the id mongoDataSource. The pool
                // is loaded here, before the server starts.
                configuration.getIdMap().put("mongoDataSource", defaultPool());
                configure(configuration(MONGO_CONF, contexts), configuration);
            } catch (Throwable t) {
                throw new StandaloneException("ERR_BAD_JETTY_CONFIG", t, MONGO_CONF);
            }
        }
    }

    /**
     * The pool of the configuration's default pool folder ({@code databases/default}): the
     * database the Mongo listener serves.
     */
    private DataSource defaultPool() throws IOException {
        // Locates the configuration from the builder's config.dir, config.url and config.source
        // properties rather than from the merged map.
        ConfigurationContext conf = ConfigurationContext.of(log, props.get(CONFIG_DIR_PROP), props.get(CONFIG_URL_PROP), props.get(CONFIG_SOURCE));
        LocalPoolLocator pool = new LocalPoolLocator(conf, new Wallets(), null, conf.folder().resolve("databases").resolve("default"));
        return new ConfiguredPoolDataSourceImplLoader(log).load(DatabasePoolConfiguration.builder(pool.id()).conf(pool.conf()).build());
    }
    

	/**
	 * Returns null when mongo.access.log is unset or empty. A relative folder is resolved against
	 * jetty home when there is one, else taken as a relative path. An existing path must be a
	 * writable directory, a missing one is created, and the file name is mongo-access.log.
	 * Example: 'logs' with jetty home /x gives /x/logs/mongo-access.log.
	 */
	private Path getMongoAccessLog() throws IOException {
		String accessLogFldr = props.get("mongo.access.log");
		if (!NullOrEmpty.nullOrEmpty(accessLogFldr)) {
			Path accessLogPath = hasJettyHome() ? jettyHome.resolve(accessLogFldr) : Paths.get(accessLogFldr);
			if (Files.exists(accessLogPath)) {
				// Folder exists we need to check if the folder is valid
				if (!Files.isDirectory(accessLogPath)) {
					throw new StandaloneException("ERR_ACCESS_LOG_FOLDER_INVALID", null, "mongo.access.log", accessLogPath.toString());
				}
				if (!java.nio.file.Files.isWritable(accessLogPath)) {
					throw new StandaloneException("ERR_ACCESS_LOG_FOLDER_NOT_WRITABLE", null, "mongo.access.log", accessLogPath.toString());
				}
			} else {
				// Not exists we need to create the folder
				Files.mkdirs(accessLogPath);
			}
			String accessLogName="mongo-access.log";
			Path fullAccessLogPath=accessLogPath.resolve(accessLogName);
			return fullAccessLogPath;
		}
		return null;
	}

	/**
	 * Copies the context's ids and properties into config before configuring it, so the XML can
	 * refer to objects and values of the main configuration. Entries with the same name already in
	 * config are overwritten.
	 */
	private void configure(XmlConfiguration config, XmlConfiguration context) throws Exception {
		config.getIdMap().putAll(context.getIdMap());
		config.getProperties().putAll(context.getProperties());
		config.configure();
	}

    /**
     * Mounts ForwardHandler at '/'. The ORDS context is bound to the secured connector, so this is
     * what plain-HTTP requests reach.
     */
    private void setupForwardHttpEndpoint(boolean forceHttps, ContextHandlerCollection contexts) {
        // HTTP endpoint that forwards requests to HTTPS
        ContextHandler redirectHandler = new ContextHandler();
        redirectHandler.setContextPath("/");
        redirectHandler.setHandler(new ForwardHandler(forceHttps));
        contexts.addHandler(redirectHandler);
    }
    
    /**
     * standalone.stop.timeout defaults to 10s and bounds how long a graceful stop waits. The
     * credentials path is taken relative to jetty home's parent: /conf/global/standalone gives
     * /conf/global/standalone/../credentials, that is /conf/global/credentials. Without jetty
     * home, only callers already authenticated in the shutdown role can use the handler.
     */
    private ShutdownHandler setupGracefulShutdown(XmlConfiguration configuration, Server server) {
        TimeDuration stopTimeout   = TimeDuration.parse(configuration.getProperties().getOrDefault("standalone.stop.timeout", "10s"));
        server.setStopTimeout(stopTimeout.convertTo(TimeUnit.MILLISECONDS));
        Path credentials = hasJettyHome() ? jettyHome.resolve("../" + CREDENTIALS) : null;
        ShutdownHandler shutdownHandler = new ShutdownHandler(log, credentials);
        return shutdownHandler;
    }
    
    private void setupWSEndpoint(ContextHandlerCollection contexts) {
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/ows/");
        context.addFilter(WSEntryFilter.class, "/baas-realtime/*", EnumSet.of(DispatcherType.REQUEST));
        JavaxWebSocketServletContainerInitializer.configure(context, null);
        context.addEventListener(instantiate(WSApplicationEntryPoint.class, ServletContextListener.class));
        contexts.addHandler(context);
    }
    
    /**
     * Builds the ORDS servlet context at standalone.context.path. It returns that path with a
     * trailing slash for the base URI, so '/ords' becomes '/ords/' while '/' stays '/'.
     * Configuration-location settings reach the application as init parameters. Builder
     * attributes, injectable types and injectable instances arrive as context attributes.
     */
    private String setupHttpEndpoint(XmlConfiguration conf, ContextHandlerCollection contexts, SharedApplicationContextReference sharedApplicationContext) {
        boolean isSSLEnabled = isHttpsEnabled(conf);
        boolean isForced = forceHttps(conf);
        Map<String, String> props = conf.getProperties();
        String contextPath = props.get("standalone.context.path");
        ServletContextHandler ctx = new ServletContextHandler(ServletContextHandler.SESSIONS);
        ctx.setAttribute(STANDALONE_ATTRIBUTE, Boolean.TRUE);
        
        // Without HTTPS, security.verifySSL is set to false. With HTTPS, the context is bound to
        // the secured connector, and forced HTTPS is passed on as an init parameter.
        if (!isSSLEnabled) {
            ctx.setAttribute(VERIFY_SSL, false);
        }
        else {
            if (isForced) ctx.setInitParameter(FORCE_HTTPS, Boolean.TRUE.toString());
            ctx.setVirtualHosts(new String[]{"@Secured"});
        }
        
        // config.url takes precedence: config.dir is passed only when no URL is set.
        String configUrl = props.get(CONFIG_URL_PROP);
        if (configUrl == null) {
            String configDir = props.get(CONFIG_DIR_PROP);
            if (configDir != null) ctx.setInitParameter(CONFIG_DIR_PROP, configDir);
        } else {
            ctx.setInitParameter(CONFIG_URL_PROP, configUrl);
        }
        String configSource = props.get(CONFIG_SOURCE);
        if (configSource != null) ctx.setInitParameter(CONFIG_SOURCE, configSource);
        String ociProfile = props.get(OCI_PROFILE);
        if (ociProfile != null) ctx.setInitParameter(OCI_PROFILE, ociProfile);
        String configOCID = props.get(CONFIG_OCID);
        if (configOCID != null) ctx.setInitParameter(CONFIG_OCID, configOCID);
        String configWallet = props.get(CONFIG_WALLET);
        if (configWallet != null) ctx.setInitParameter(CONFIG_WALLET, configWallet);
        setupMcpInitParameters(ctx, props);
        // Builder attributes are applied after the standalone flag and security.verifySSL, so an
        // attribute with either name overrides them.
        for (Map.Entry<String, Object> entry : attributes.entrySet()) {
            String name = entry.getKey();
            Object value = entry.getValue();
            ctx.setAttribute(name, value);
        }
        Iterable<Class<?>> injectableTypes = this.injectableTypes;
        if (injectableTypes != null) ctx.setAttribute("application.context.injectable.services", injectableTypes);
        // The context gets Instances built from the configured ones plus the shared application
        // context reference.
        ctx.setAttribute("application.context.injectable.instances", injectableInstances(sharedApplicationContext));
        // Listeners are created through their no-argument constructors and added in list order,
        // which is the order the servlet container initializes them.
        for (Class<? extends ServletContextListener> type : contextListeners) {
            ServletContextListener listener = instantiate(type, ServletContextListener.class);
            ctx.addEventListener(listener);
        }
        
        // Enables javax WebSocket support in this context before any servlet is added.
        JavaxWebSocketServletContainerInitializer.configure(ctx, null);
        for (Map.Entry<? extends String, Class<? extends Servlet>> servlet : servlets.entrySet()) {
        		ctx.addServlet(servlet.getValue(), servlet.getKey());
        }
    	// The same map object is stored as a context attribute and in the id map, so XML applied
    	// later through configure() reaches the object the application sees.
    	HashMap<?,?> services=new HashMap<>();
        ctx.setAttribute("oracle.dbtools.external.services", services);
        conf.getIdMap().put("oracle.dbtools.external.services",services);
        
        ctx.setContextPath(contextPath);
        ctx.setDefaultResponseCharacterEncoding(Text.defaultEncoding());
        // The thread's context class loader becomes the context's loader, so the application
        // resolves classes the same way the launching code does.
        ctx.setClassLoader(Thread.currentThread().getContextClassLoader());
        ordsServletContext = ctx;
        contexts.addHandler(ctx);
                
        return contextPath.equals("/") ? contextPath : contextPath + "/"; 
    }
    
    /**
     * Builds a second servlet context at /mcp with mostly the same SSL, configuration-location and
     * attribute handling as the ORDS context. An authentication filter runs ahead of McpServlet on
     * every path. It shares the SharedApplicationContextReference with the ORDS context but has
     * its own listener, McpApplicationContextEntryPoint.
     */
    private void setupMcpEndpoint(XmlConfiguration conf, ContextHandlerCollection contexts, SharedApplicationContextReference sharedApplicationContext) {
        boolean isSSLEnabled = isHttpsEnabled(conf);
        boolean isForced = forceHttps(conf);
        Map<String, String> props = conf.getProperties();
        ServletContextHandler ctx = new ServletContextHandler(ServletContextHandler.SESSIONS);
        // Lets a request for exactly /mcp reach the servlet instead of being redirected to /mcp/.
        ctx.setAllowNullPathInfo(true);
        if (!isSSLEnabled) {
            ctx.setAttribute(VERIFY_SSL, false);
        }
        else {
            if (isForced) ctx.setInitParameter(FORCE_HTTPS, Boolean.TRUE.toString());
            ctx.setVirtualHosts(new String[]{"@Secured"});
        }
        String configUrl = props.get(CONFIG_URL_PROP);
        if (configUrl == null) {
            String configDir = props.get(CONFIG_DIR_PROP);
            if (configDir != null) ctx.setInitParameter(CONFIG_DIR_PROP, configDir);
        } else {
            ctx.setInitParameter(CONFIG_URL_PROP, configUrl);
        }
        String configSource = props.get(CONFIG_SOURCE);
        if (configSource != null) ctx.setInitParameter(CONFIG_SOURCE, configSource);
        String ociProfile = props.get(OCI_PROFILE);
        if (ociProfile != null) ctx.setInitParameter(OCI_PROFILE, ociProfile);
        String configOCID = props.get(CONFIG_OCID);
        if (configOCID != null) ctx.setInitParameter(CONFIG_OCID, configOCID);
        setupMcpInitParameters(ctx, props);
        for (Map.Entry<String, Object> entry : attributes.entrySet()) {
            ctx.setAttribute(entry.getKey(), entry.getValue());
        }
        if (injectableTypes != null) ctx.setAttribute("application.context.injectable.services", injectableTypes);
        ctx.setAttribute("application.context.injectable.instances", injectableInstances(sharedApplicationContext));
        ctx.addEventListener(instantiate(McpApplicationContextEntryPoint.class, ServletContextListener.class));
        // The filter is mapped for REQUEST dispatches only.
        ctx.addFilter(McpAuthenticationFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
        ctx.addServlet(McpServlet.class, "/*");
        ctx.setContextPath("/mcp");
        ctx.setDefaultResponseCharacterEncoding(Text.defaultEncoding());
        ctx.setClassLoader(Thread.currentThread().getContextClassLoader());
        contexts.addHandler(ctx);
    }

    /**
     * Passes through only those listed MCP, JWT-profile and host-header settings that are present.
     * Absent ones are not set at all.
     */
    private void setupMcpInitParameters(ServletContextHandler ctx, Map<String, String> props) {
        for (String setting : List.of(
            "feature.mcp",
            "mcp.security.jwt.profile.issuer",
            "mcp.security.jwt.profile.audience",
            "mcp.security.jwt.profile.jwk.url",
            "mcp.security.jwt.profile.role.claim.name",
            "mcp.security.jwt.profile.authorization.server.url",
            "security.host.headers")) {
            String value = props.get(setting);
            if (value != null) {
                ctx.setInitParameter(setting, value);
            }
        }
    }

    /**
     * Adds the shared reference under SharedApplicationContextReference, building from the
     * configured instances when there are any, or from an empty builder otherwise.
     */
    private Instances injectableInstances(SharedApplicationContextReference sharedApplicationContext) {
        if (injectableInstances == null) {
            return Instances.builder().add(SharedApplicationContextReference.class, sharedApplicationContext).build();
        }
        return injectableInstances.modify().add(SharedApplicationContextReference.class, sharedApplicationContext).build();
    }

    
    private URI setupServerConnector(XmlConfiguration configuration, Server server, PEMCertificate certificate) {
        URI    serverURI   = null;
        Map<String, String> properties     = configuration.getProperties();
        Integer                             httpsPort      = (Integer) PrimitiveTypes.valueOf(properties.get("jetty.secure.port"), Integer.class);
        Integer                             httpPort       = httpPort(configuration);
        HttpConfiguration httpConfiguration = httpConfiguration(configuration);
        // Null when there is no certificate; it is stored in the id map under sslContextFactory
        // either way.
        sslContextFactory = setupSslContextFactory(certificate);
        configuration.getIdMap().put("sslContextFactory", sslContextFactory);
        boolean                             httpEnabled    = httpPort != null && httpPort.intValue() > 0;
        boolean                             httpsEnabled   = httpsPort != null && httpsPort.intValue() > 0;
        // HTTP/2 over TLS is offered only when ALPN can negotiate it. Otherwise the secure
        // connector speaks HTTP/1.1 only.
        boolean                             alpnEnabled    = httpsEnabled && alpnAvailable();
        HttpConnectionFactory http1          = httpEnabled ? new HttpConnectionFactory(httpConfiguration) : null;
        HTTP2CServerConnectionFactory h2c = httpEnabled ? new HTTP2CServerConnectionFactory(httpConfiguration) : null;
        ALPNServerConnectionFactory         alpn           = alpnEnabled ? new ALPNServerConnectionFactory() : null;
        HTTP2ServerConnectionFactory h2     = alpnEnabled ? new HTTP2ServerConnectionFactory(httpConfiguration) : null;
        if (httpsEnabled) {
            HttpConfiguration sslHttpConfiguration = httpsConfiguration(configuration);
            // The plain configuration object also backs the secure connector, so the customizers
            // from jetty.xml's sslHttpConfig are copied onto it to take effect there.
            for (HttpConfiguration.Customizer customizer : sslHttpConfiguration.getCustomizers()) {
                // Reuse the customizers of the secure configuration
                httpConfiguration.addCustomizer(customizer);
            }
        }
        // Honour the configured HTTPS header check sent by a proxy
        httpConfiguration.addCustomizer(new ProxyCustomizer(properties));
        // Reject HTTP/1.0 requests without a Host header
        httpConfiguration.addCustomizer(new HostVerifier());
        // With HTTP/2, cipher suites are sorted with HTTP2Cipher.COMPARATOR and the server's order
        // is preferred, which keeps suites that HTTP/2 blacklists from being chosen first.
        if (alpnEnabled) {
            sslContextFactory.setCipherComparator(HTTP2Cipher.COMPARATOR);
            sslContextFactory.setUseCipherSuitesOrder(true);
        }
        // The SSL factory's next protocol names the factory that receives decrypted bytes: ALPN
        // when available, else http/1.1, which matches the HttpConnectionFactory placed after it
        // in the chain.
        SslConnectionFactory ssl = alpnEnabled ? new SslConnectionFactory((SslContextFactory.Server) sslContextFactory, alpn.getProtocol()) : httpsEnabled ? new SslConnectionFactory((SslContextFactory.Server) sslContextFactory, DEFAULT_PROTOCOL): null;
        // Without standalone.binds, the array holds a single null, so the loop runs once and
        // addConnector binds without a host.
        String[]                            bindHosts      = properties.containsKey("standalone.binds") ? Text.commaDelimited(properties.get("standalone.binds")) : new String[] { null };
        try {
            for (String bindHost : bindHosts) {
                if (httpEnabled) {
                    String host = addConnector(server, bindHost, null, httpPort.intValue(), http1, h2c);
                    serverURI = new URI("http", null, host, httpPort.intValue(), null, null, null);
                    log.info("HTTP and HTTP/2 cleartext listening on host: " + host + " port: " + httpPort);
                }
                if (httpsEnabled) {
                    String host = "localhost";
                    // Reuses the plain HTTP/1.1 factory when there is one, else creates one over
                    // the same configuration.
                    HttpConnectionFactory http  = httpEnabled ? http1 : new HttpConnectionFactory(httpConfiguration);
                    if (alpnEnabled) {
                        host = addConnector(server, bindHost, SECURE_CONNECTOR_NAME, httpsPort.intValue(), ssl, alpn, h2, http);
                        log.info("HTTPS and HTTPS/2 listening on host: " + host + " port: " + httpsPort);
                    } else {
                        host = addConnector(server, bindHost, SECURE_CONNECTOR_NAME, httpsPort.intValue(), ssl, http);
                        log.info("HTTPS listening on host: " + host + " port: " + httpsPort);
                    }
                    // Overwrites the HTTP URI from the same iteration, so HTTPS is reported
                    // whenever it is enabled.
                    serverURI = new URI("https", null, host, httpsPort.intValue(), null, null, null);
                }
            }
            return serverURI;
		} catch (URISyntaxException e) {
			throw new IllegalStateException(e);
		}
        
    }
        
    /**
     * Lets the certificate load its key material into a server-side factory. It then excludes DHE
     * suites, CBC-mode ECDHE_RSA AES suites with SHA digests, and every protocol older than TLS
     * 1.2, and it disables renegotiation.
     */
    private SslContextFactory setupSslContextFactory(PEMCertificate certificate) {
        if (certificate == null) return null;
        SslContextFactory sslContextFactory = new SslContextFactory.Server();
        certificate.configure(sslContextFactory);

        // HTTP2 Black List
        sslContextFactory.addExcludeCipherSuites("^TLS_DHE_.*$", "^SSL_DHE_.*$");

        // Filter weak cipher suites with 128 bits keys.
        sslContextFactory.addExcludeCipherSuites("^TLS_ECDHE_RSA_WITH_AES_.*_CBC_SHA.*$");

        sslContextFactory.addExcludeProtocols("SSLv3", "SSLv2Hello", "SSLv2", "SSL", "TLSv1", "TLSv1.1");

        sslContextFactory.setRenegotiationAllowed(false);
        sslContextFactory.setEndpointIdentificationAlgorithm("HTTPS");
        return sslContextFactory;
    }

    /**
     * Registers standalone.static.path at standalone.static.context.path when both are set in the
     * builder properties. Symlinks are resolved and allowed as for the doc root, and with HTTPS on
     * the context is limited to the secured connector.
     */
    private void setupStaticResources(XmlConfiguration conf, ContextHandlerCollection contexts) {
    	boolean isSSLEnabled = isHttpsEnabled(conf);
        String		  staticResourcesPath = props.get("standalone.static.path");
        String        staticContextPath = props.get("standalone.static.context.path");
        if (staticContextPath != null && staticResourcesPath != null){
        	File file=Files.file(staticResourcesPath);
        	Path realPath=file.toPath();
        	try {
        		realPath=file.toPath().toRealPath();
        	} catch (Exception e) {
                log.warning(String.format("Cannot find the real static path of %s", staticResourcesPath));
        	}
        	
        	Resource fileResource=resource(realPath, contexts);
            ResourceHandler staticFiles = new StaticResourcesHandler(fileResource);
            ContextHandler staticFilesContext = new ContextHandler();
            staticFilesContext.setContextPath(staticContextPath);
            if (isSSLEnabled){
                staticFilesContext.setVirtualHosts(List.of("@Secured"));
            }
            staticFilesContext.setHandler(staticFiles);
            staticFilesContext.addAliasCheck(new SymlinkAllowedResourceAliasChecker(staticFilesContext, staticFiles.getBaseResource()));
            contexts.addHandler(staticFilesContext);            
        }
    }
    
    /**
     * Stops only a server that is neither stopped nor failed, then destroys it once it is stopped.
     * Errors are logged rather than thrown, so the caller's own exception is the one that gets
     * reported.
     */
    private void stop(Server server ) {
    	if(server==null) {
    		return;
    	}
        try {
            // Only stop the server if the server has really started
            if (!server.isStopped() && !server.isFailed()) {
            	server.stop();
            }
            if (server.isStopped()) {
                server.destroy();
            }
        } catch (Throwable t) {
        	log.warning(t);
        }
    }

    @SuppressWarnings("unused")
    private StandaloneException throwBindException(boolean httpsEnabled, Integer httpsPort, Integer httpPort, String httpHost, BindException e) {
        int portInUse = httpsEnabled ? httpsPort : httpPort;
        InetAddress inetAddress;
        try {
	        inetAddress= InetAddress.getByName(httpHost);
		} catch (UnknownHostException ihe) {
		        return new InvalidHostException(httpHost, ihe);
		}
        if(!Sockets.isPortInUse(portInUse, inetAddress)) {
        	if(httpPort!=null) {
        		portInUse = httpPort;
        	}
        }

        return httpHost == null ? new PortInUseException(portInUse, e) : new PortInUseException(portInUse, httpHost, e);
    }

    public static Builder builder() { return new Builder(); }
    
    /**
     * Creates the type through its no-argument constructor and casts it to the service type. Any
     * failure, including a missing constructor or a failed cast, becomes an unrecoverable
     * exception.
     */
    private static <T> T instantiate(Class<? extends T> type, Class<T> service) {
        try {
            return service.cast(type.getDeclaredConstructor().newInstance());
        } catch (Throwable e) {
            throw UnrecoverableException.unrecoverable(e);
        }
    }
    
    /**
     * Maps the configuration's state to its jetty home folder. LEGACY uses standalone/ under the
     * folder, and LOCAL uses global/standalone/ under it. REMOTE and OCI use global/standalone/
     * under the working directory. Any other state gives null, which turns off access logs, the
     * doc root, stored certificates, extra XML and credentials-file shutdown.
     */
    private static Path jettyHome(ConfigurationContext conf) {
        switch (conf.state()) {
            case LEGACY :
                // use the given confFolder
                return conf.folder().resolve(LEGACY_JETTY_HOME);
            case LOCAL :
                // jettyHome is directly beneath confFolder
                return conf.folder().resolve(JETTY_HOME);
            case REMOTE :
                // For remote configuration, use the user.dir
                return Paths.get(System.getProperty("user.dir")).resolve(JETTY_HOME);
            case OCI :
                // For OCI configuration, use the user.dir
                return Paths.get(System.getProperty("user.dir")).resolve(JETTY_HOME);
            default :
                return null;
        }
    }
    
    /**
     * Resources come from the factory tied to the context collection, so their lifecycle follows
     * that component.
     */
    private Resource resource(Path path, ContextHandlerCollection contexts) {
    	return ResourceFactory.of(contexts).newResource(path);
   }
    
    /**
     * Returns a sorted copy of the given properties, adding folder-derived settings only where
     * absent. That means config.dir for LEGACY, config.url as a file URI for LOCAL, and jetty.home
     * and jetty.base, both set to the real jetty home path. Paths go through toRealPath, so a
     * folder that does not exist is skipped and only logged at finest level.
     */
    private static Map<String, String> withConfFolderDerivedSettings(ConfigurationContext conf, Properties props) {
        Log                     log      = conf.log();
        Map<?, ?>           untyped  = props;
        @SuppressWarnings("unchecked")
        Map<String, String> strings  = (Map<String, String>) untyped;
        Map<String, String> modified = new TreeMap<>(strings);
        Path              confFolder    = conf.folder();
        switch (conf.state()) {
            case LEGACY : {
                // use the given confFolder, which holds defaults.xml: the web application reads it
                // as this same configuration
                if (! modified.containsKey(CONFIG_DIR_PROP)) {
                    try {
                        String configDir = confFolder.toRealPath().toString();
                        modified.put(CONFIG_DIR_PROP, configDir);
                    } catch (IOException e) {
                        log.finest(e);
                    }
                }
            }
            break;
            case LOCAL : {
                // use the given confFolder as the configuration url
                if (! modified.containsKey(CONFIG_URL_PROP)) {
                    try {
                        String configUrl = confFolder.toRealPath().toUri().toASCIIString();
                        modified.put(CONFIG_URL_PROP, configUrl);
                    } catch (IOException e) {
                        log.finest(e);
                    }
                }
            }
            break;
            default :
                // ignored
        }
        try {
            Path jettyHome = jettyHome(conf);
            if (jettyHome != null) {
                String jettyHomePath = jettyHome.toRealPath().toString();
                if (! modified.containsKey(JETTY_HOME_PROP)) {
                    modified.put(JETTY_HOME_PROP, jettyHomePath);
                }
                if (! modified.containsKey(JETTY_BASE_PROP)) {
                    modified.put(JETTY_BASE_PROP, jettyHomePath);
                }
            }
        } catch (IOException e) {
            log.finest(e);
        }
        return modified;
    }
    
    /**
     * The defaults a new Builder starts with: the main web application and WebSocket entry points
     * as listeners, and one catch-all servlet from SERVLETS.
     */
    private static final List<Class<? extends ServletContextListener>> SC_LISTENER = Immutables.lists().list(WebApplicationEntryPoint.class, WSApplicationEntryPoint.class);
    private static final String                                        SECURE_CONNECTOR_NAME                 = "Secured";
    /**
     * Self-signed certificates generated here are valid for 365 days. certificate() regenerates a
     * stored one once checkValidity rejects it.
     */
    private static final Duration                                      SELF_SIGNED_CERT_DURATION             = Duration.ofDays(365);
    private static final String                                        SELF_SIGNED_NAME = "self-signed";
    private static final String                                        SERVER_CONF                           = "jetty.xml";
    private static final Map<String, Class<? extends Servlet>>         SERVLETS                              = Immutables.maps().<String, Class<? extends Servlet>> builder().add("/*", WebApplicationRequestEntryPoint.class).build();
    /**
     * Role a user needs, granted either by the container's authentication or in the credentials
     * file, to shut the server down over HTTP.
     */
    private static final String                                        SHUTDOWN_ROLE    = "Listener Administrator";
    private static final String                                        VIRTUAL_HOST_NAME                     = SECURE_CONNECTOR_NAME;
    private static final IsXMLFile                                     XML_FILES                             = new IsXMLFile();
    private static final String MONGO_CONF           = "mongo.xml";
    static final int                                                   DEFAULT_ACCESS_LOG_RETAIN_DAYS        = 90;
    private static final String                                        EXECUTABLE_JAR_SCHEME = "exejar";
    /**
     * Name under which setUriCompliance creates the relaxed URI compliance mode.
     */
    private static final String ORDS_URI_COMPLIANCE_MODE = "ORDS_URI_COMPLIANCE";


    /**
     * Mutable collector for a StandaloneConfiguration whose setters return the builder for
     * chaining. Property setters write into a sorted map where a null value removes the key.
     * build() hands its live maps and lists to the constructor, which copies only the listeners
     * and servlets.
     */
    public static class Builder {
        private final Map<String, Object>                                  attributes        = new LinkedHashMap<>();
        private final List<Class<? extends ServletContextListener>>        contextListeners;
        private       Instances                                            injectableInstances;
        private       Set< Class<?>>                                       injectableTypes;
        private       Path                                                 jettyHome;
        private       Log                                                  log;
        private final Map<String, String>                                  properties        = new TreeMap<>();
        private final Map<String, Class<? extends Servlet>>                servlets;
        private Boolean mcpFeatureEnabled;
        private Wallet wallet;

        /**
         * A fresh builder has the fallback log, the default servlet and listeners, context path
         * /ords, and no config.required entry.
         */
        Builder() {
            log               = FallbackLog.log();
            servlets          = new LinkedHashMap<>(SERVLETS);
            contextListeners  = new ArrayList<>(SC_LISTENER);
            contextPath(DEFAULT_CONTEXT_PATH);
            requireConfiguration(false);
        }
        
        /**
         * A null value removes the attribute rather than storing null.
         */
        public Builder attribute(String name, Object value) {
            if (value == null) {
                attributes.remove(name);
            }
            else {
                attributes.put(name, value);
            }
            return this;
        }
        
        /**
         * A null or empty value removes standalone.binds, so connectors bind without a host.
         */
        public Builder bindHosts(String bindHosts) {
            if (NullOrEmpty.nullOrEmpty(bindHosts)) return removeProperty("standalone.binds");
            else return property("standalone.binds", bindHosts);
        }
        
        /**
         * An unset MCP flag means the MCP endpoint is not set up.
         */
        public StandaloneConfiguration build() {
            return new StandaloneConfiguration(log, jettyHome, contextListeners, servlets, properties, attributes, injectableTypes, injectableInstances, mcpFeatureEnabled == null ? false : mcpFeatureEnabled.booleanValue(), wallet);
        }
        
        public Builder clearServletContextListeners() {
            contextListeners.clear();
            return this;
        }

        public Builder clearServlets() {
            servlets.clear();
            return this;
        }
        
        /**
         * Stores the path as normalized by ContextPaths, and setupHttpEndpoint uses that stored
         * form as given.
         */
        public Builder contextPath(String contextPath) {
            String normalized = ContextPaths.instance().contextPath(contextPath).toString();
            return property("standalone.context.path", normalized);
        }

        /**
         * Zero or negative removes jetty.port, leaving whatever jetty.xml supplies. start() treats
         * a missing or non-positive port as HTTP disabled.
         */
        public Builder httpPort(int httpPort) {
            if (httpPort <= 0) return removeProperty("jetty.port");
            return property("jetty.port", Integer.toString(httpPort));
        }

        public Builder httpsPort(int httpsPort) {
            if (httpsPort <= 0) return removeProperty("jetty.secure.port");
            return property("jetty.secure.port", Integer.toString(httpsPort));
        }

        public Builder injectableInstances(Instances injectable) {
            this.injectableInstances = injectable;
            return this;
        }

        @SuppressWarnings("unchecked")
        public Builder injectableTypes(Class<?>... types) { return injectableTypes(Iterables.iterable(types)); } 
        
        /**
         * Replaces any types set earlier rather than adding to them. First-seen order is kept and
         * duplicates are dropped.
         */
        public Builder injectableTypes(Iterable<Class<?>> types) {
            injectableTypes = new LinkedHashSet<>();
            for (Class<?> type : types) injectableTypes.add(type);
            return this;
        }
        
        public Builder jettyHome(Path jettyHome) {
            this.jettyHome = jettyHome;
            return this;
        }

        public Builder log(Log log) {
            this.log = log;
            return this;
        }
        
        /**
         * Routes each entry through property(), so null values remove keys and a feature.mcp entry
         * updates the MCP flag.
         */
        public Builder properties(Map<String, String> properties) {
            for (Map.Entry<String, String> entry : properties.entrySet()) {
                String name  = entry.getKey();
                String value = entry.getValue();
                property(name, value);
            }
            return this;
        }
        
        /**
         * feature.mcp is parsed with Boolean.valueOf, so any value other than a case-insensitive
         * 'true' turns MCP off. A null value resets the flag to unset.
         */
        public Builder property(String name, String value) {
            if (value == null) properties.remove(name);
            else properties.put(name, value);
            if ("feature.mcp".equals(name))
                mcpFeatureEnabled = value == null ? null : Boolean.valueOf(value);
            return this;
        }
        
        public Builder removeProperty(String name) {
            properties.remove(name);
            if ("feature.mcp".equals(name))
                mcpFeatureEnabled = null;
            return this;
        }
        
        /**
         * Stores 'true' under config.required or removes the key, so the property is either
         * present and true or absent.
         */
        public Builder requireConfiguration(boolean requireConfiguration) {
            if (requireConfiguration) property(REQUIRE_CONFIGURATION, Boolean.TRUE.toString());
            else removeProperty(REQUIRE_CONFIGURATION);
            return this;
        }
        
        public Builder servlet(String pattern, Class<? extends Servlet> servletType) {
            Objects.requireNonNull(pattern);
            Objects.requireNonNull(servletType);
            servlets.put(pattern, servletType);
            return this;
        }
        
        public Builder servletContextListener(Class<? extends ServletContextListener> servletContextListenerType) {
            return servletContextListener(servletContextListenerType, false);
        }

        /**
         * insertFirst puts the listener ahead of the defaults, making it the first listener the
         * ORDS context initializes.
         */
        public Builder servletContextListener(Class<? extends ServletContextListener> servletContextListenerType, boolean insertFirst) {
            Objects.requireNonNull(servletContextListenerType);
            if (insertFirst)
                contextListeners.add(0, servletContextListenerType);
            else
                contextListeners.add(servletContextListenerType);
            return this;
        }
        
        /**
         * Combines a configuration context with raw properties. Folder-derived settings are added,
         * jetty home comes from the configuration state, and the MCP flag is looked up from the
         * configuration unless feature.mcp is among the properties. Because properties() runs
         * last, a feature.mcp entry still sets the flag through property().
         */
        public Builder using(ConfigurationContext conf, Properties props) {
            Map<String, String> properties = StandaloneConfiguration.withConfFolderDerivedSettings(conf, props);
            Path jettyHome = StandaloneConfiguration.jettyHome(conf);
            resolveMcpFeatureEnabled(conf, properties);
            return jettyHome(jettyHome).properties(properties);
        }

        public Builder wallet(Wallet wallet) {
            this.wallet = wallet;
            return this;
        }
        
        /**
         * Appends to the current list. modify() clears the defaults first, so copied listeners are
         * not doubled.
         */
        Builder servletContextListeners(Iterable<Class<? extends ServletContextListener>> listeners) {
            Iterables.add(contextListeners, listeners);
            return this;
        }
        
        Builder servlets(Map<String, Class<? extends Servlet>> servlets) {
            this.servlets.putAll(servlets);
            return this;
        }

        /**
         * An explicit feature.mcp property wins. Otherwise the flag comes from McpSettings, and
         * any IOException or runtime failure during that lookup is logged at fine level and
         * treated as disabled.
         */
        private void resolveMcpFeatureEnabled(ConfigurationContext conf, Map<String, String> properties) {
            if (properties.containsKey("feature.mcp")) {
                return;
            }
            try {
                mcpFeatureEnabled = McpSettings.featureEnabled(conf);
            } catch (IOException | RuntimeException e) {
                if (conf != null && conf.log() != null) {
                    conf.log().fine(McpMessages.from("MCP_FEATURE_CONFIG_LOOKUP_FAILED").toString());
                    conf.log().fine(e);
                }
                mcpFeatureEnabled = Boolean.FALSE;
            }
        }
    }

    /**
     * Handles requests that reach the '/' forwarding context. Secure requests are declined so
     * other handlers can take them. Plain GET, HEAD and OPTIONS are redirected to the secure
     * scheme and port, and every other plain method gets 403.
     */
    private static class ForwardHandler extends Handler.Abstract {
        
        private final boolean forceHttps;
        
        public ForwardHandler(boolean forceHttps) {
            this.forceHttps = forceHttps;
        }
        
        @Override
         public boolean handle(Request request, Response response, Callback callback) throws Exception {

            HttpConfiguration httpConfig = request.getConnectionMetaData().getHttpConfiguration();


            if (request.isSecure()) return false;
            
            String method = request.getMethod();

            // The secure port comes from the connector's HttpConfiguration, which
            // httpConfiguration() filled from jetty.secure.port.
            boolean httpsEnabled = httpConfig.getSecurePort() > 0;
            boolean isForwardCandidate = "GET".equalsIgnoreCase(method) || "HEAD".equalsIgnoreCase(method) || "OPTIONS".equalsIgnoreCase(method);
            
            if (httpsEnabled && isForwardCandidate) {
                String    scheme      = httpConfig.getSecureScheme();
                int       port        = httpConfig.getSecurePort();
                if (forceHttps) {
                    port = 443;
                }
                StringBuilder url         = new StringBuilder();
                URIUtil.appendSchemeHostPort(url, scheme, org.eclipse.jetty.server.Request.getServerName(request), port);
                HttpURI     httpURI = request.getHttpURI();
                if (httpURI != null && httpURI.getPath() != null) {
                    url.append(httpURI.getPath());
                }
                if (httpURI != null && httpURI.getQuery() != null) {
                    url.append("?");
                    url.append(httpURI.getQuery());
                }
                
                HttpFields.Mutable responseHeaders = response.getHeaders();
                responseHeaders.put(HttpHeader.CONTENT_LENGTH, 0L);
                
                Response.sendRedirect(request, response, callback, url.toString());
            } else {
                Response.writeError(request, response, callback, HttpStatus.FORBIDDEN_403, "!Secure");
            }
            return true;
        }
    }
    
    /**
     * Honours only one forwarded header: the protocol header named in security.httpsHeaderCheck.
     * Only the name before the colon is used, and the value after it is ignored here. Every other
     * forwarded header, including Forwarded and X-Forwarded-For, is turned off, so client address
     * and host come from the connection itself.
     */
    private static class ProxyCustomizer extends ForwardedRequestCustomizer {
        
        ProxyCustomizer(Map<String, String> properties) {
            String httpsHeaderCheck = properties.get("security.httpsHeaderCheck");
            String headerName = headerName(httpsHeaderCheck);
            if (!NullOrEmpty.nullOrEmpty(headerName)){
                // The https header forwarding is configured
                setForwardedProtoHeader(headerName);
            }
            else {
                setForwardedProtoHeader(null);
            }
            setForwardedHostHeader(null);
            setForwardedServerHeader(null);
            setForwardedForHeader(null);
            setForwardedHeader(null);
            setForwardedCipherSuiteHeader(null);
            setForwardedSslSessionIdHeader(null);
            setForwardedPortHeader(null);
        }
        
        private String headerName(String httpsHeaderCheck) {
            String headerName = null;
            if (httpsHeaderCheck!=null) {
                Pair<String, String> parsedHeaderPair = parseHttpsHeaderCheck(httpsHeaderCheck);
                headerName = parsedHeaderPair.first();
            }
            return headerName;
        }

        /**
         * Splits 'Name: value' at the first colon and trims both parts, so 'X-Forwarded-Proto:
         * https' yields X-Forwarded-Proto and https. Text with no colon, or ending in a colon,
         * yields a pair of nulls, which leaves the protocol header off.
         */
        private Pair<String, String> parseHttpsHeaderCheck(String text) {
            Pair<String, String> result = Pair.<String, String>pair(null, null); // a pair of nulls when the text cannot be parsed
            if (!NullOrEmpty.nullOrEmpty(text) && text != null) {
                int colon = text.indexOf(":");
                if ((colon != -1) && (colon < text.length() - 1)) {
                    String name = text.substring(0, colon).trim();
                    String value = text.substring(colon + 1).trim();
                    return Pair.<String, String>pair(name, value);
                }
            }
            return result;
        }
    }

    private static class HostVerifier implements HttpConfiguration.Customizer {
        @Override
        public Request customize(Request request, HttpFields.Mutable responseHeaders) {
               // Throwing HttpException.IllegalArgumentException makes Jetty answer 400 with 'Host
               // header missing' before any handler runs.
               if (request.getConnectionMetaData().getHttpVersion() == HttpVersion.HTTP_1_0 && request.getHeaders().get("Host") == null) {
                   responseHeaders.put(HttpHeader.CONTENT_LENGTH, 0L);
                   throw new HttpException.IllegalArgumentException(HttpStatus.BAD_REQUEST_400, "Host header missing");
               }
               return request;
        }
    }

    
    /**
     * Matches by name suffix, case-sensitively, so 'a.XML' is skipped. Used to pick the files in
     * etc/.
     */
    private static final class IsXMLFile implements Selector<Resource> {
        @Override
        public Boolean apply(Resource resource) {
            String name = resource.getName();
            if (name != null && name.endsWith(".xml")) {
                return Boolean.TRUE;
            }
            return Boolean.FALSE;
        }
    }
    
    /**
     * Iterates a directory's direct children that the selector accepts, listing them anew on each
     * iteration; a null selector accepts all. The constructor rejects a non-directory parent with
     * IllegalArgumentException.
     */
    private static class ResourceChildren implements Iterable<Resource> {
        private final Selector<Resource> filter;
        private final Resource        parent;

        ResourceChildren(Resource parent, Selector<Resource> filter) {
            Objects.requireNonNull(parent);
            if (!parent.isDirectory())
                throw new IllegalArgumentException();
            this.parent = parent;
            this.filter = filter == null ? Selectors.<Resource> all() : filter;
        }

        @Override
        public Iterator<Resource> iterator() {
            List<Resource> children = parent.list();
            try {
                return Iterators.<Resource>select(children.iterator(), filter);
            } catch (IllegalStateException e) {
                throw e;
            }
        }
    }
      
    /**
     * Stops the server on a POST to the root path with parameter shutdown=true from an authorized
     * caller. Any other request is declined so the next handler can take it. Authorized calls get
     * 204 and the server is closed; refused calls get 401 with a Basic challenge.
     */
    private static final class ShutdownHandler extends Handler.Abstract {
        private final Path                          credentials;
        private final Log                           log;
        private final AtomicReference<StandaloneServer> server;
        private static final String                 SHUTDOWN_CHALLENGE = "Basic realm=\"" + _SHUTDOWN_REALM + "\"";

        ShutdownHandler(Log log, Path credentials) {
            this.log         = log;
            this.server      = new AtomicReference<>();
            this.credentials = credentials;
        }

        @Override
        public boolean handle(Request request, Response response, Callback callback) throws Exception {
            String path = org.eclipse.jetty.server.Request.getPathInContext(request);
            Fields allParameters = Request.getParameters(request);
            Fields.Field shutdown = null;
            if (allParameters != null) {
                shutdown = allParameters.get("shutdown");
            }
            boolean          root        = path == null || path.isEmpty() || "/".equals(path);
            if (root && shutdown!=null && "POST".equalsIgnoreCase(request.getMethod()) && "true".equalsIgnoreCase(shutdown.getValue())) {
                boolean authorized = checkAuthorization(request);
                if (authorized) {
                    shutdown(response, callback);
                } else {
                    unauthorized(response);
                    Response.writeError(request, response, callback, HttpStatus.UNAUTHORIZED_401);
                }
                return true;
            }
            return false;
        }
        
        /**
         * Only the first StandaloneServer is kept. Until it is set, a shutdown stops the Jetty
         * server directly.
         */
        ShutdownHandler server(StandaloneServer server) {
            this.server.compareAndSet(null, server);
            return this;
        }
        
        /**
         * Accepts a request already authenticated in the Listener Administrator role. Otherwise,
         * when the credentials file exists, it decodes the Basic credentials and checks them
         * against that file's realm. For 'user:pw', the user must exist, the password must
         * validate and the user must hold the role. A header with no colon, or with an empty
         * password, is refused.
         */
        private boolean checkAuthorization(Request request) {
            AuthenticationState authenticationState = AuthenticationState.getAuthenticationState(request);
            if (authenticationState instanceof AuthenticationState.Succeeded) {
                boolean isAdmin = ((AuthenticationState.Succeeded) authenticationState).isUserInRole(SHUTDOWN_ROLE);
                if (isAdmin) return true;
            }
            Path credentials = this.credentials;
            if (credentials != null && Files.exists(credentials)) {
                HttpFields headers = request.getHeaders();
                String     value   = headers.get(HttpHeader.AUTHORIZATION.asString());
                if (value != null && value.startsWith(BASIC_PREFIX)) {
                    String encoded = value.substring(BASIC_PREFIX.length()).trim();
                    String decoded = Text.toString(Base64.base64ToByteArray(encoded));
                    int colon = decoded.indexOf(':');
                    if (colon == -1 || colon == decoded.length() - 1) return false;
                    String username = decoded.substring(0, colon);
                    char[] password = decoded.substring(colon + 1).toCharArray();
                    TextSecret encryptedPassword = SecretsUtil.toTextSecret(password, true /* null and clear chars */);
                    Realm realm = realm(credentials);
                    User user = realm.user(username);
                    return user != null && user.validate(encryptedPassword) && user.isInRole(SHUTDOWN_ROLE);
                }
            }
            return false;
        }

        private void shutdown(Response response, Callback callback) {
            // The 204 response is written before the stop begins, so the caller gets an answer.
            response.setStatus(HttpStatus.NO_CONTENT_204);
            response.write(false, (ByteBuffer)null, callback);
            StandaloneServer server = this.server.get();
            if (server == null) {
                try {
                    getServer().stop();
                } catch (Exception e) {
                    log.fine(e);
                }
            } else {
                server.close();
            }
        }

        private void unauthorized(Response response) {
            HttpFields.Mutable responseHeaders = response.getHeaders();
            responseHeaders.put(HttpHeader.WWW_AUTHENTICATE.asString(), SHUTDOWN_CHALLENGE);
        }
        
        /**
         * The realm name is the product name followed by ' Manager', and the realm is looked up
         * again on every authorization check.
         */
        private Realm realm(Path securityCredentials) {
            return FileCredentialsStore.realm(APEX_REALM, securityCredentials);
        }
        
        private static final String APEX_REALM = Version.INSTANCE.getProductName() + " Manager";
    }

    /**
     * JVM shutdown hook registered by start(). It stops a running server and destroys it once
     * stopped. If the server still reports started afterwards, the finally block makes a second
     * stop-and-destroy attempt.
     */
    private static final class StandaloneShutdown extends Thread {
        private final Log    log;
        private final Server server;
        
        private StandaloneShutdown(Log log, Server server) { this.log = log; this.server = server; } 
        
        @Override
        public void run() { 
            if (server == null) return;
            try {
                log.fine("Shutting down standalone server. Current server state: " + server.getState());
                // Only stop the server if the server has really started
                if (!server.isFailed() && !server.isStopped()) {
                    server.stop();
                }
                if (server.isStopped()) {
                    server.destroy();
                }
            }
            catch (Throwable t) {
                log.warning(t);
            }
            finally {
                if (server.isStarted()) {
                        try {
                            server.stop();
                        }
                        catch (Throwable t) {
                            log.warning(t);
                        }
                        server.destroy();
                    }
            }
       }

   }
}
