/*
 * Answers the handshake and server information commands from the context, the configuration, the
 * JVM and system properties, without touching stored collections. executeCmd dispatches on the
 * subtype and adds ok: 1.0 on success, while replSetGetStatus always fails with code 76 because
 * the server is a standalone. COMMAND_LIST is one static document for all instances:
 * populateCommandList replaces it and listCommands copies it, both under its own lock.
 * setParameter writes global parameters through the context and getParameter reads them back,
 * while hello records client metadata on the first handshake of a connection.
 */
package oracle.ml;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.bson.BsonArray;
import org.bson.BsonBoolean;
import org.bson.BsonDateTime;
import org.bson.BsonDocument;
import org.bson.BsonDouble;
import org.bson.BsonInt32;
import org.bson.BsonInt64;
import org.bson.BsonInvalidOperationException;
import org.bson.BsonNull;
import org.bson.BsonObjectId;
import org.bson.BsonString;
import org.bson.BsonValue;

/**
 * The handshake and server information commands: hello/isMaster, ping, buildInfo, hostInfo,
 * connectionStatus, whatsmyuri, getLog, getLastError, resetError, serverStatus, listCommands,
 * replSetGetStatus, getFreeMonitoringStatus, getParameter and setParameter. The server presents
 * itself as a standalone (not a replica set).
 */
public class MongoCmdStartup extends MongoCmd {

    /**
     * The commands with their help, filled once when the command table is loaded.
     */
    private static final BsonDocument COMMAND_LIST = new BsonDocument();

    /**
     * 16 MiB, i.e. 16777216 bytes, reported by hello and buildInfo.
     */
    private static final int MAX_BSON_OBJECT_SIZE = 16 * 1024 * 1024;

    private MongoCmdStartup(MongoContext ctx, CmdType subType) {
        super(ctx, subType);
    }

    public MongoCmdStartup(CmdType subType) {
        super(subType);
    }

    @Override
    public MongoCmdStartup copy(MongoContext ctx) {
        return new MongoCmdStartup(ctx, subType);
    }

    @Override
    protected boolean supportTxn() {
        return false;
    }

    @Override
    public void getCommandInfo(MongoContext.HelpBuilder bldr) {
        switch (subType) {
            case HELLO: bldr.addText(MongoMessage.HLP_HELLO.get()); break;
            case ISMASTER: bldr.addText(MongoMessage.HLP_ISMASTER.get()); break;
            case PING: bldr.addText(MongoMessage.HLP_PING.get()); break;
            case BUILDINFO: bldr.addText(MongoMessage.HLP_BUILDINFO.get()); break;
            case HOSTINFO: bldr.addText(MongoMessage.HLP_HOSTINFO.get()); break;
            case WHATSMYURI: bldr.addText(MongoMessage.HLP_WHATSMYURI.get()); break;
            case CONNECTIONSTATUS: bldr.addText(MongoMessage.HLP_CONNECTIONSTATUS.get()); break;
            case SERVERSTATUS: bldr.addText(MongoMessage.HLP_SERVERSTATUS.get()); break;
            case LISTCOMMANDS: bldr.addText(MongoMessage.HLP_LISTCOMMANDS.get()); break;
            case GETLASTERROR: bldr.addText(MongoMessage.HLP_GETLASTERROR.get()); break;
            case RESETERROR: bldr.addText(MongoMessage.HLP_RESETERROR.get()); break;
            default: super.getCommandInfo(bldr);
        }
    }

