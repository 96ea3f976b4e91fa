package oracle.dbtools.url.mapping.tenant;

import java.net.URI;
import java.util.Objects;

import oracle.dbtools.url.mapping.RequestMapper;

/** Tenant mapping identifier extracted from an incoming HTTP request routed to a tenant mapping. */
public abstract class TenantMappingIdentifier {

  /** For subclasses only. */
  protected TenantMappingIdentifier() {
  }

  @Override
  public abstract boolean equals(Object obj);

  @Override
  public abstract int hashCode();

  /**
   * Applies this identifier's tenant routing information to the supplied request mapper.
   *
   * @param existing existing request mapper to modify
   * @return mapper that preserves request details while adding this identifier's target information
   */
  public abstract RequestMapper modify(RequestMapper existing);

  @Override
  public abstract String toString();

  /**
   * Provides a candidate to the existing code that does not know about {@link TenantMappingIdentifier}
   *
   * @param id identifier to convert
   * @return host fragment of the identifier, if there is any
   */
  public static String host(TenantMappingIdentifier id) {
    // URI-based identifiers give null. ResourceIdentifier is a HostIdentifier, so it still gives
    // its host.
    return (id instanceof HostIdentifier) ? ((HostIdentifier)id).host : null;
  }

  /**
   * Returns the request URI when the identifier is URI-based.
   *
   * @param id identifier to inspect
   * @return request URI, or {@code null} for host-only identifiers
   */
  public static java.net.URI uri(TenantMappingIdentifier id) {
    return (id instanceof URLIdentifier urlIdentifier) ? urlIdentifier.uri : null;
  }

  /**
   * Creates a host-based tenant mapping identifier.
   *
   * @param host HTTP Host value used to select the tenant mapping
   * @return host based identifier
   */
  public static TenantMappingIdentifier ofHost(String host) {
    Objects.requireNonNull(host);
    // Lower-cased so that host matching ignores case; "Api.Example" and "api.example" map to the
    // same tenant.
    return new HostIdentifier(host.toLowerCase());
  }

  /**
   * Creates a URI-based tenant mapping identifier.
   *
   * @param uri full request URI used to select the tenant mapping
   * @return URI based identifier
   */
  public static TenantMappingIdentifier ofURI(java.net.URI uri) {
    Objects.requireNonNull(uri);
    return new URLIdentifier(uri);
  }

  /**
   * Creates a host-based tenant mapping identifier with a resource id hint.
   *
   * @param host HTTP Host value used to select the tenant mapping
   * @param resourceId resource id header observed by tenant routing
   * @return host based identifier
   */
  public static TenantMappingIdentifier ofResource(String host, String resourceId) {
    Objects.requireNonNull(host);
    // The resource id is kept as given and may be null.
    return new ResourceIdentifier(host.toLowerCase(), resourceId);
  }

  /**
   * Returns the resource id used by a host-based identifier when present.
   *
   * @param id identifier to inspect
   * @return resource id, or {@code null} when id is not resource-aware or did not include resource
   * number
   */
  public static String resourceId(TenantMappingIdentifier id) {
    return (id instanceof ResourceIdentifier) ? ((ResourceIdentifier) id).resourceIdentifier : null;
  }

  /** Host based identifier. */
  public static class HostIdentifier extends TenantMappingIdentifier {
    private final String host;

    /**
     * Creates a host-based identifier.
     *
     * @param host HTTP Host value used as the tenant mapping key
     */
    HostIdentifier(String host) {
      this.host = host;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      // The exact class check stops a plain HostIdentifier from equalling a ResourceIdentifier
      // with the same host, which keeps equals symmetric.
      if (obj == null || getClass() != obj.getClass())
        return false;
      TenantMappingIdentifier.HostIdentifier other = (TenantMappingIdentifier.HostIdentifier) obj;
      // Equality uses only the host, so tenant lookup depends on the lower-cased host.
      return Objects.equals(host, other.host);
    }

    @Override
    public int hashCode() {
      return Objects.hash(host);
    }

    @Override
    /**
     * Adds the host header target information to the request mapper.
     *
     * @param existing existing request mapper to modify
     * @return mapper with host target information
     */
    public RequestMapper modify(RequestMapper existing) {
      return existing
              .modify()
              .host(host)
              .build();
    }

    @Override
    public String toString() {
      return host;
    }
  }

  /**
   * URI based {@link TenantMappingIdentifier}
   */
  public static class URLIdentifier extends TenantMappingIdentifier {
    private final java.net.URI uri;

    URLIdentifier(java.net.URI uri) {
      this.uri = uri;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      // instanceof is enough here because the class has no subclasses in this file.
      if (!(obj instanceof TenantMappingIdentifier.URLIdentifier)) // see equals documentation in
                                                                   // jdk
        return false;
      TenantMappingIdentifier.URLIdentifier other = (TenantMappingIdentifier.URLIdentifier) obj;
      return Objects.equals(uri, other.uri);
    }

    @Override
    public int hashCode() {
      return Objects.hash(uri);
    }

    @Override
    /**
     * Leaves the existing request mapper unchanged because the URI already contains all routing info.
     *
     * @param existing existing request mapper
     * @return the same request mapper
     */
    public RequestMapper modify(RequestMapper existing) {
      return existing;
    }

    public URI getUri() {
      return uri;
    }

    @Override
    public String toString(){
      return uri.toString();
    }
  }

  /** Host based identifier of a request that includes a resource ID */
  private static final class ResourceIdentifier
          extends
          TenantMappingIdentifier.HostIdentifier {
    private final String resourceIdentifier;

    /**
     * Creates a host-based identifier that also records the request resource id hint.
     *
     * @param host HTTP Host value used as the tenant mapping key
     * @param resourceIdentifier resource id header observed by tenant routing
     */
    ResourceIdentifier(String host, String resourceIdentifier) {
      super(host);
      this.resourceIdentifier = resourceIdentifier;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (!(obj instanceof TenantMappingIdentifier.ResourceIdentifier)) // see equals
                                                                         // jdk doc
        return false;
      final TenantMappingIdentifier.ResourceIdentifier other = (TenantMappingIdentifier.ResourceIdentifier) obj;
      // super.equals also checks the exact class, so both sides must be ResourceIdentifier.
      return super.equals(obj) && (Objects.equals(resourceIdentifier, other.resourceIdentifier));
    }

    @Override
    public int hashCode() {
      return Objects.hash(super.hashCode(), resourceIdentifier);
    }

    @Override
    public String toString(){
      // toString also feeds the limiter key, so hosts that have different resource ids get
      // separate limits.
      return (resourceIdentifier == null)
              ? super.toString()
              : super.toString() + " (resource-id-header=" + resourceIdentifier + ")";
    }
  }
}
