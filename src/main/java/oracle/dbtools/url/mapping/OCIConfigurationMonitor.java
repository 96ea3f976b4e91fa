/*
 * Watches the OCI instance configuration on a schedule and pushes pool-level changes into metadata
 * and tenant mappings. The constructor wraps one scheduled service in a Guava ServiceManager and
 * fixes the refresh interval from configRefreshInterval; startup and shutdown start and stop that
 * manager within bounded waits. Each run compares the stored and latest configurations by etag,
 * and only when they differ builds an OCIConfigDiff that lists changed and removed pools. Changed
 * pools get their metadata and any existing tenant mapping refreshed, and removed pools are
 * dropped from the metadata loader.
 */
package oracle.dbtools.url.mapping;

import com.google.common.util.concurrent.AbstractScheduledService;
import com.google.common.util.concurrent.ServiceManager;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.conf.oci.OCIConfiguration;
import oracle.dbtools.ocs.configuration.ApiSpec;
import oracle.dbtools.ocs.configuration.AutoApiSpec;
import oracle.dbtools.ocs.configuration.BaseConfig;
import oracle.dbtools.ocs.configuration.OrdsConfig;
import oracle.dbtools.ocs.configuration.PoolConfig;
import oracle.dbtools.plugin.api.Lifecycle;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.metadata.OrdsMetadataLoader;
import oracle.dbtools.url.mapping.tenant.TenantMapping;
import oracle.dbtools.url.mapping.tenant.TenantMappingIdentifier;
import oracle.dbtools.url.mapping.tenant.TenantMappings;

/**
 * Registered under both its own type and Lifecycle, so it can be looked up either way.
 */
@Provides({OCIConfigurationMonitor.class, Lifecycle.class})
public class OCIConfigurationMonitor implements Lifecycle {

  @Inject
  public OCIConfigurationMonitor(Log log, OCIConfiguration ociConfiguration, TenantMappings mappings) {
      // Injected entry point; both the startup and shutdown waits default to five seconds.
      this(log, STARTUP_TIMEOUT_DEFAULT, SHUTDOWN_TIMEOUT_DEFAULT, ociConfiguration, mappings);
  }

  OCIConfigurationMonitor(Log log, TimeDuration startupTimeout, TimeDuration shutdownTimeout, OCIConfiguration ociConfiguration, TenantMappings mappings) {
      this.log = log;
      OCIConfigMonitorService refreshService = new OCIConfigMonitorService();
      serviceManager = new ServiceManager(Iterables.iterable(refreshService));
      this.startupTimeout = startupTimeout;
      this.shutdownTimeout = shutdownTimeout;
      this.ociConfiguration = ociConfiguration;
      this.mappings = mappings;
      // Computed last because getDestroyFrequency reads ociConfiguration and log, which must
      // already be assigned. The service reads this field through scheduler() only when the
      // manager starts it.
      destroyFrequency = getDestroyFrequency();
  }

  @Override
  public void shutdown() {
    try {
      // A stop that outlasts the timeout is only logged at fine level, so shutdown does not fail
      // because of it.
      serviceManager.stopAsync().awaitStopped(shutdownTimeout.duration(), shutdownTimeout.unit());
    } catch (TimeoutException e) {
      log.fine(e);
    }
  }

  @Override
  public void startup() {
    try {
      // If the service is not healthy within the timeout, the wait is abandoned with a warning.
      // Startup still returns, and the service may become healthy later.
      serviceManager.startAsync().awaitHealthy(startupTimeout.duration(), startupTimeout.unit());
    } catch (TimeoutException e) {
      log.warning(e);
    }
  }

  // Resolves the refresh interval. An unset value gives the two-minute default. A disabled or
  // negative value gives zero seconds, which scheduler() reads as no refresh. Any other parsed
  // value, such as 30 seconds, is used unchanged.
  private TimeDuration getDestroyFrequency() {
    String refreshStringValue = ociConfiguration.get("configRefreshInterval");
    if (refreshStringValue == null) {
      log.info("configRefreshInterval is not defined in configuration. Falling back to default value of " + DEFAULT_DURATION.duration() + " " + DEFAULT_DURATION.unit().toString() + ".");
      return DEFAULT_DURATION;
    } else {
      TimeDuration duration = TimeDuration.parse(refreshStringValue);
      if (!duration.enabled() || duration.duration() < 0L) {
          log.info("configRefreshInterval value is configured as negative. The refresh is disabled.");
          return new TimeDuration(0L, TimeUnit.SECONDS);
      } else {
          return duration;
      }
    }
  }

class OCIConfigMonitorService extends AbstractScheduledService {


