package oracle.dbtools.http.dispatch;

import oracle.dbtools.common.builder.BuilderBase;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.http.dispatch.hooks.DispatchHook;
import oracle.dbtools.http.versioning.APIDescription;
import oracle.dbtools.http.versioning.APIVersion;
import oracle.dbtools.plugin.api.http.annotations.BrowserSecurityPolicy;
import oracle.dbtools.plugin.api.http.annotations.CrossOriginSharingPolicy;
import oracle.dbtools.plugin.api.http.annotations.DocumentationPolicy;
import oracle.dbtools.plugin.api.http.annotations.FramePolicy;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.plugin.api.security.annotations.TransportPolicy;

/**
 * Base class for builders with shared HTTP routing metadata.
 */
abstract class HasCommonBuilder<T extends HasCommonMetaData, S extends CommonState> extends BuilderBase<T, S>
{
  /**
   * Constructs builder
   *
   * @param existing
   *          optional existing state
   */
  protected HasCommonBuilder(T existing)
  {
    super(existing);
  }

  /**
   * Supported Content types
   *
   * @param contentTypes
   *          content types that endpoint can accept
   * @return changed builder
   */
  public HasCommonBuilder<T, S> accepts(String... contentTypes)
  {
    // A null or empty array changes nothing and does not mark the builder modified; each call that
    // passes values adds one more group rather than replacing earlier ones.
    if (!NullOrEmpty.nullOrEmpty(contentTypes))
    {
      state().accepts.add(Iterables.iterable(contentTypes));
      modified();
    }
    return this;
  }

  /**
   * Allowed origins
   *
   * @param origins
   *          allowed origins
   * @return changed builder
   */
  public HasCommonBuilder<T, S> allowedOrigins(Iterable<String> origins)
  {
    // Same rule as above: empty or null input is ignored, and a non-empty call appends a further
    // origin group.
    if (!NullOrEmpty.nullOrEmpty(origins))
    {
      state().allowedOrigins.add(origins);
      modified();
    }
    return this;
  }

  /**
   * Allowed origins
   *
   * @param origins
   *          allowed origins
   * @return changed builder
   */
  public HasCommonBuilder<T, S> allowedOrigins(String... origins)
  {
    if (!NullOrEmpty.nullOrEmpty(origins))
    {
      state().allowedOrigins.add(Iterables.iterable(origins));
      modified();
    }
    return this;
  }

  /**
   * Set the dynamic allowed origins source for the endpoint.
   *
   * @param dynamicAllowedOriginsSource
   *          source of dynamically allowed origins
   * @return changed builder
   */
  public HasCommonBuilder<T, S> dynamicAllowedOriginsSource(String dynamicAllowedOriginsSource)
  {
    // Unlike the list setters, null is stored as given and still marks the builder modified.
    state().dynamicAllowedOriginsSource = dynamicAllowedOriginsSource;
    modified();
    return this;
  }

  /**
   * API description to use for dispatch
   *
   * @param apiDescription
   *          API description to document handlers
   * @return changed builder
   */
  public HasCommonBuilder<T, S> apiDescription(APIDescription apiDescription)
  {
    state().apiDescription = apiDescription;
    modified();
    return this;
  }

  /**
   * Common metadata
   *
   * @param common
   *          common metadata for handler
   * @return changed builder
   */
  public HasCommonBuilder<T, S> common(CommonMetaData common)
  {
    state().cors = common.cors();
    state().documentation = common.documentation();
    state().frameOptions = common.frameOptions();
    state().browserSecurity = common.browserSecurity();
    state().pageSize = common.pageSize();
    state().requiresPrivilege = common.requiresPrivilege();
    state().transport = common.transport();
    state().sameOriginRequired = common.sameOriginRequired();
    modified();
    return this;
  }

  /**
   * Cross origin-sharing policy to use for dispatch
   *
   * @param cors
   *          cors policy for endpoint
   * @return changed builder
   */
  public HasCommonBuilder<T, S> cors(CrossOriginSharingPolicy cors)
  {
    state().cors = cors;
    modified();
    return this;
  }

