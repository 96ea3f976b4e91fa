package oracle.dbtools.url.mapping.tenant;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.Translatables;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.TooManyRequestsException;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Limits concurrent request filtering and dispatch separately for each tenant.
 *
 * <p>The limit is enforced per tenant.</p>
 */
@ApplicationScoped
@Provides(TenantConcurrencyLimiter.class)
public class TenantConcurrencyLimiter {
  /** Represents an acquired permit that should be released when this lease closes. */
  interface Lease extends AutoCloseable {
    /**
     * Returned when no limiting applies; closing it releases nothing.
     */
    Lease NOOP = () -> {
    };

    /**
     * Narrowed from AutoCloseable so that try-with-resources over a lease needs no
     * checked-exception handling.
     */
    @Override
    void close();
  }
  /** Mutable synchronization state for one tenant/category limit. */
  private static final class Limit {
    /**
     * Kept beside the semaphore because Semaphore does not expose its initial permit count, and
     * active() needs it.
     */
    private final int cap;
    private final Semaphore semaphore;

    /**
     * Creates limit state for the supplied cap.
     *
     * @param cap maximum number of running requests; values below one reject all requests
     */
    private Limit(int cap) {
      this.cap = cap;
      // A cap of zero gives a semaphore with no permits, so every tryAcquire fails.
      this.semaphore = new Semaphore(cap);
    }

    private boolean acquire() {
      // Does not block: a full tenant is rejected at once instead of queueing the request thread.
      return semaphore.tryAcquire();
    }

    private int active() {
      // With cap 10 and 7 available permits this gives 3 running requests.
      return cap - semaphore.availablePermits();
    }

    private int cap() {
      return cap;
    }

    private void release() {
      semaphore.release();
    }
  }

  /** Lease backed by one permit on the tenant/category {@link Limit}. */
  private static final class LimitLease implements Lease {
    /**
     * Makes close idempotent, so a second close cannot hand back an extra permit and push the
     * count above the cap.
     */
    private final AtomicBoolean closed;
    private final Limit limit;

    private LimitLease(Limit limit) {
      this.limit = Objects.requireNonNull(limit);
      this.closed = new AtomicBoolean();
    }

    @Override
    public void close() {
      if (closed.compareAndSet(false, true)) {
        limit.release();
      }
    }
  }
  private final ConfigurationContext configurationContext;
  private final int configuredCap;
  private final SecureConfiguration globalSettings;
  /**
   * Keyed by "request|" plus the identifier text, one Limit per tenant.
   */
  private final Map<String, Limit> limits;

  private final Log log;

  /**
   * Creates a limiter using global secure settings from {@link ConfigurationContext}.
   *
   * @param log logging service for limit warnings
   * @param configurationContext context that supplies global tenant-limit settings
   */
  @Inject
  TenantConcurrencyLimiter(Log log, @Optional ConfigurationContext configurationContext) {
    this(log, configurationContext, null);
  }

  /**
   * Creates a limiter without any configuration, so limiting stays disabled.
   *
   * @param log logging service for limit warnings
   */
  TenantConcurrencyLimiter(Log log) {
    this(log, null, null);
  }

  /**
   * Creates a limiter with explicitly supplied secure settings.
   *
   * <p>This is primarily useful for tests and callers that already have configuration available.</p>
   *
   * @param log logging service for limit warnings
   * @param globalSettings secure settings containing tenant-limit configuration
   */
  TenantConcurrencyLimiter(Log log, SecureConfiguration globalSettings) {
    this(log, null, globalSettings);
  }

  /** Shared constructor implementation for injected and explicit-settings construction. */
  TenantConcurrencyLimiter(Log log, ConfigurationContext configurationContext, SecureConfiguration globalSettings) {
    this.log = log;
    this.limits = new ConcurrentHashMap<>();
    this.configurationContext = configurationContext;
    this.globalSettings = globalSettings;
    // The cap is read once at construction, so changing the setting later has no effect on this
    // instance.
    this.configuredCap = configurationSupportsLimiter()
            ? limit(globalSettings())
            : 0;
  }

  /**
   * Acquires a tenant lease for the request category, or rejects the request if the cap is exhausted.
   *
   * @param id tenant mapping identifier used as the shared tenant scope
   * @return lease that must be closed after the work completes
   * @throws TooManyRequestsException if no permit is available for the tenant category
   */
  Lease acquire(TenantMappingIdentifier id) {
    if (id == null) {
      return Lease.NOOP;
    }
    // Zero means disabled, either because the source is unsupported or the setting is missing,
    // invalid or not positive.
    if (configuredCap == 0) {
      return Lease.NOOP;
    }
    // The prefix keeps these keys apart from other request categories that might share the map.
    String tenant = "request|" + id.toString();
    return acquire(tenant, configuredCap, "tenant-identifier");
  }

