/*
 * PoolInjector obtains JDBC connections for one request scope from a SchemaConnectionFactory,
 * records every one it hands out, and closes them all when the scope closes. Connections of type
 * DEFAULT get DeepSec context applied: at once for eager connections, or on first use for deferred
 * proxies. enableDeepSec can switch DeepSec on later for DEFAULT connections that were already
 * injected. Injectors made by via() share the parent's lists and lifecycle holder, so the parent's
 * single closer releases everything. On close, DeepSec context is cleared first; if clearing
 * fails, the connection is marked invalid before it is closed.
 */
package oracle.dbtools.url.mapping.db;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import oracle.dbtools.auth.deepsec.DeepSecConnectionContextApplier;
import oracle.dbtools.auth.deepsec.DeepSecRequestContext;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.config.db.SchemaConnectionFactory;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.jdbc.AllConnectionsInUseException;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.jdbc.provider.ConnectionSchemaType;
import oracle.dbtools.common.pools.ConnectionDescriptor;
import oracle.dbtools.common.util.Arrays;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.ServiceUnavailableException;
import oracle.dbtools.http.errors.TooManyRequestsException;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.types.TypeQualifier;
import oracle.dbtools.url.mapping.TargetNotAvailableException;
import oracle.ucp.jdbc.ValidConnection;

public class PoolInjector implements AutoCloseable, DeepSecConnectionContextApplier {
  
  private final SchemaConnectionFactory factory;
  private final Log log;
  /**
   * Every connection handed out, eager or deferred; close() walks this list. It is shared with
   * injectors made by via().
   */
  private final List<Connection> injected;
  /**
   * Eager connections whose DeepSec context was applied here. Membership tells close whether the
   * context must be cleared first. Deferred proxies never enter this list.
   */
  private final List<Connection> deepSecConnections;
  /**
   * DEFAULT-type connections, kept so that a later enableDeepSec can reach connections injected
   * before it.
   */
  private final List<Connection> defaultConnections;
  private final Supplier<DeepSecRequestContext> deepSecContextSupplier;
  private final Services.Builder scope;
  /**
   * A holder rather than a plain field, so a lifecycle replaced by enableDeepSec is seen by the
   * parent, by via() injectors and by the lazy lookup of deferred proxies.
   */
  private final AtomicReference<DeepSecConnectionLifecycle> deepSec;

  public PoolInjector(Log log, SchemaConnectionFactory factory, Services.Builder scope) {
    this(log, factory, scope, DeepSecRequestContext::disabled);
  }

  public PoolInjector(Log log, SchemaConnectionFactory factory, Services.Builder scope, DeepSecRequestContext deepSecContext) {
    this(log, factory, scope, () -> deepSecContext);
  }

  /**
   * The lifecycle is built once here from the supplier's current context, and a null supplier
   * yields a disabled context. The profile identity comes from the factory's pool identifier.
   */
  public PoolInjector(Log log, SchemaConnectionFactory factory, Services.Builder scope, Supplier<DeepSecRequestContext> deepSecContextSupplier) {
    this(log, factory, scope, DeepSecConnectionLifecycle.from(deepSecContextSupplier == null ? DeepSecRequestContext.disabled() : deepSecContextSupplier.get(), deepSecProfileIdentity(factory)), deepSecContextSupplier);
  }

  PoolInjector(Log log, SchemaConnectionFactory factory, Services.Builder scope, DeepSecConnectionLifecycle deepSec) {
    // The stored supplier is the disabled one, because the caller supplies the lifecycle directly.
    this(log, factory, scope, new ArrayList<Connection>(), new ArrayList<Connection>(), new ArrayList<Connection>(), new AtomicReference<>(deepSec), DeepSecRequestContext::disabled);
    // Closing the scope runs close() on this injector, which releases every recorded connection.
    scope.onClose(new InjectedConnectionsCloser(this));
  }

