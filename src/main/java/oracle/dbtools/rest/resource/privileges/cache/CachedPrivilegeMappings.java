package oracle.dbtools.rest.resource.privileges.cache;

import com.google.common.cache.Cache;

import jakarta.inject.Inject;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;

import oracle.dbtools.cache.CacheConfigurations;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.rest.resource.modules.jdbc.JDBCPrivilegeConstraints;

/**
 * Keeps the constraints of the privileges of each schema for the lifetime of the principals cache,
 * so that a privilege is read from the REST services metadata once, not on every request.
 */
@Provides
@ApplicationScoped
public class CachedPrivilegeMappings {
  private final Cache<List<Object>, AuthorizationConstraint> constraints;

  @Inject
  public CachedPrivilegeMappings(final CacheConfigurations caches) {
    // Entries expire and are evicted under the settings of the principals cache.
    this.constraints = caches.principals().<List<Object>, AuthorizationConstraint>cacheBuilder().build();
  }

  /**
   * @param privileges the privileges of the request's schema
   * @param name the name of the privilege
   * @return the constraint of the privilege in that schema
   */
  public AuthorizationConstraint authorizationConstraint(final JDBCPrivilegeConstraints privileges, final String name) {
    try {
      // The key is the target and the name, so the same name in two targets is cached separately.
      // The loader runs only on a miss.
      return constraints.get(Arrays.asList(privileges.target(), name), () -> privileges.privilege(name));
    } catch (final ExecutionException e) {
      // The loader's own failure is rethrown unchecked, without the ExecutionException wrapper.
      throw new IllegalStateException(e.getCause());
    }
  }
}