    @Override
    protected void runOneIteration() throws Exception {
        log.info("OCIConfigMonitorService running");
        OrdsConfig orig = ociConfiguration.getInstanceConfiguration();
        OrdsConfig refreshed = ociConfiguration.getLatestInstanceConfiguration();
    
        // Etags are compared null-safely, so equal etags, including two nulls, skip all work for
        // this run.
        if (!Objects.equals(orig.getEtag(), refreshed.getEtag())) {
            // The diff visits only pools of the original configuration, so a pool that exists only
            // in the refreshed one reaches neither loop.
            OCIConfigDiff configChanges = new OCIConfigDiff(orig, refreshed);

            // Pool level setting have changed            
            for (PoolConfig modifiedPool: configChanges.getModifiedPools()) {
                OrdsMetadataLoader.refresh(modifiedPool);
                refreshTenantMapping(modifiedPool.getPoolRouteValue());
            }

            // Pools have been deleted
            for (String deletedPool: configChanges.getDeletedPools()) {
                OrdsMetadataLoader.deletePool(deletedPool);
            }

        }
    }

    @Override
    protected Scheduler scheduler() {
        long freq = destroyFrequency.duration();
        if (freq == 0) {
            // refresh disabled: schedule so far ahead that it never runs
            return AbstractScheduledService.Scheduler.newFixedDelaySchedule(Long.MAX_VALUE, Long.MAX_VALUE, TimeUnit.DAYS);
        } else {
            // Fixed rate with no initial delay: the first run follows right after start, then one
            // each interval, such as every two minutes under the default.
            return AbstractScheduledService.Scheduler.newFixedRateSchedule(0L, freq, destroyFrequency.unit());
        }        
    }

    private void refreshTenantMapping(String poolId) {
        try {
            // The pool route value serves as the host identifier of the tenant mapping.
            TenantMappingIdentifier mappingId = TenantMappingIdentifier.ofHost(poolId);
            Optional<TenantMapping> mapping = mappings.mapping(mappingId, false);
            // Only mappings that already exist are refreshed; an absent mapping is left alone
            // rather than created.
            if (mapping.isPresent()) {
                log.info("OCIConfigurationMonitor refreshing mapping " + mappingId);
                mappings.refresh(mappingId, mapping.get());
            }
        } catch (IOException e) {
            String msg = "OCIConfigurationMonitor failed to refresh tenant mapping: " + poolId;
            log.warning(msg);
            // The failure is logged and the iteration continues, so the scheduled service keeps
            // running and later refreshes still happen.
            log.warning(e);
        }
    }
      
  }

  // Compares two instance configurations pool by pool and records which pools changed or
  // disappeared. Pools are matched by route value, and all the work is done in the constructor.
  class OCIConfigDiff {

    List<PoolConfig> modifiedPools;
    List<String> deletedPools;
    boolean hasGobalChanges;
    boolean hasPoolChanges;

    OCIConfigDiff(OrdsConfig original, OrdsConfig updated) {        
        modifiedPools = new ArrayList<PoolConfig>();
        deletedPools = new ArrayList<String>();

        hasGobalChanges = isUpdated(updated.getGlobal(), original.getGlobal());

        for (PoolConfig existingPool : original.getPools()) {
            Optional<PoolConfig> updatedPool = updated.getPools().stream().filter(poolcfg -> poolcfg.getPoolRouteValue().equals(existingPool.getPoolRouteValue())).findFirst();
            // A pool counts as modified when isPoolUpdated reports any change. The updated
            // version, not the original, is stored.
            if (updatedPool.isPresent() && isPoolUpdated(updatedPool.get(), existingPool)) {
                modifiedPools.add(updatedPool.get());
            }

            // If no pool in the updated config has the same route value, the pool was deleted, and
            // only its route value is kept.
            if (updatedPool.isEmpty()) {
                deletedPools.add(existingPool.getPoolRouteValue());
            }
        }
        hasPoolChanges = modifiedPools.size() > 0;
    }
  
    public List<String> getDeletedPools() {
        return deletedPools;
    }

    public List<PoolConfig> getModifiedPools() {
        return modifiedPools;
    }

    public boolean hasGobalChanges() {
        return hasGobalChanges;
    }

    public boolean hasPoolChanges() {
        return hasPoolChanges;
    }

    /**
     * A change means a strictly later timeUpdated. If either side lacks a timestamp, no change is
     * assumed. For example, an update stamped one minute after the original counts as updated,
     * while equal stamps do not.
     */
    private boolean isUpdated(BaseConfig updated, BaseConfig existing) {
        Date origDate = existing.getTimeUpdated();
        Date updatedDate = updated.getTimeUpdated();
        if (updatedDate == null || origDate == null) {
            return false;
        } else {
            return updatedDate.compareTo(origDate) > 0;
        }
    }