    public static String getHostName() {
        try {
            // Falls back to "localhost" when the local host name cannot be resolved.
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }

    /**
     * Keeps the command list that listCommands returns.
     */
    static void populateCommandList(BsonDocument commandList) {
        synchronized (COMMAND_LIST) {
            // Clearing and refilling under the lock keeps a concurrent listCommands from seeing a
            // half-filled list.
            COMMAND_LIST.clear();
            COMMAND_LIST.putAll(commandList);
        }
    }

    @Override
    public void executeCmd(String dbName, BsonDocument cmd, List<BsonDocument> data) throws MongoSodaException {
        BsonDocument body = response.initBody();
        try {
            switch (subType) {
                case HELLO:
                case ISMASTER:
                    hello(cmd, body);
                    break;
                case PING:
                // Nothing to do; the reply is just ok.
                case RESETERROR:
                    break;
                case BUILDINFO:
                    buildInfo(body);
                    break;
                case HOSTINFO:
                    hostInfo(body);
                    break;
                case WHATSMYURI:
                    // The client's address paired with the context's port number.
                    body.put("you", new BsonString(ctx.getClientAddress() + ":" + ctx.getPortNumber()));
                    break;
                case CONNECTIONSTATUS:
                    connectionStatus(body);
                    break;
                case GETLOG:
                    getLog(cmd, body);
                    break;
                case GETLASTERROR:
                    getLastError(body);
                    break;
                case SERVERSTATUS:
                    serverStatus(body);
                    break;
                case LISTCOMMANDS:
                    synchronized (COMMAND_LIST) {
                        // A clone is sent so a later repopulation does not change a reply being
                        // built.
                        body.put("commands", COMMAND_LIST.clone());
                    }
                    break;
                case REPSETGETSTATUS:
                    throw new MongoSodaException("not running with --replSet", 76);
                case GETFREEMONITORINGSTATUS:
                    body.put("state", new BsonString("disabled"));
                    break;
                case GETPARAMETER:
                    getParameter(cmd, body);
                    break;
                case SETPARAMETER:
                    setParameter(dbName, cmd, body);
                    break;
                default:
                    throw buildException(MongoMessage.RR_NOT_IMPLEMENTED, subType.getName());
            }
        } catch (BsonInvalidOperationException e) {
            throw new MongoSodaException(e);
        }
        body.put("ok", MongoContext.BSON_DOUBLE_ONE);
    }

    /**
     * The wire protocol version of a server version: 7.0 speaks 21, 8.0 speaks 25.
     */
    static int wireVersion(String version) {
        // Needs at least major and minor parts, or it throws. Tracing the branches: "6.0" gives 13
        // + 4 = 17, "4.4" gives 7 + 2 = 9, "3.6" gives 6.
        String[] parts = version.split("\\.");
        int major = Integer.parseInt(parts[0]);
        int minor = Integer.parseInt(parts[1]);
        if (major >= 8) {
            return 25;
        }
        if (major >= 5) {
            return 13 + (major - 5) * 4;
        }
        if (major == 4) {
            return 7 + minor / 2;
        }
        return 6;
    }

    private void hello(BsonDocument cmd, BsonDocument body) throws MongoSodaException {
        // The first hello of a connection carries the client's metadata.
        BsonValue client = cmd.get("client");
        // Metadata is taken only before the handshake is marked, so later hellos on the connection
        // cannot change the client version or application name.
        if (client != null && client.isDocument() && !ctx.isHanshake()) {
            BsonDocument meta = client.asDocument();
            BsonValue driver = meta.get("driver");
            if (driver != null && driver.isDocument() && driver.asDocument().isString("version")) {
                ctx.setClientVersion(driver.asDocument().getString("version").getValue());
            }
            BsonValue application = meta.get("application");
            if (application != null && application.isDocument() && application.asDocument().isString("name")) {
                ctx.setClientApplicationName(application.asDocument().getString("name").getValue());
            }
            // Marked even when driver or application is missing, so metadata is read at most once.
            ctx.setHandshake();
        }
        boolean loadBalanced = getBooleanDefaulted(cmd, "loadBalanced", false);
        // A client asking for load-balanced mode on a connection that is not load balanced is
        // refused.
        if (loadBalanced && !ctx.isLoadBalanced()) {
            throw buildException(MongoMessage.RR_NOT_LOADBALANCED);
        }

        // isMaster answers with the legacy field name, hello with isWritablePrimary; both say the
        // server takes writes.
        if (subType == CmdType.ISMASTER) {
            body.put("ismaster", BsonBoolean.TRUE);
        } else {
            body.put("isWritablePrimary", BsonBoolean.TRUE);
        }
        MongoConfiguration conf = ctx.getConfiguration();
        body.put("maxBsonObjectSize", new BsonInt32(MAX_BSON_OBJECT_SIZE));
        // The op limit is capped to fit an Int32, e.g. 3000000000 becomes 2147483647.
        body.put("maxMessageSizeBytes", new BsonInt32((int) Math.min(Integer.MAX_VALUE, conf.getOpLimit())));
        body.put("maxWriteBatchSize", new BsonInt32(conf.getMaxWriteBatchSize()));
        body.put("localTime", new BsonDateTime(System.currentTimeMillis()));
        body.put("logicalSessionTimeoutMinutes", new BsonInt32(MongoCmdSessions.SESSION_TIMEOUT_MINUTES));
        // The identity hash of the context stands for the connection id; it is stable per
        // connection but not guaranteed unique.
        body.put("connectionId", new BsonInt32(System.identityHashCode(ctx)));
        body.put("minWireVersion", MongoContext.BSON_ZERO);
        body.put("maxWireVersion", new BsonInt32(wireVersion(ctx.getVersion().getVersion())));
        body.put("readOnly", BsonBoolean.FALSE);
        if (loadBalanced) {
            // Load-balanced mode gets a fresh ObjectId as serviceId on each hello.
            body.put("serviceId", new BsonObjectId());
        }
        // Only PLAIN is offered, on $external.
        if (cmd.containsKey("saslSupportedMechs")) {
            // Sent only when the client asks, whatever value the key has.
            body.put("saslSupportedMechs", new BsonArray(List.of(new BsonString("PLAIN"))));
        }
    }

    private void buildInfo(BsonDocument body) {
        String version = ctx.getVersion().getVersion();
        BsonArray versionArray = new BsonArray();
        // Each dotted part is parsed and a trailing 0 appended, e.g. "7.0.1" gives [7, 0, 1, 0]; a
        // non-numeric part throws.
        for (String part : version.split("\\.")) {
            versionArray.add(new BsonInt32(Integer.parseInt(part)));
        }
        versionArray.add(MongoContext.BSON_ZERO);
        body.put("version", new BsonString(version));
        body.put("gitVersion", new BsonString(""));
        body.put("versionArray", versionArray);
        body.put("bits", new BsonInt32(64));
        body.put("debug", BsonBoolean.FALSE);
        body.put("maxBsonObjectSize", new BsonInt32(MAX_BSON_OBJECT_SIZE));
        body.put("storageEngines", new BsonArray());
        body.put("modules", new BsonArray());
    }

    private void hostInfo(BsonDocument body) {
        BsonDocument system = new BsonDocument();
        system.put("currentTime", new BsonDateTime(System.currentTimeMillis()));
        system.put("hostname", new BsonString(getHostName()));
        system.put("cpuAddrSize", new BsonInt32(64));
        system.put("numCores", new BsonInt32(Runtime.getRuntime().availableProcessors()));
        system.put("cpuArch", new BsonString(System.getProperty("os.arch")));
        body.put("system", system);
        BsonDocument os = new BsonDocument();
        os.put("type", new BsonString(System.getProperty("os.name")));
        // Both type and name report os.name.
        os.put("name", new BsonString(System.getProperty("os.name")));
        os.put("version", new BsonString(System.getProperty("os.version")));
        body.put("os", os);
        body.put("extra", new BsonDocument());
    }

    private void connectionStatus(BsonDocument body) {
        BsonArray users = new BsonArray();
        BsonArray roles = new BsonArray();
        // The login list is read under the context lock.
        synchronized (ctx) {
            for (MongoLogin login : ctx.logins) {
                // Every authenticated user is reported on $external.
                users.add(new BsonDocument("user", new BsonString(login.username))
                              .append("db", new BsonString("$external")));
                // A login with no privilege or permissions adds its user but no roles.
                MongoPrivilege.MongoUserPermissions perms = login.getPrivilege() == null ? null
                    : login.getPrivilege().getPermissions();
                if (perms == null) {
                    continue;
                }
                String[] schemas = perms.getSchemas();
                for (int i = 0; i < schemas.length; i++) {
                    int bits = perms.getRoleBits(i);
                    // Walks the set bits from the lowest until the bit passes the mask or shifts
                    // out to 0; e.g. bits 5 yields roles for 1 and 4. Bits with no role name are
                    // skipped, and an empty schema maps to the admin database.
                    for (int bit = 1; bit != 0 && bit <= bits; bit <<= 1) {
                        BsonString role = (bits & bit) != 0 ? MongoRole.getBsonRoleName(bit) : null;
                        if (role != null) {
                            roles.add(new BsonDocument("role", role).append("db",
                                new BsonString(schemas[i].isEmpty() ? "admin" : MongoServer.dbFromSchema(schemas[i]))));
                        }
                    }
                }
            }
        }
        body.put("authInfo", new BsonDocument("authenticatedUsers", users)
                                 .append("authenticatedUserRoles", roles));
    }

    private void getLog(BsonDocument cmd, BsonDocument body) {
        BsonValue which = cmd.get(subType.getName());
        // "*" lists the log names; any other argument returns an empty log with zero lines.
        if (which != null && which.isString() && which.asString().getValue().equals("*")) {
            body.put("names", new BsonArray(List.of(new BsonString("global"), new BsonString("startupWarnings"))));
        } else {
            body.put("totalLinesWritten", MongoContext.BSON_ZERO);
            body.put("log", new BsonArray());
        }
    }

    /**
     * Reports the error of the previous request of this connection.
     */
    private void getLastError(BsonDocument body) {
        ctx.restoreLastError();
        MongoSodaException last = ctx.getLastError();
        // err is null when there is no error, else the message (empty if it has none) and its
        // code; n is always 0.
        if (last == null) {
            body.put("err", BsonNull.VALUE);
        } else {
            body.put("err", new BsonString(last.getErrorMessage() == null ? "" : last.getErrorMessage()));
            body.put("code", new BsonInt32(last.getErrorCode()));
        }
        body.put("n", MongoContext.BSON_ZERO);
    }

    private void serverStatus(BsonDocument body) {
        // Uptime is measured from the context's start time; uptime is whole seconds, e.g. 90.7 s
        // reports 90.0.
        long uptimeNanos = System.nanoTime() - ctx.getStartTimeNanos();
        body.put("host", new BsonString(getHostName()));
        body.put("version", new BsonString(ctx.getVersion().getVersion()));
        body.put("process", new BsonString("mongod"));
        body.put("pid", new BsonInt64(ProcessHandle.current().pid()));
        body.put("uptime", new BsonDouble(TimeUnit.NANOSECONDS.toSeconds(uptimeNanos)));
        body.put("uptimeMillis", new BsonInt64(TimeUnit.NANOSECONDS.toMillis(uptimeNanos)));
        body.put("localTime", new BsonDateTime(System.currentTimeMillis()));
        // Reports the JVM's own uptime next to the context's.
        body.put("jvmUptimeMillis", new BsonInt64(ManagementFactory.getRuntimeMXBean().getUptime()));
    }

    /**
     * {getParameter: 1, name: 1, ...} or {getParameter: "*"}: values set through setParameter.
     */
    private void getParameter(BsonDocument cmd, BsonDocument body) throws MongoSodaException {
        BsonValue which = cmd.get(subType.getName());
        boolean all = which != null && which.isString() && which.asString().getValue().equals("*");
        boolean found = false;
        for (Map.Entry<String, BsonValue> e : cmd.entrySet()) {
            String name = e.getKey();
            // Skips the command key itself, fields starting with $ and lsid; with "*" every field
            // is skipped and the full map is sent instead.
            if (all || name.equals(subType.getName()) || name.startsWith("$") || name.equals("lsid")) {
                continue;
            }
            BsonValue value = ctx.getGlobalParameter(name);
            // Unset featureCompatibilityVersion falls back to the version without its last part,
            // e.g. "7.0.1" gives {version: "7.0"}.
            if (value == null && name.equals("featureCompatibilityVersion")) {
                value = new BsonDocument("version", new BsonString(ctx.getVersion().getVersion()
                    .substring(0, ctx.getVersion().getVersion().lastIndexOf('.'))));
            }
            if (value != null) {
                body.put(name, value);
                found = true;
            }
        }
        if (all) {
            // "*" copies every entry of the server's parameter map into the reply.
            for (Map.Entry<String, BsonValue> e : ctx.getSharedServices().getMongoServer().mongoParameters.entrySet()) {
                body.put(e.getKey(), e.getValue());
            }
        } else if (!found) {
            // When none of the named parameters has a value the command fails as an invalid
            // argument.
            throw buildException(MongoMessage.RR_INVALID_ARGUMENT, "parameter", subType.getName());
        }
    }

    /**
     * {setParameter: 1, name: value}: server-wide, on the admin database and for a root login.
     */
    private void setParameter(String dbName, BsonDocument cmd, BsonDocument body) throws MongoSodaException {
        // Allowed only on the admin database and with a root login.
        if (!MongoContext.ADMIN_DB.equals(dbName) || ctx.getRootLogin() == null) {
            throw buildException(MongoMessage.RR_NOT_AUTHORIZED, subType.getName(), MongoContext.ADMIN_DB);
        }
        for (Map.Entry<String, BsonValue> e : cmd.entrySet()) {
            String name = e.getKey();
            if (name.equals(subType.getName()) || name.startsWith("$") || name.equals("lsid")) {
                continue;
            }
            // Each field sets one global parameter; since was is overwritten each time, with
            // several fields it holds the previous value of the last one, or null if it was unset.
            BsonValue was = ctx.setGlobalParameter(name, e.getValue());
            body.put("was", was == null ? BsonNull.VALUE : was);
        }
    }
}