  private PoolInjector(Log log, SchemaConnectionFactory factory, Services.Builder scope, DeepSecConnectionLifecycle deepSec, Supplier<DeepSecRequestContext> deepSecContextSupplier) {
    this(log, factory, scope, new ArrayList<Connection>(), new ArrayList<Connection>(), new ArrayList<Connection>(), new AtomicReference<>(deepSec), deepSecContextSupplier);
    scope.onClose(new InjectedConnectionsCloser(this));
  }
  /**
   * Only the constructors that register a closer and via() reach this. Passing the same three
   * lists and lifecycle holder lets injectors made by via() share one closing and DeepSec
   * bookkeeping with their parent.
   */
  private PoolInjector(Log log, SchemaConnectionFactory factory, Services.Builder scope, List<Connection> injectedConnections, List<Connection> deepSecConnections, List<Connection> defaultConnections, AtomicReference<DeepSecConnectionLifecycle> deepSec, Supplier<DeepSecRequestContext> deepSecContextSupplier) {
    this.log = log;
    this.factory = factory;
    this.scope = scope;
    this.injected = injectedConnections;
    this.deepSecConnections = deepSecConnections;
    this.defaultConnections = defaultConnections;
    // A holder that contains null is replaced by a holder with a disabled lifecycle, so
    // deepSec.get() is non-null from the start.
    this.deepSec = deepSec.get() == null ? new AtomicReference<>(DeepSecConnectionLifecycle.disabled()) : deepSec;
    this.deepSecContextSupplier = deepSecContextSupplier;
  }

  @SafeVarargs
  public final Connection inject(ConnectionSchemaType connectionType, TypeQualifier<Connection> ... constraints) {
  	return inject(connectionType, Arrays.asSet(constraints));
  }

  
  /**
   * Failures are translated into HTTP errors: AllConnectionsInUseException becomes
   * TooManyRequestsException, any other pool error becomes TargetNotAvailableException,
   * SQLException becomes ServiceUnavailableException, and anything else becomes
   * InternalServerException.
   */
  public Connection inject(ConnectionSchemaType connectionType, Set<TypeQualifier<Connection>> constraints) throws ConnectionPoolException, ServiceUnavailableException, InternalServerException {
    log.fine("Injecting connection of type: " + connectionType);
    Connection conn = null;

    try {
      conn = factory.inject(scope, connectionType, constraints);
      if (conn != null) {
        // DeepSec is applied before the connection is recorded. If applying throws, the connection
        // is in no list, and the catch's close(conn) is the only thing that releases it.
        applyDeepSec(conn, connectionType);
        injected.add(conn);
        if (ConnectionSchemaType.DEFAULT == connectionType) {
          defaultConnections.add(conn);
        }
      }
      return conn;
    } catch (ConnectionPoolException e) {
      close(conn);
      if ((Object) e instanceof AllConnectionsInUseException) {
        Iterable<Reason> reasons = Reason.reasons(e.getMessage(), e);
        throw new TooManyRequestsException(e.getCause(), reasons);
      } else {
        throw new TargetNotAvailableException(e);
      }
    } catch (SQLException e) {
      close(conn);
      throw new ServiceUnavailableException(ServiceUnavailableException.SERVER_ERROR, e);
    } catch (Throwable e) {
      close(conn);
      throw new InternalServerException(e);
    }
  }

  /**
   * Supplies the connection behind a lazy connection proxy. It is only called on first connection use.
   */
  @FunctionalInterface
  interface DeferredConnectionSupplier {
    Connection get() throws SQLException;
  }

  Connection injectDeferred(DeferredConnectionSupplier connectionSupplier, TypeQualifier<Connection> constraint) throws SQLException {
    // A null type never equals DEFAULT, so this proxy opens without DeepSec.
    return injectDeferred(connectionSupplier, (ConnectionSchemaType) null, constraint);
  }

  Connection injectDeferred(DeferredConnectionSupplier connectionSupplier, ConnectionSchemaType connectionType, TypeQualifier<Connection> constraint) throws SQLException {
    return injectDeferred(connectionSupplier, connectionType, Set.of(constraint));
  }

  Connection injectDeferred(DeferredConnectionSupplier connectionSupplier, ConnectionSchemaType connectionType, Set<TypeQualifier<Connection>> constraints) throws SQLException {
    log.fine("Deferring connection injection");
    // The lifecycle is looked up when the proxy first opens, so an enableDeepSec that runs before
    // first use still takes effect.
    Connection conn = DeferredConnection.proxy(connectionSupplier, () -> deferredDeepSec(connectionType));
    for (TypeQualifier<Connection> constraint : constraints) {
      // For each qualifier, the proxy, the factory's descriptor and the factory itself are bound
      // in the scope under that qualifier, retyped. Consumers can then find them without opening
      // the connection.
      scope.set(constraint, conn);
      scope.set(constraint.withType(ConnectionDescriptor.class), factory.connectionDescriptor());
      scope.set(constraint.withType(SchemaConnectionFactory.class), factory);
    }
    // The proxy is kept out of deepSecConnections because it clears its own DeepSec context when
    // it closes.
    injected.add(conn);
    if (ConnectionSchemaType.DEFAULT == connectionType) {
      defaultConnections.add(conn);
    }
    return conn;
  }

