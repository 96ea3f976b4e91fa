package oracle.dbtools.apex.security;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
@ApplicationScoped
public class ValidatedProceduresCache {
  private final Cache<ValidateProcedureRequest, Boolean> cache;
  private final int maxEntries;

  @Inject
  public ValidatedProceduresCache(
      @Named("security.maxEntries") int maxEntries,
      @Named("security.validationCacheExpiration") TimeDuration cacheExpireAfterWrite,
      // NB hidden meaning here - mapping is to cache expiration after a read physically being accessed or fetched.
      @Named("security.validationCacheExpireAfterAccess") TimeDuration cacheExpireAfterAccess) {
    this.maxEntries = maxEntries;
    // A value of 0 turns caching off; every method below then treats the null cache as empty.
    if (maxEntries == 0) {
      cache = null;
    }
    else {
      final CacheBuilder<Object, Object> cacheBuilder = CacheBuilder.newBuilder();
      // Guava rejects negative sizes with IllegalArgumentException, so misconfiguration fails at
      // startup.
      cacheBuilder.maximumSize(maxEntries);
      // Either expiry is applied only when it differs from the disabled marker; with both
      // disabled, entries leave only by size eviction or reset.
      if (!TimeDuration.disabled().equals(cacheExpireAfterWrite)) {
        cacheBuilder.expireAfterWrite(cacheExpireAfterWrite.duration(), cacheExpireAfterWrite.unit());
      }
      if (!TimeDuration.disabled().equals(cacheExpireAfterAccess)) {
        cacheBuilder.expireAfterAccess(cacheExpireAfterAccess.duration(), cacheExpireAfterAccess.unit());
      }
      cache = cacheBuilder.build();
    }
  }

  /**
   * Retrieves a cached security decision for an input procedure name, either {@code allowed} or {@code denied}.
   *
   * @param procedureIdentifier procedure identifier
   * @return {@code true} if PL/SQL request is allowed, {@code false} if the
   * request is denied, or null if no cached entry is present.
   */
  public Boolean get(ValidateProcedureRequest procedureIdentifier) {
    // A null key is a miss rather than an error, since Guava does not accept null keys.
    if (cache != null && procedureIdentifier != null) {
      return cache.getIfPresent(procedureIdentifier);
    }
    return null;
  }

  /**
   * Adds a cached security decision for a procedure lookup.
   *
   * @param procedureIdentifier procedure lookup key
   * @param valid               {@code true} if the procedure name is acceptable, {@code false} otherwise.
   */
  public void put(ValidateProcedureRequest procedureIdentifier, boolean valid) {
    if (cache != null) {
      // With caching on, a null key reaches Guava, which rejects it.
      cache.put(procedureIdentifier, valid);
    }
  }

  /** Resets all cached authorizations. */
  public void resetCache() {
    if (cache != null) {
      cache.invalidateAll();
    }
  }

  /**
   * Returns current cache size, disregarding the expire time if specified.
   *
   * @return cache size
   */
  public int size() {
    // Guava's size is a long and is cast to int, and it may still count entries that have expired
    // but not yet been cleaned up.
    return cache == null ? 0 : (int) cache.size();
  }

  /**
   * Returns max cache size.
   *
   * @return max cache size
   */
  public int maxSize() {
    return maxEntries;
  }


}
