package oracle.dbtools.url.mapping.tenant;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.Objects;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.http.dispatch.DispatcherRequest;
import oracle.dbtools.http.filters.HttpFilter;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/** Enforces per-tenant request concurrency before tenant loading, mapping lookup, and body reads. */

@Priority(ring = 1, value = 2147483647)
@Provides
public class TenantRequestConcurrencyFilter extends HttpFilter implements Filter {
  /**
   * The class name is used as a prefix so the attribute name does not clash with other request
   * attributes.
   */
  private static final String TENANT_MAPPING_IDENTIFIER_ATTRIBUTE = TenantRequestConcurrencyFilter.class.getName() + ".identifier";

  private final TenantMappingIdentifiers identifiers;

  private final TenantConcurrencyLimiter limiter;

  /**
   * Creates the concurrency filter.
   *
   * @param identifiers converter from HTTP requests to tenant mapping identifiers
   * @param limiter per-tenant concurrency limiter
   */
  @Inject
  public TenantRequestConcurrencyFilter(TenantMappingIdentifiers identifiers, TenantConcurrencyLimiter limiter) {
    this.identifiers = Objects.requireNonNull(identifiers);
    this.limiter = Objects.requireNonNull(limiter);
  }

  @Override
  /**
   * Acquires a per-tenant lease before allowing later filters to inspect request parameters or body.
   *
   * @param request HTTP request being limited
   * @param response HTTP response
   * @param chain filter chain continued while the lease is held
   * @throws TooManyRequestsException if the tenant has no available concurrency permit
   */
  protected void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
    // When disabled, no identifier is stored, and TenantMappingFilter derives one itself.
    if (!limiter.enabled()) {
      chain.doFilter(request, response);
      return;
    }

    TenantMappingIdentifier id = identifiers.from(request);
    // The identifier is stored before acquiring, so TenantMappingFilter reuses it instead of
    // parsing the request again.
    identify(request, id);
    // The lease is held for the whole downstream chain and released when it finishes, even if it
    // throws.
    try (TenantConcurrencyLimiter.Lease ignored = limiter.acquire(id)) {
      chain.doFilter(request, response);
    }
  }

  /**
   * Gets the identifier already computed for the current request.
   *
   * @param request HTTP request to inspect
   * @return request identifier, or null when the limiter has not processed this request
   */
  static TenantMappingIdentifier identifier(HttpServletRequest request) {
    return (TenantMappingIdentifier) request.getAttribute(TENANT_MAPPING_IDENTIFIER_ATTRIBUTE);
  }

  /**
   * Stores an identifier for later tenant-mapping steps.
   *
   * @param request HTTP request being routed
   * @param id identifier computed for the request
   */
  static void identify(HttpServletRequest request, TenantMappingIdentifier id) {
    // A null identifier leaves any earlier attributes in place.
    if (id == null) {
      return;
    }
    request.setAttribute(TENANT_MAPPING_IDENTIFIER_ATTRIBUTE, id);
    // For URI identifiers host() is null, so this attribute is set to null.
    request.setAttribute(DispatcherRequest.TARGET_TENANT_MAPPING_IDENTIFIER, TenantMappingIdentifier.host(id));
  }
}