  /**
   * Stores client information on a deferred connection without forcing it to open. Returns false if the
   * connection is not a deferred connection.
   */
  public static boolean setClientInfoIfDeferred(Connection conn, Properties clientInfo) throws SQLException {
    if (conn == null) {
      return false;
    }

    DeferredConnection deferred = DeferredConnection.handler(conn);
    if (deferred == null) {
      return false;
    }
    // The handler keeps its own copy of the properties. If the proxy is already closed, this
    // throws.
    deferred.setClientInfo(clientInfo);
    return true;
  }

  public PoolInjector via(SchemaConnectionFactory factory) {
    // The new injector registers no closer of its own. Its connections are released by the
    // parent's closer through the shared lists.
    return new PoolInjector(this.log, factory, scope, injected, deepSecConnections, defaultConnections, deepSec, deepSecContextSupplier);
  }

  public void enableDeepSec(DeepSecRequestContext deepSecContext) throws SQLException {
    // The shared lifecycle is replaced even when no end-user token is present, so later injections
    // still see the new setting.
    this.deepSec.set(DeepSecConnectionLifecycle.from(deepSecContext, deepSecProfileIdentity(factory)));
    log.fine("DeepSec enable requested; enabled=" + deepSec.get().enabled() + ", endUserTokenPresent=" + (deepSecContext != null && deepSecContext.hasEndUserToken()) + ", defaultConnections=" + defaultConnections.size());
    if (this.deepSec.get().enabled() && deepSecContext != null && deepSecContext.hasEndUserToken()) {
      // applyDeepSec skips connections already in deepSecConnections, so calling this again does
      // not apply the context twice. Deferred proxies only receive the lifecycle.
      for (Connection conn : defaultConnections) {
        applyDeepSec(conn, ConnectionSchemaType.DEFAULT);
      }
    }
  }

  @Override
  public void close() {
    for (Connection conn : this.injected) {
      close(conn);
    }
  }

  private void close(final Connection conn) {
    // An unopened proxy is only flagged closed, because there is no real connection to return.
    if (DeferredConnection.markClosedIfUnopened(conn)) {
      return;
    }

    // An opened proxy is never in deepSecConnections, so clearDeepSec returns true. Its own close
    // path then clears and closes it.
    if (clearDeepSec(conn)) {
      Closeables.close(conn);
    } else {
      discard(conn);
    }
  }

  private void applyDeepSec(Connection conn, ConnectionSchemaType connectionType) throws SQLException {
    // DeepSec is applied only to DEFAULT connections, only while enabled, and only once per
    // connection.
    if (ConnectionSchemaType.DEFAULT == connectionType && conn != null && deepSec.get().enabled() && !deepSecConnections.contains(conn)) {
      DeferredConnection deferred = DeferredConnection.handler(conn);
      // A proxy is handed the lifecycle and manages apply and clear itself, so it is not tracked
      // in deepSecConnections.
      if (deferred != null) {
        deferred.enableDeepSec(deepSec.get());
        return;
      }
      log.fine("Applying DeepSec to DEFAULT connection");
      this.deepSec.get().apply(conn);
      // The connection is recorded only after apply succeeded, so close clears exactly the
      // connections that hold context.
      deepSecConnections.add(conn);
    }
  }

  private boolean clearDeepSec(Connection conn) {
    // Returns true when no clear is needed or the clear succeeded. False means the session may
    // still carry end-user context.
    if (!deepSecConnections.remove(conn)) {
      return true;
    }
    try {
      this.deepSec.get().clear(conn);
      return true;
    } catch (SQLException e) {
      log.warning("Failed to clear DeepSec context before closing request connection.");
      log.warning(e);
      return false;
    }
  }

  private void discard(Connection conn) {
    // A UCP ValidConnection is marked invalid before close. Failures to do so are logged, and the
    // close goes ahead anyway.
    if (conn instanceof ValidConnection) {
      try {
        ((ValidConnection) conn).setInvalid();
      } catch (SQLException e) {
        log.warning("Failed to mark a DeepSec connection invalid before closing.");
        log.warning(e);
      }
    }
    Closeables.close(conn);
  }