  /**
   * Indicates whether per-tenant request limiting is enabled.
   *
   * @return {@code true} when a positive limit was loaded, otherwise {@code false}
   */
  boolean enabled() {
    return configuredCap > 0;
  }

  /**
   * Determines whether the configuration context identifies a supported runtime source.
   *
   * @return {@code true} when settings should be loaded from OCI or remote configuration
   */
  private boolean configurationSupportsLimiter() {
    // Without a context, limiting depends only on whether explicit settings were supplied.
    if (configurationContext == null) {
      return globalSettings != null;
    }
    ConfigurationContext.ConfigurationState state = configurationContext.state();
    // Only remote and OCI configuration states turn limiting on; any other state leaves it off.
    return state == ConfigurationContext.ConfigurationState.REMOTE
            || state == ConfigurationContext.ConfigurationState.OCI;
  }

  /**
   * Acquires a lease for the current tenant and category.
   *
   * @param tenant shared tenant scope
   * @param cap maximum number of running requests for the tenant category
   * @param category request category used for limit storage and diagnostics
   * @return tenant lease
   * @throws TooManyRequestsException if no permit is available
   */
  private Lease acquire(String tenant, int cap, String category) {
    // compute runs atomically per key, so two requests cannot each install a fresh Limit for the
    // same tenant.
    Limit limit = limits.compute(tenant, (key, existing) -> limit(existing, cap));
    if (!limit.acquire()) {
      logLimitedRequest(tenant, limit, category);
      // The permit is not held here, so nothing needs to be released before the exception is
      // thrown.
      throw tooManyRequests();
    }
    return new LimitLease(limit);
  }

  /**
   * Reads the per-tenant request limit and validates it.
   *
   * @param conf secure settings containing the limit, may be {@code null}
   * @return tenant request concurrency limit, or 0 when absent or not positive
   */
  int limit(SecureConfiguration conf) {
    Integer cap = integerSetting(conf, "tenant.maxConcurrentRequests");
    // Zero and negative values both disable limiting instead of rejecting every request.
    if ((cap != null) && (cap > 0)) {
      return cap;
    }
    return 0;
  }

  /**
   * Parses an integer secure setting.
   *
   * @param conf secure settings containing the value
   * @param name setting name to read
   * @return parsed integer, or {@code null} when absent or invalid
   */
  private Integer integerSetting(SecureConfiguration conf, String name) {
    if (conf == null) {
      return null;
    }
    String value = conf.get(name);
    if (value == null) {
      return null;
    }
    try {
      return Integer.parseInt(value);
    }
    catch (NumberFormatException ignored) {
      // An unparsable value is treated as if the setting were missing.
      log.warning("Invalid integer setting "
              + name
              + "; tenant limiter disabled");
      return null;
    }
  }

  /**
   * Reuses an existing state unless its cap changed and no requests are currently active.
   *
   * @param existing previous state for the tenant category
   * @param cap requested cap
   * @return state to use for the next acquisition
   */
  private Limit limit(Limit existing, int cap) {
    if (existing == null) {
      return new Limit(cap);
    }
    // A Limit is swapped only while idle. Leases still hold the old Limit, and replacing it while
    // in use would let them release onto a semaphore that is no longer counted.
    if ((existing.cap() != cap)
            && (existing.active() == 0)) {
      return new Limit(cap);
    }
    return existing;
  }

  /** Logs a limited request with tenant and category identifiers. */
  private void logLimitedRequest(String tenant, Limit limit, String category) {
    log
            .warning("Tenant request concurrency limit exceeded: tenant="
                    + tenant
                    + ", cap="
                    + limit.cap()
                    + ", active="
                    + limit.active()
                    + ", requestCategory="
                    + category);
  }

  /**
   * Loads the shared global setting from the context and logs IO problems.
   *
   * @return secure settings, or null if the context is absent or cannot be read
   */
  private SecureConfiguration globalSettings() {
    // Explicitly supplied settings take precedence over the context.
    if (globalSettings != null) {
      return globalSettings;
    }
    if (configurationContext == null) {
      return null;
    }
    try {
      return configurationContext.globalSettings();
    }
    catch (IOException e) {
      log.warning(e);
      return null;
    }
  }

  /** Creates an overload response that identifies a pooling-related concurrency rejection. */
  private TooManyRequestsException tooManyRequests() {
    // Tagged with reason "pool" so the rejection shows as a pooling concurrency error.
    return new TooManyRequestsException(null,
            List
                    .of(Reason
                            .reason("pool",
                                    Translatables.notTranslatable("Tenant request concurrency limit exceeded"))));
  }
}