    /**
     * Checks stop at the first hit, in this order: timestamp, then the five JWT profile fields,
     * then API specs, then auto API specs.
     */
    private boolean isPoolUpdated(PoolConfig updated, PoolConfig existing) {
        if (isUpdated(updated, existing)) {
            return true;
        }
        if (isPoolJwtProfileUpdated(updated, existing)) {
            return true;
        }
        if (isSpecListUpdated(updated.getApiSpecs(), existing.getApiSpecs())) {
            return true;
        }
        return isSpecListUpdated(updated.getAutoApiSpecs(), existing.getAutoApiSpecs());
    }

    private boolean isPoolJwtProfileUpdated(PoolConfig updated, PoolConfig existing) {
        // Each comparison is null-safe: two nulls are equal, and a null against a value is a
        // change.
        return !Objects.equals(updated.getJwtProfileIssuer(), existing.getJwtProfileIssuer())
            || !Objects.equals(updated.getJwtProfileAudience(), existing.getJwtProfileAudience())
            || !Objects.equals(updated.getJwtProfileJwkUrl(), existing.getJwtProfileJwkUrl())
            || !Objects.equals(updated.getJwtProfileRoleClaimName(), existing.getJwtProfileRoleClaimName())
            || !Objects.equals(updated.getJwtProfileAuthorizationServerUrl(), existing.getJwtProfileAuthorizationServerUrl());
    }

    private boolean isSpecListUpdated(List<? extends BaseConfig> updatedList, List<? extends BaseConfig> existingList) {
        // A null list counts as empty, so a null list against an empty list is no change.
        List<? extends BaseConfig> updated = updatedList == null ? List.of() : updatedList;
        List<? extends BaseConfig> existing = existingList == null ? List.of() : existingList;
        if (updated.size() != existing.size()) {
            return true;
        }
        // Items are matched by itemId, not by position. When existing ids repeat, the last item
        // with that id holds the map slot.
        Map<String, BaseConfig> existingById = new HashMap<>();
        for (BaseConfig existingItem : existing) {
            String id = itemId(existingItem);
            if (id == null) {
                // An item without a usable id cannot be matched, so the whole list is treated as
                // changed.
                return true;
            }
            existingById.put(id, existingItem);
        }
        for (BaseConfig updatedItem : updated) {
            String id = itemId(updatedItem);
            if (id == null) {
                return true;
            }
            BaseConfig existingItem = existingById.get(id);
            // At equal length, an id missing from the original means an item was swapped, for
            // example key:a replaced by key:b.
            if (existingItem == null) {
                return true;
            }
            if (isUpdated(updatedItem, existingItem)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a match id with a prefix for each source, so that a key and an alias both equal to x
     * do not collide. The priority is key, then alias for auto specs, then display name.
     */
    private String itemId(BaseConfig config) {
        if (config == null) {
            return null;
        }
        String key = config.getKey();
        if (key != null && !key.isBlank()) {
            return "key:" + key;
        }
        if (config instanceof AutoApiSpec) {
            AutoApiSpec auto = (AutoApiSpec) config;
            String alias = auto.getAlias();
            if (alias != null && !alias.isBlank()) {
                return "alias:" + alias;
            }
        }
        // A plain API spec without a key gets no id, which makes isSpecListUpdated report its list
        // as changed.
        if (config instanceof ApiSpec) {
            return null;
        }
        String displayName = config.getDisplayName();
        if (displayName != null && !displayName.isBlank()) {
            return "displayName:" + displayName;
        }
        return null;
    }

  }

  // Refresh interval fixed at construction; zero means refresh is disabled.
  private final TimeDuration destroyFrequency;
  private final Log log;
  private final TenantMappings mappings;
  private final OCIConfiguration ociConfiguration;
  private final ServiceManager serviceManager;
  private final TimeDuration shutdownTimeout;
  private final TimeDuration startupTimeout;

  // Used when configRefreshInterval is absent.
  private static final TimeDuration DEFAULT_DURATION = new TimeDuration(2L, TimeUnit.MINUTES); 
  private static final TimeDuration SHUTDOWN_TIMEOUT_DEFAULT = new TimeDuration(5L, TimeUnit.SECONDS);
  private static final TimeDuration STARTUP_TIMEOUT_DEFAULT = new TimeDuration(5L, TimeUnit.SECONDS); 
}