  private DeepSecConnectionLifecycle deferredDeepSec(ConnectionSchemaType connectionType) {
    // The proxy calls this when it opens. A non-DEFAULT type or a disabled holder gives a disabled
    // lifecycle.
    if (ConnectionSchemaType.DEFAULT == connectionType && deepSec.get().enabled()) {
      return deepSec.get();
    }
    return DeepSecConnectionLifecycle.disabled();
  }

  private static String deepSecProfileIdentity(SchemaConnectionFactory factory) {
    DataSourceIdentifier id = factory == null ? null : factory.id();
    // Returns the pool identifier as text, or an empty string when there is no factory or no id.
    return id == null ? "" : id.poolIdentifier().toString();
  }

  private static final class InjectedConnectionsCloser implements Runnable {
    private final PoolInjector poolInjector;

    private InjectedConnectionsCloser(PoolInjector poolInjector) {
      this.poolInjector = poolInjector;
    }

    @Override
    public void run() {
      // The closer holds the injector itself, so it closes whatever the shared list holds when the
      // scope closes.
      poolInjector.close();
    }
  }

  /**
   * Invocation handler behind a lazy Connection proxy. The real connection is taken from the
   * supplier on the first call that needs it. Before that, close, isClosed and setClientInfo are
   * answered locally.
   */
  private static final class DeferredConnection implements InvocationHandler {
    private final DeferredConnectionSupplier supplier;
    private final Supplier<DeepSecConnectionLifecycle> deepSecSupplier;
    /**
     * Null until the first real call succeeds. It is assigned only after client info and DeepSec
     * have been applied.
     */
    private Connection conn;
    private boolean closed;
    /**
     * True from a successful apply until a successful clear. It decides whether close must clear
     * the context.
     */
    private boolean deepSecApplied;
    private Properties clientInfo;
    private DeepSecConnectionLifecycle deepSec;

    private DeferredConnection(DeferredConnectionSupplier supplier, Supplier<DeepSecConnectionLifecycle> deepSecSupplier) {
      this.supplier = supplier;
      this.deepSecSupplier = deepSecSupplier;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      // equals, hashCode and toString are answered here so they never open the connection.
      if (Object.class.equals(method.getDeclaringClass())) {
        return invokeObjectMethod(proxy, method, args);
      }
      if (isCloseMethod(method)) {
        close();
        return null;
      }
      // Before the connection opens and once the proxy is closed, isClosed reports the proxy's own
      // flag. In between it asks the real connection.
      if (isClosedMethod(method) && (conn == null || closed)) {
        return closed;
      }
      // Both setClientInfo overloads are buffered before the connection opens. After it opens,
      // they pass through to the real connection.
      if (isSetClientInfoMethod(method) && conn == null) {
        setClientInfo(args);
        return null;
      }

      Connection target = connection();
      try {
        // The reflective wrapper is unwrapped so callers see the driver's own exception.
        return method.invoke(target, args);
      } catch (InvocationTargetException e) {
        throw e.getCause();
      }
    }

    private void close() throws SQLException {
      // The flag is set first, so later calls fail even if closing throws.
      closed = true;
      if (conn != null) {
        SQLException failure = null;
        if (deepSecApplied) {
          try {
            deepSec.clear(conn);
            deepSecApplied = false;
          } catch (SQLException e) {
            failure = e;
            discard(conn);
          }
        }
        if (failure == null) {
          try {
            conn.close();
          } catch (SQLException e) {
            throw e;
          }
        }
        if (failure != null) {
          throw failure;
        }
      }
    }

    private boolean markClosedIfUnopened() {
      if (conn != null) {
        return false;
      }
      // Called from the injector's close. After this, any later use of the proxy throws instead of
      // opening a connection.
      closed = true;
      return true;
    }

    private Connection connection() throws SQLException {
      if (closed) {
        throw new SQLException("Connection is closed");
      }
      if (conn == null) {
        // If the supplier throws, the proxy stays open and conn stays null, so the next call tries
        // again.
        Connection acquired = supplier.get();
        if (acquired == null) {
          throw new SQLException("Deferred connection supplier returned null");
        }
        try {
          applyClientInfo(acquired);
          applyDeepSec(acquired);
          conn = acquired;
        } catch (SQLException | RuntimeException e) {
          closed = true;
          discard(acquired);
          throw e;
        }
      }
      return conn;
    }

