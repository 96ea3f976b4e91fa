package oracle.dbtools.common.config.db;

public class DatabaseConstants
{

    // The owner name for an APEX connection in Extension Settings
    public static final String APPLICATION_NAME = "apex";

    public static final String CACHETYPE_EXPIRE = "expire";
    public static final String CACHETYPE_LRU = "lru";

    public static final String CONN_TYPE_BASIC = "basic";
    public static final String CONN_TYPE_CUSTOMURL = "customurl";
    public static final String CONN_TYPE_TNS = "tns";

    // configuration property names common to apex and extension
    public static final String DB_CONNECTION_TYPE = "db.connectionType";
    public static final String DB_CUSTOMURL = "db.customURL";
    public static final String DB_HOST = "db.hostname";
    public static final String DB_PASSWORD = "db.password";
    public static final String DB_PER_THREAD_CACHE = "db.cacheConnectionPerThread";
    public static final String DB_PORT = "db.port";
    public static final String DB_PROXY_PLSQL_GATEWAY = "db.proxyPlSqlGateway";
    public static final String DB_SERVICE_NAME_SUFFIX = "db.serviceNameSuffix";
    public static final String DB_SERVICENAME = "db.servicename";
    // NOTE: DB_DEFAULT_TEMPLATE_SERVICE_NAME is by convention
    public static final String DB_DEFAULT_TEMPLATE_SERVICE_NAME = "placeholder";
    public static final String DB_TEMPLATE_SERVICE_NAME = "db.templateServiceName";
    public static final String DB_SID = "db.sid";
    public static final String DB_TNSALIASNAME = "db.tnsAliasName";
    public static final String DB_TNSDIRECTORY = "db.tnsDirectory";
    /**
     * Used in ADB/APEX deployments to share pools among PDBs.
     */
    public static final String DB_COMMON_CDB_POOL = "db.commonCDBPool";  // used in ADB/APEX to share pools among PDBs
    public static final String DB_PROXY_BLACK_LIST = "db.proxyBlackList";
    /**
     * Comma separated user names applied when db.proxyBlackList is not set.
     */
    public static final String DB_PROXY_BLACK_LIST_DEFAULTS = "SYS,SYSTEM,SYSOPER";
    public static final String DB_USERNAME = "db.username";
    /**
     * base64 encoded zip file (base64 encoded to make it consistent with the other properties in the config)
     */
    public static final String DB_WALLET_ZIP = "db.wallet.zip";
    /**
     * This is a helper configuration property that can be populated in a development environment to point to a directory containing a wallet or zip file of a wallet.
     */
    public static final String DB_WALLET_ZIP_PATH = "db.wallet.zip.path";
    /**
     * This is a helper configuration property that can be used instead of DB_WALLET_ZIP to get a wallet from an OCI VAULT service.
     */
    public static final String DB_WALLET_ZIP_SERVICE = "db.wallet.zip.service";

    public static final String DRIVERTYPE_OCI8 = "oci8";
    public static final String DRIVERTYPE_THIN = "thin";
    /**
     * Once a pool has been marked invalid it is destroyed after this number of milliseconds
     */
    public static final String DB_INVALID_POOL_TIMEOUT = "db.invalidPoolTimeout";
    /**
     * A pool is destroyed if we havent been using it in this number of milliseconds
     */
    public static final String DB_IDLE_POOL_TIMEOUT = "db.idlePoolTimeout";

    @Deprecated
    public static final String JDBC_ABANDONEDCONNECTIONTIMEOUT = "jdbc.AbandonedConnectionTimeout";

    /**
     * ConnectionFactory Class Name
     */
    public static final String JDBC_CONNECTION_FACTORY = "jdbc.connectionFactory";

    public static final String JDBC_DRIVER_NAME = "jdbc.driverName";
    public static final String JDBC_DRIVERTYPE = "jdbc.DriverType";

    /**
     * Inactivity Timeout. When set, sessions not used within this time limit are automatically aborted. Units are seconds.
     * Negative or zero value turns timeout off.
     */
    public static final String JDBC_INACTIVITYTIMEOUT = "jdbc.InactivityTimeout";
    public static final String JDBC_INITIALLIMIT = "jdbc.InitialLimit";
    public static final String JDBC_MAX_ROWS = "jdbc.maxRows";

    /**
     * number of times a connection in the cache can be reused
     */
    public static final String JDBC_MAXCONNECTIONREUSECOUNT = "jdbc.MaxConnectionReuseCount";

    /**
     * maximum connection reuse time before recycling while in cache
     */
    public static final String JDBC_MAXCONNECTIONREUSETIME = "jdbc.MaxConnectionReuseTime";

    /**
     * Seconds To Trust Idle Connection. When used (Recommended) then a Connection marked as unused will be assumed to still be good within this time limit and will not be run against ping or sql test.
     */
    public static final String JDBC_SECONDSTOTRUSTIDLECONNECTION = "jdbc.SecondsToTrustIdleConnection";

