package oracle.dbtools.url.mapping.tenant;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.context.Scope;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.Optional;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.identifiers.TenantIdentifier;
import oracle.dbtools.common.logging.RequestLogContext;
import oracle.dbtools.common.timing.ExecutionTimers;
import oracle.dbtools.common.timing.ExecutionTiming;
import oracle.dbtools.common.timing.TimingPoints;
import oracle.dbtools.common.tracing.OrdsTracer;
import oracle.dbtools.http.errors.RequestTracingContext;
import oracle.dbtools.http.filters.HttpFilter;
import oracle.dbtools.http.servlet.ServletRequests;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.URLMapping;
import oracle.dbtools.url.mapping.node.NodeURLMapper;

/** Routes requests to the tenant mapping identified by HTTP Host. */

@Priority(ring = 1, value = 2147483646)
@Provides
public class TenantMappingFilter extends HttpFilter implements Filter {
  private final TenantMappingDispatcher<TenantMapping> dispatcher;
  private final TenantMappings mappings;
  private final NodeURLMapper node;

  /** Creates the tenant mapping filter with its loader dependency. */
  @Inject
  public TenantMappingFilter(Log log, NodeURLMapper node,  TenantMappings mappings) {
    this.node = node;
    this.mappings = mappings;
    dispatcher = new TenantMappingDispatcher<>(log, mappings::refresh);
  }

  /**
   * Resolves the tenant for the request and either dispatches to it or reports no configured tenant.
   *
   * @param request HTTP request being routed
   * @param response HTTP response receiving filter actions
   * @param chain filter chain continued only after tenant resolution succeeds
   * @throws TenantMappingUnavailableException if tenant metadata cannot be loaded
   */
  @Override
  protected void doFilter(HttpServletRequest request, HttpServletResponse response,
                          FilterChain chain)
          throws IOException, ServletException {
    // The concurrency filter runs first and may already have computed the identifier, so it is
    // reused instead of derived again.
    TenantMappingIdentifier id = tenantMappingIdentifier(request);
    Optional<TenantMapping> mapping = Optional.empty();
    Optional<URLMapping> nodeMapping = Optional.empty();
    ExecutionTiming timing = timing(request);
    Span span = OrdsTracer.tracer().spanBuilder("url-mapping").startSpan();
    try (Scope scope = span.makeCurrent()) {
      // First tries the cached mapping without a refresh, so known tenants cost no reload.
      mapping = mappings.mapping(id, false); // do we have up to date mapping for tenant
      if (!mapping.isPresent()) {
        // A node-level mapping can serve the request before falling back to a forced tenant
        // refresh.
        nodeMapping = Optional.ofNullable(node == null ? null : node.map(request));
        if (!nodeMapping.isPresent()) {
          // ok forced refresh... if tenant not there will not be fixed
          mapping = mappings.mapping(id, true);
        }
      }
    }
    catch (IOException e) {
      OrdsTracer.recordSpanError(span, e);
      // Remote-server failures are reported differently from a tenant being unavailable in
      // general.
      if ((e instanceof TenantMapping.Loader.ExceptionTrait)
              && ((TenantMapping.Loader.ExceptionTrait) e).isRemoteServerError()) {
        throw RemoteTenantMappingException.from(e);
      }
      throw TenantMappingUnavailableException.from(e);
    }
    catch (Throwable t) {
      OrdsTracer.recordSpanError(span, t);
      throw t;
    } finally{
      // The span and the timer stop on every path, including when an exception is thrown.
      span.end();
      timing.stop();
    }
    // A tenant mapping wins over a node mapping. The node mapping is used only when no tenant
    // mapping was found.
    if (mapping.isPresent()) {
      TenantMapping tenantMapping = mapping.get();
      // Tenant details are set on the request before dispatch, so later logging and tracing see
      // the tenant.
      injectTenantIdentifier(request, tenantMapping);
      dispatcher.dispatch(tenantMapping, request, response, chain);
    }
    else {
      if(!nodeMapping.isPresent()) {
        throw new TenantMappingNotFoundException(id.toString());
      } else {
        nodeMapping.get().doFilter(request, response, chain);
      }
    }
  }

  /**
   * Makes tenant details available to logging and tracing.
   *
   * @param request HTTP request being routed
   * @param mapping resolved tenant mapping
   */
  private void injectTenantIdentifier(HttpServletRequest request, TenantMapping mapping) {
    Optional<TenantIdentifier> tenant = mapping.tenant();
    if (tenant.isPresent()) {
      ServletRequests.getInstance().services(request).acquire(RequestTracingContext.class).tenant(tenant.get());
      RequestLogContext.setAttribute("tenant", tenant.get().toString());
    }
  }

  /**
   * Reuses an identifier set by tenant concurrency limiting or derives one from the request.
   *
   * @param request HTTP request being routed
   * @return tenant mapping identifier for the request
   */
  private TenantMappingIdentifier tenantMappingIdentifier(HttpServletRequest request) {
    TenantMappingIdentifier id = TenantRequestConcurrencyFilter.identifier(request);
    if (id != null) {
      return id;
    }
    TenantMappingIdentifier derived =mappings.id(request);
    // Stored on the request so later steps for the same request use this identifier.
    TenantRequestConcurrencyFilter.identify(request, derived);
    return derived;
  }

  /**
   * Starts the request timer used to record URL mapping duration.
   *
   * @param request HTTP request whose services provide the execution timers
   * @return running timing sample for URL mapping
   */
  private ExecutionTiming timing(HttpServletRequest request) {
    return ServletRequests.getInstance().services(request).acquire(ExecutionTimers.class).timer(TimingPoints.URL_MAPPING).start();
  }
}