    private void setClientInfo(Object[] args) throws SQLException {
      // A single Properties argument replaces the whole buffer. A name and value pair edits one
      // entry, and a null value removes it. For example, ("a","x") followed by ("a",null) leaves
      // no "a".
      if (args.length == 1 && args[0] instanceof Properties) {
        setClientInfo((Properties) args[0]);
      } else {
        Properties properties = clientInfo();
        String name = (String) args[0];
        String value = (String) args[1];
        if (value == null) {
          properties.remove(name);
        } else {
          properties.setProperty(name, value);
        }
      }
    }

    /**
     * The buffer is replaced wholesale with a copy, and null drops it. The conn branch serves
     * setClientInfoIfDeferred, which can reach an already opened proxy.
     */
    private void setClientInfo(Properties properties) throws SQLException {
      if (closed) {
        throw new SQLException("Connection is closed");
      }
      if (properties == null) {
        this.clientInfo = null;
        return;
      }
      this.clientInfo = new Properties();
      this.clientInfo.putAll(properties);
      if (conn != null) {
        conn.setClientInfo(this.clientInfo);
      }
    }

    private Properties clientInfo() {
      if (clientInfo == null) {
        clientInfo = new Properties();
      }
      return clientInfo;
    }

    private void applyClientInfo(Connection connection) throws SQLException {
      if (this.clientInfo != null) {
        connection.setClientInfo(this.clientInfo);
      }
    }

    private void applyDeepSec(Connection connection) throws SQLException {
      // The lifecycle is re-read from the supplier each time, which for injector-made proxies is
      // deferredDeepSec.
      this.deepSec = deepSecSupplier == null ? DeepSecConnectionLifecycle.disabled() : deepSecSupplier.get();
      if (this.deepSec.enabled()) {
        this.deepSec.apply(connection);
        this.deepSecApplied = true;
      }
    }

    private void enableDeepSec(DeepSecConnectionLifecycle lifecycle) throws SQLException {
      // If the proxy has not opened yet, nothing is applied now. Opening will consult the
      // supplier.
      this.deepSec = lifecycle == null ? DeepSecConnectionLifecycle.disabled() : lifecycle;
      if (conn != null && !deepSecApplied && this.deepSec.enabled()) {
        applyDeepSec(conn);
      }
    }

    private Object invokeObjectMethod(Object proxy, Method method, Object[] args) {
      String name = method.getName();
      if ("equals".equals(name)) {
        // Equality is by proxy identity, and the hash code matches it.
        return proxy == args[0];
      }
      if ("hashCode".equals(name)) {
        return System.identityHashCode(proxy);
      }
      if ("toString".equals(name)) {
        return "DeferredConnection[" + supplier + "]";
      }
      throw new IllegalArgumentException(method.toString());
    }

    private static boolean isCloseMethod(Method method) {
      return "close".equals(method.getName()) && method.getParameterCount() == 0;
    }

    private static boolean isClosedMethod(Method method) {
      return "isClosed".equals(method.getName()) && method.getParameterCount() == 0;
    }

    private static boolean isSetClientInfoMethod(Method method) {
      return "setClientInfo".equals(method.getName());
    }

    /**
     * Returns the handler only for proxies built by this class. Any other connection yields null.
     */
    private static DeferredConnection handler(Connection conn) {
      if (conn == null) {
        return null;
      }
      if (Proxy.isProxyClass(conn.getClass())) {
        InvocationHandler handler = Proxy.getInvocationHandler(conn);
        if (handler instanceof DeferredConnection) {
          return (DeferredConnection) handler;
        }
      }
      return null;
    }

    private static boolean markClosedIfUnopened(Connection conn) {
      DeferredConnection deferred = handler(conn);
      return deferred != null && deferred.markClosedIfUnopened();
    }

    private static Connection proxy(DeferredConnectionSupplier supplier, Supplier<DeepSecConnectionLifecycle> deepSecSupplier) {
      // The proxy uses the thread's context class loader and implements only Connection.
      return (Connection) Proxy.newProxyInstance(
          Thread.currentThread().getContextClassLoader(),
          new Class<?>[]{Connection.class},
          new DeferredConnection(supplier, deepSecSupplier));
    }

    private static void discard(Connection connection) {
      // Unlike the injector's discard, a failure to invalidate the connection is silently ignored
      // here before closing.
      if (connection instanceof ValidConnection) {
        try {
          ((ValidConnection) connection).setInvalid();
        } catch (SQLException ignored) {
        }
      }
      Closeables.close(connection);
    }
  }
}