  /**
   * Site protection settings to block requests by denying requests which do not
   * have the Origin request header equal to the domain of the request
   *
   * @param sameOriginRequired
   *          true if same origin is required
   * @return changed builder
   */
  public HasCommonBuilder<T, S> sameOriginRequired(boolean sameOriginRequired)
  {
    state().sameOriginRequired = sameOriginRequired;
    modified();
    return this;
  }

  /**
   * API rev of deprecation
   *
   * @param deprecatedSince
   *          since the handler is deprecated
   * @return changed builder
   */
  public HasCommonBuilder<T, S> deprecatedSince(APIVersion deprecatedSince)
  {
    state().deprecatedSince = deprecatedSince;
    modified();
    return this;
  }

  /**
   * Documentation included for the handler
   *
   * @param documentation
   *          enabled or disabled documentation setting to use for the dispatch
   * @return changed builder
   */
  public HasCommonBuilder<T, S> documentation(DocumentationPolicy documentation)
  {
    state().documentation = documentation;
    modified();
    return this;
  }

  /**
   * {@code X-Frame-Options} settings
   *
   * @param frameOptions
   *          {@code X-Frame-Options} policy to set on response headers
   * @return changed builder
   */
  public HasCommonBuilder<T, S> frameOptions(FramePolicy frameOptions)
  {
    state().frameOptions = frameOptions;
    modified();
    return this;
  }

  /**
   * Browser secuirty headers
   *
   * @param browserSecurity
   *          browser security headers for policy
   * @return changed builder
   */
  public HasCommonBuilder<T, S> browserSecurity(BrowserSecurityPolicy browserSecurity)
  {
    state().browserSecurity = browserSecurity;
    modified();
    return this;
  }

  /**
   * Dispatch hook to use for dispatch
   *
   * @param hook
   *          dispatch hook for the handler
   * @return changed builder
   */
  public HasCommonBuilder<T, S> hook(DispatchHook hook)
  {
    state().hook = hook;
    modified();
    return this;
  }

  /**
   * API rev when the handler was introduced
   *
   * @param introducedSince
   *          API rev when the handler was introduced
   * @return changed builder
   */
  public HasCommonBuilder<T, S> introducedSince(APIVersion introducedSince)
  {
    state().introducedSince = introducedSince;
    modified();
    return this;
  }

  /**
   * Page size for handler collections
   *
   * @param pageSize
   *          limit on size of number of results to render.
   * @return changed builder
   */
  public HasCommonBuilder<T, S> pageSize(int pageSize)
  {
    // Stored unchecked, so zero or a negative value is kept exactly as given.
    state().pageSize = pageSize;
    modified();
    return this;
  }

  /**
   * Pagination strategy
   *
   * @param pagination
   *          pagination strategy used by handler
   * @return changed builder
   */
  public HasCommonBuilder<T, S> pagination(PaginationStrategy pagination)
  {
    state().pagination = pagination;
    modified();
    return this;
  }

  /**
   * API rev when the handler was removed
   *
   * @param removedSince
   *          API rev since which the handler is removed
   * @return changed builder
   */
  public HasCommonBuilder<T, S> removedSince(APIVersion removedSince)
  {
    state().removedSince = removedSince;
    modified();
    return this;
  }

  /**
   * Privileges required while handling the request.
   *
   * @param requiresPrivilege
   *          required privilege
   * @return changed builder
   */
  public HasCommonBuilder<T, S> requiresPrivilege(String requiresPrivilege)
  {
    state().requiresPrivilege = requiresPrivilege;
    modified();
    return this;
  }

  /**
   * Security transport policy
   *
   * @param transport
   *          transport policy
   * @return changed builder
   */
  public HasCommonBuilder<T, S> transport(TransportPolicy transport)
  {
    state().transport = transport;
    modified();
    return this;
  }

  /**
   * These package-level getters read the builder's current state before build, so other builders
   * in the package can check the version range.
   */
  APIVersion deprecatedSince()
  {
    return state().deprecatedSince;
  }

  APIVersion introducedSince()
  {
    return state().introducedSince;
  }

}