    public static final String JDBC_MAXLIMIT = "jdbc.MaxLimit";
    public static final String JDBC_MAXSTATEMENTSLIMIT = "jdbc.MaxStatementsLimit";
    public static final String JDBC_MINLIMIT = "jdbc.MinLimit";
    public static final String JDBC_ONS_CONFIG = "jdbc.ONSConfig";
    public static final String JDBC_ONS_ENABLED = "jdbc.enableONS";
    public static final String JDBC_CONNECTIONWAITTIMEOUT = "jdbc.ConnectionWaitTimeout";
    public static final String JDBC_STATEMENT_TIMEOUT = "jdbc.statementTimeout";

    /**
     * Default statement timeout, used when jdbc.statementTimeout is not set.
     */
    public static final int JDBC_STATEMENT_TIMEOUT_DEFAULT = 900;

    public static final String JDBC_UCP_ENABLE_JMX = "jdbc.ucp.enableJMX";

    /**
     * Capture stack summaries to track resources that were not returned.
     * NOTE: this can be a very expensive call.
     */
    public static final String DEBUG_TRACK_RESOURCES = "debug.trackResources";

    /**
     * Maximum concurrent requests to APEX (0 for no limit)
     */
    public static final String TENANT_MAXCONCURRENTREQUESTS = "tenant.maxConcurrentRequests";
    
    /**
     * Number of times ORDS will first try to issue aquire connection requests before failing.
     */
    public static final String DB_ACQUIRE_RETRY_COUNT = "db.acquireRetryCount";
    
    /**
     * The backoff interval in milliseconds which increments the wait time between issued aquire requests
     */
    public static final String DB_ACQUIRE_BACK_OFF_INTERVAL = "db.aquireBackOffInterval";
    
    /**
     * The maximum interval in milliseconds to wait between aquire request attempts
     */
    public static final String DB_ACQUIRE_MAXIMUM_INTERVAL = "db.acquireMaximumInterval";

    /**
     * Default row limit, used when jdbc.maxRows is not set.
     */
    public static final int DEFAULT_MAX_ROWS = 10000;
    
    //authentication
    public static final String JDBC_AUTHENTICATION_ENABLED     = "jdbc.auth.enabled";
    public static final String JDBC_AUTHENTICATION_BLACK_LIST  = "jdbc.auth.blackList";
    /**
     * Comma separated, with spaces after the commas; a parser of this list must trim the names.
     */
    public static final String JDBC_AUTHENTICATION_BLACK_LIST_DEFAULTS = "ORDS_PUBLIC_USER, ORDS_METADATA, APEX_REST_PUBLIC_USER, APEX_LISTENER, APEX_PUBLIC_USER";
    public static final String JDBC_ADMINISTRATOR_ROLE         = "jdbc.auth.admin.role";
    
    /**
     * Number of times ORDS will attempt to connect to the database
     */
    public static final String JDBC_RETRY_COUNT = "jdbc.RetryCount";

    // Property determining whether REST Enabled SQL is active
    public static final String REST_ENABLED_SQL = "restEnabledSql.active";

    // admin password can be passed in as a parameter that points to a function in the database to perform the authentication
    public static final String SECURITY_REQUEST_AUTHENTICATION_FUNCTION = "security.requestAuthenticationFunction";


    public static final String DB_POOL_DESTROY_TIMEOUT = "db.poolDestroyTimeout";

    /**
     * Kept as a string since configuration values are read as text.
     */
    public static final String DB_POOL_IN_THREAD_BORROW_DEFAULT = "true";

    @Deprecated
    public static final String FEATURE_PLSQL_GATEWAY = "plsql.gateway.enabled";
    
    /**
     * The state of the pl/sql gateway for either a standalone or an apex installation.
     */
    public static final String PLSQL_GATEWAY_MODE = "plsql.gateway.mode";
    public static final String PLSQL_GW_MODE_DISABLED = "disabled";
    public static final String PLSQL_GW_MODE_DIRECT = "direct";
    public static final String PLSQL_GW_MODE_PROXIED = "proxied";
    
    
    /**
     * The OWA document table
     */
    public static final String OWA_DOCTABLE = "owa.docTable";
    
    /**
     * Number of allowable errors in the batch load process.
     */
    public static final String DB_BATCH_LOAD_ERRORS_MAX = "db.batchload.errorsMax";

    public static final String DB_ADMIN_USER = "db.adminUser";
    public static final String DB_ADMIN_PASSWORD = "db.adminUser.password";
    public static final String DB_CDB_ADMIN_USER = "db.cdb.adminUser";
    public static final String DB_CDB_ADMIN_PASSWORD = "db.cdb.adminUser.password";
    
    public static final String DBTOOLS_CONN_OCID = "db.databaseToolsConnection";
    public static final String DB_CONN_PROFILE = "db.ociProfile";
    public static final String DB_OCI_AUTH_PROVIDER = "db.authProvider";

    public static final String OCI_PROFILE = "oci-profile";
    public static final String OCI_PROFILE_DEFAULT = "DEFAULT";
    public static final String OCI_INSTANCE_PRINCIPAL = "oci-instance-principal";
    public static final String OCI_DBTOOLS_CONN = "databaseToolsConnection";

}
