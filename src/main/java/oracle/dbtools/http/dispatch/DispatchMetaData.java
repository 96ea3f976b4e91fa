/*
 * Holds the immutable dispatch description of one resource: its type, handle, common metadata,
 * path templates and the configuration keys that switch it on or off. The constructor compiles the
 * path templates into a RoutePatternSet, and canDispatch uses it to pick a template for the
 * request. It then matches the HTTP method, applies the functional schema rule and compares the
 * request's authentication scheme with the template's, returning a DispatchScore or throwing an
 * access error. The Authorization header and resolved scheme are cached as request attributes, so
 * every instance consulted for the same request reuses one lookup. Builder plugs a mutable
 * DispatchState into HasCommonBuilder, and isDisabled evaluates the enable/disable keys against
 * the request-scoped SecureConfiguration.
 */
package oracle.dbtools.http.dispatch;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.builder.Version;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.dispatch.Dispatchable;
import oracle.dbtools.dispatch.DispatchableResourceType;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.HttpMethod;
import oracle.dbtools.http.cors.CORSAccessDeniedException;
import oracle.dbtools.http.dispatch.hooks.DispatchHook;
import oracle.dbtools.http.errors.PlainUnauthorizedException;
import oracle.dbtools.http.errors.UnauthorizedException;
import oracle.dbtools.http.routes.MatchedTarget;
import oracle.dbtools.http.routes.RoutePatternSet;
import oracle.dbtools.http.routes.RoutePatterns;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.http.versioning.APIVersion;
import oracle.dbtools.plugin.api.http.annotations.DispatchesFunctionalSchema;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.FunctionalSchemaPolicy;
import oracle.dbtools.plugin.api.http.annotations.HTTPAuthenticationScheme;

/** metadata related to dispatching. This includes eg the method and path template */
public class DispatchMetaData implements Dispatchable<ServletRequest>, HasCommonMetaData{
  /**
   * Each setter writes into state() and then calls modified(); the three overrides below tell the
   * base builder how to copy an instance into a state, copy a state, and turn a state back into an
   * instance.
   */
  public static class Builder extends HasCommonBuilder<DispatchMetaData, DispatchState> {
    protected Builder(DispatchMetaData existing) {
      super(existing);
    }
    
    public Builder describedBy(String describedBy) {
      state().describedBy = describedBy;
      modified();
      
      return this;
    }
    
    public Builder disabledBy(List<String> disabledBy) {
      state().disabledBy = disabledBy;
      modified();
      return this;
    }
    
    public Builder enabledBy(List<String> enabledBy) {
      state().enabledBy = enabledBy;
      modified();
      
      return this;
    }
    
    public Builder enabledByCondition(String enabledByCondition) {
      state().enabledByCondition = enabledByCondition;
      modified();
      
      return this;
    }
    
    public Builder handle(Object handle) {
      state().handle = handle;
      modified();
      
      return this;
    }

    
    /**
     * Templates are appended, not replaced; a template with overlaps switches the type to
     * BUILT_IN_OVERLAPPING_RESOURCE, but a later type() call on the same builder overrides that.
     */
    public Builder pathTemplate(final PathTemplateMetaData pathTemplate) {
      if(pathTemplate.hasOverlaps()) {
        type(DispatchableResourceType.BUILT_IN_OVERLAPPING_RESOURCE);
      }
      state().pathTemplates.add(pathTemplate);
      modified();
      
      return this;
    }
    
    public Builder resourceBundle(String resourceBundle) {
      state().resourceBundle = resourceBundle;
      modified();
      
      return this;
    }
    
    public Builder type(DispatchableResourceType type) {
      state().type = type;
      modified();
      
      return this;
    }
    
    @Override
    protected DispatchState existingState(DispatchMetaData instance) {
      // The instance's path template array is copied into the state's own list by the
      // DispatchState constructor, so adding templates never alters the existing instance; the
      // disabledBy and enabledBy lists are passed as the same list objects.
      return new DispatchState(instance.type(), instance.handle(), instance.common(), instance.describedBy, instance.disabledBy(), instance.enabledBy(), instance.enabledByCondition(), instance.resourceBundle(), instance.pathTemplates());
    }
    
    @Override
    protected DispatchMetaData newInstance(DispatchState state, Version version) {
      // The list becomes the varargs array, from which the constructor builds the route set.
      return new DispatchMetaData(state.type, state.handle, state.common(), state.describedBy, state.disabledBy, state.enabledBy, state.enabledByCondition, state.resourceBundle, state.pathTemplates.toArray(new PathTemplateMetaData[state.pathTemplates.size()]));
    }
    
    @Override
    protected DispatchState newState(DispatchState existing) {
      return new DispatchState(existing.type, existing.handle, existing.common(), existing.describedBy, existing.disabledBy, existing.enabledBy, existing.enabledByCondition, existing.resourceBundle, existing.pathTemplates.toArray(new PathTemplateMetaData[existing.pathTemplates.size()]));
    }
  }
  /**
   * Mutable working copy used only while building; type defaults to BUILT_IN_RESOURCE, though the
   * constructor always assigns it.
   */
  static class DispatchState extends CommonState {
    DispatchState(DispatchableResourceType type, Object handle, CommonMetaData security, String describedBy, List<String> disabledBy, List<String> enabledBy, String enabledByCondition, String resourceBundle, PathTemplateMetaData... pathTemplates) {
      super(security);
      this.type = type;
      this.handle = handle;
      this.describedBy = describedBy;
      this.disabledBy = disabledBy;
      this.enabledBy = enabledBy;
      this.enabledByCondition = enabledByCondition;
      this.resourceBundle = resourceBundle;
      // Copies the varargs templates into the list, so later builder additions stay separate from
      // the source array.
      Iterables.add(this.pathTemplates, Iterables.iterable(pathTemplates));
    }

    List<String> disabledBy;
    List<String> enabledBy;
    private String enabledByCondition;
    Object handle;
    final List<PathTemplateMetaData> pathTemplates = new ArrayList<PathTemplateMetaData>();
    private String resourceBundle;
    DispatchableResourceType type = DispatchableResourceType.BUILT_IN_RESOURCE;
    private String describedBy;
    DispatchHook hook;
  }
  
  @Override
  public DispatchScore canDispatch(ServletRequest request) {
    DispatchScore result = null;

    // Non-HTTP requests, and an HTTP check that yields null, both map to CANNOT_DISPATCH, so
    // callers never receive null.
    boolean isHttpRequest = request instanceof HttpServletRequest;
    if(isHttpRequest) {
      HttpServletRequest httpRequest = (HttpServletRequest)request;
      result = canDispatch(httpRequest);
    }
    return null == result ? DispatchScore.CANNOT_DISPATCH : result;
  }
  public CommonMetaData common() {
    return common;
  }
  
  public List<String> disabledBy() {
    return disabledBy;
  }

  public List<String> enabledBy() {
    return enabledBy;
  }
  
  public String enabledByCondition() {
    return enabledByCondition;
  }
  
  public Object handle() {
    return handle;
  }
  
  public Builder modify() {
    return builder(this);
  }
  
  public PathTemplateMetaData[] pathTemplates() {
    return pathTemplates;
  }

  public String resourceBundle() {
    return resourceBundle;
  }
  
  public RoutePatternSet<PathTemplateMetaData> routes() {
    return routes;
  }
  
  /**
   * Lists only the common metadata and the path templates, one after another.
   */
  public String toString() {    
    StringBuilder result = new StringBuilder();

    result.append("\ncommon: ");
    result.append(common);
    result.append("\npathTemplates:\n");
    for (PathTemplateMetaData pathTemplate : pathTemplates) {
      result.append(pathTemplate);

    }
    result.append("\n");
    
    return result.toString();
  }

  public DispatchableResourceType type() {
    return type;
  }
  
  /** more detailed dispatching than just by the dispatched type. eg path pattern, method, authentication methods */
  protected DispatchScore canDispatch(HttpServletRequest request) {
    DispatchScore result;

    String method = request.getMethod();

    // Resolved before routing and cached on the request, so its cost is paid once even when no
    // template matches.
    HTTPAuthenticationScheme requestAuthScheme = getAuthScheme(request);

    DispatchScore score = null;
    // A null target means no path template fits the request URI, which ends in CANNOT_DISPATCH.
    MatchedTarget<PathTemplateMetaData> target = routes.choose(request);

    if (null != target) {
      PathTemplateMetaData pathTemplate = target.target();
      
      MethodMetaData matchedMethod = null;
      MethodMetaData matchedGetMethod = null;
      // The loop stops at the first method matching the request's method, so a GET handler is
      // remembered only if it appears before that point; when several match GET, the last one seen
      // wins. For a HEAD request on a template with only a GET method, matchedMethod stays null
      // and matchedGetMethod is set.
      for (MethodMetaData mthd : pathTemplate.methods()) {
        if(mthd.matches(method)) {
          matchedMethod = mthd;
          break;
        }
        if(mthd.matches(HttpMethod.GET)) {
          matchedGetMethod = mthd;
        }
      }

      if(null != matchedMethod) {
        // The functional schema rule is applied before any authentication check, so a rejected
        // method yields CANNOT_DISPATCH rather than an unauthorized error.
        if(!checkFunctionalSchemaAnnotation(matchedMethod, request)) {
          return DispatchScore.CANNOT_DISPATCH;
        }
        List<HTTPAuthenticationScheme> routeAuthSchemes = pathTemplate.authSchemes();
        // Covers a caller with no resolved scheme (ANY), no Authorization header and no principal,
        // on a route that lists BEARER; such a request is let through to the matched method
        // instead of being refused here.
        boolean isAnonymousRequestAndMatchesBearerRoute = HTTPAuthenticationScheme.ANY.equals(requestAuthScheme) && 
                                                          authorizationHeader(request) == null && 
                                                          request.getUserPrincipal() == null &&
                                                          routeAuthSchemes != null && routeAuthSchemes.contains(HTTPAuthenticationScheme.BEARER);        
        // Every match scores 0 here; an authentication mismatch never yields a score, it throws.
        if(matchedAuthScheme(requestAuthScheme, routeAuthSchemes) || isAnonymousRequestAndMatchesBearerRoute) {
          MetaDataScore candidate = new MetaDataScore(0, this, pathTemplate, matchedMethod);

          score = candidate;
        } else {
          // preflight requests are denied with a CORS error instead of an unauthorized error
          if(isPreflight(request)) {
            String endpoint = request.getRequestURI();
            throw new CORSAccessDeniedException(endpoint);
          } 
         // Any non-preflight authentication mismatch becomes a PlainUnauthorizedException wrapping
         // an UnauthorizedException with no details.
         throw new PlainUnauthorizedException(new UnauthorizedException(null, null));

        }
      } 
      // Score is still null only when no method matched, because a matched method either scores or
      // throws above.
      if(null == score) {
        // The user may have registered a get for this method and switched to using head instead

        MetaDataScore getScore = HttpMethod.HEAD.equals(method) && null != matchedGetMethod ?
            new MetaDataScore(0, this, pathTemplate, matchedGetMethod) : null;

        // when we reach here, we have a valid route mapping, but there isnt a method with an appropriate type. eg wrong ACCEPT_TYPE      
        score = new AllowedMethodsScore(0, this, pathTemplate, getScore);
      }


      result = score;
    } else {
      result = DispatchScore.CANNOT_DISPATCH;
    }
    return result;
  }

  /*
   * Check if the matched method has the DispatchesFunctionalSchema annotation set to
   * 'Eligible'. If present the request can be dispatched through a MetaDataScore. If
   * it is present with any other setting, the request cannot be dispatched. If the 
   * method does not have the annotation, then it can only be dispatched through if the 
   * request did not come through the functional schema ('r').
   */
  private boolean checkFunctionalSchemaAnnotation(MethodMetaData matchedMethod, HttpServletRequest req) {
    // The alias attribute is cast to String, so any other attribute type would raise
    // ClassCastException here.
    String schemaPattern = (String) req.getAttribute(DispatcherRequest.MAPPED_SCHEMA_ALIAS);
    boolean isApexFunctionalSchema = FUNCTIONAL_SCHEMA_PREFIX.equals(schemaPattern); 
    if (isApexFunctionalSchema) {
      Object handle = matchedMethod.handle();
      // The annotation is read from the handler's declaring class, not the method; on the
      // functional schema a Method handle without the annotation is refused, while a handle that
      // is not a Method skips the check and is allowed.
      if (handle instanceof Method) {
        DispatchesFunctionalSchema dispatchFunctionalSchema = ((Method)handle).getDeclaringClass().getAnnotation(DispatchesFunctionalSchema.class);
        if (null != dispatchFunctionalSchema) {
          if (dispatchFunctionalSchema.value() == FunctionalSchemaPolicy.ELIGIBLE) {
            return true;
          } else {
            return false;
          }
        }
        return false;
      }
    } 
    return true;
  }

  private boolean matchedAuthScheme(HTTPAuthenticationScheme requestAuthScheme,
                                    List<HTTPAuthenticationScheme> pathTemplateAuthSchemes) {
    // A template with no scheme list, or an empty one, accepts every request scheme.
    if(pathTemplateAuthSchemes == null || pathTemplateAuthSchemes.isEmpty()) {
      return true;
    }
    
    for(HTTPAuthenticationScheme pathTemplateAuthScheme : pathTemplateAuthSchemes) {
      // ANY in the template's list accepts all requests; otherwise the request's scheme must equal
      // one listed, so a request resolved as ANY only passes when ANY is listed.
      if(pathTemplateAuthScheme.equals(HTTPAuthenticationScheme.ANY) || pathTemplateAuthScheme.equals(requestAuthScheme)) {
        return true;
      }
    }
    
    return false;
  }
  
  private HTTPAuthenticationScheme getAuthScheme(HttpServletRequest request) {
    // Reuses the scheme cached by an earlier call for this request.
    Object attribute = request.getAttribute(REQUEST_AUTH_SCHEME_ATTRIBUTE);
    if(attribute instanceof HTTPAuthenticationScheme) {
      return (HTTPAuthenticationScheme)attribute;
    }
    
    HTTPAuthenticationScheme authScheme = resolveAuthScheme(request);
    request.setAttribute(REQUEST_AUTH_SCHEME_ATTRIBUTE, authScheme);
    
    return authScheme;
  }
  
  private HTTPAuthenticationScheme resolveAuthScheme(HttpServletRequest request) {
    String authorizationHeader = authorizationHeader(request);
    
    // A missing or blank header, or one without a space, resolves to ANY; otherwise the text
    // before the first space names the scheme, so "Bearer abc" looks up "Bearer".
    if(authorizationHeader == null || authorizationHeader.trim().equals("") || authorizationHeader.indexOf(" ") == -1) {
      return HTTPAuthenticationScheme.ANY;
    }
    
    return HTTPAuthenticationScheme.value(authorizationHeader.substring(0, authorizationHeader.indexOf(" ")));
  }
  
  private String authorizationHeader(HttpServletRequest request) {
    Object attribute = request.getAttribute(REQUEST_AUTHORIZATION_HEADER_ATTRIBUTE);
    // The sentinel marks a header already looked up and found absent; under the Servlet API,
    // setting an attribute to null removes it, so null could not be cached directly.
    if(attribute == NULL_AUTHORIZATION_HEADER_ATTRIBUTE_VALUE) {
      return null;
    } else if(attribute instanceof String) {
      return (String)attribute;
    }
        
    String authorizationHeader = request.getHeader(HttpHeader.AUTHORIZATION.text());
    request.setAttribute(REQUEST_AUTHORIZATION_HEADER_ATTRIBUTE, authorizationHeader == null ? NULL_AUTHORIZATION_HEADER_ATTRIBUTE_VALUE : authorizationHeader);
    
    return authorizationHeader;
  }
  
  /** Resolves the APIVersion for the current request */
  public APIVersion apiVersion(HttpServletRequest request) {
    // Returns null when there is no common metadata or it carries no API description.
    if(null != common && null != common.apiDescription()) {
      UriRequest uri = UriRequest.uriRequest(request);
      return common.apiDescription().version(uri);
    }
    return null;
  }
  
  public static Builder builder() {
    // Starts from the built-in type, default common metadata, empty mutable lists and no path
    // templates, so isDisabled can call disabledBy.isEmpty() safely on instances from this
    // builder.
    return builder(new DispatchMetaData(DispatchableResourceType.BUILT_IN_RESOURCE, null, CommonMetaData.COMMON_DEFAULTS, null, new ArrayList<String>(), new ArrayList<String>(), null, null));
  }
  
  public static Builder builder(DispatchMetaData existing) {
    return new Builder(existing);
  }
  
  /**
   * Checks whether the this endpoint is 'disabled' by checking the configuration properties
   */
  public boolean isDisabled(HttpServletRequest request) {
    return isDisabled(request, disabledBy(), enabledBy(), enabledByCondition());
  }

  /**
   * Checks whether the this endpoint is 'disabled' by checking the configuration properties
   */
  public boolean isDisabled(HttpServletRequest request, List<String> disabledBy, List<String> enabledBy, String enabledByCondition) {
    // The enabledBy check runs only when the list is non-empty and a condition is given; any
    // condition string other than ANY's is treated as ALL.
    if (enabledBy != null && !enabledBy.isEmpty() && enabledByCondition != null) {
      // This endpoint should be enabled only by this set of properties when the condition matches 
      boolean enabled = false;

      // Without request Services or a SecureConfiguration, enabled stays false and the endpoint
      // counts as disabled.
      Services requestScope = (Services) request.getAttribute(Services.SERVICES_ATTRIBUTE);
      if(null != requestScope) {
        SecureConfiguration configuration = (SecureConfiguration)requestScope.acquire(SecureConfiguration.class);

        if(null != configuration) {
          boolean allPropertyConditionsMet = true;

          for(String c : enabledBy) {

            // Keys absent from the configuration read as "false", and only the exact text "true"
            // counts as on. For keys [a, b] under ANY with a=false, b=true, the loop enables at b.
            if (enabledByCondition.equals(EnabledBy.Condition.ANY.toString())) {
              // enabled by ANY condition, the first found enabled property will do
              if (configuration.get(c, Boolean.FALSE.toString()).equals(Boolean.TRUE.toString())) {
                enabled = true;
                break;
              }
            } else {
              // enabled by ALL condition, the first found disabled property will reverse the decision
              if (configuration.get(c, Boolean.FALSE.toString()).equals(Boolean.FALSE.toString())) {
                enabled = false;
                allPropertyConditionsMet = false;
                break;
              }
            }
          }

          // if all properties for an ALL condition are enabled, enable the endpoint
          if(!enabled && allPropertyConditionsMet && !enabledByCondition.equals(EnabledBy.Condition.ANY.toString())) {
            enabled = true;
          }
        }
      }
      if(!enabled) {
        return true;
      } 
    }
    // Requires a non-null disabledBy list; unlike the enabledBy path, missing Services or
    // configuration here leaves the endpoint enabled.
    if(!disabledBy.isEmpty()) {
      Services requestScope = (Services) request.getAttribute(Services.SERVICES_ATTRIBUTE);
      if(null != requestScope) {
        SecureConfiguration configuration = (SecureConfiguration)requestScope.acquire(SecureConfiguration.class);
        if(null != configuration) {
          for(String c : disabledBy) {
            // NOTE: defaultValue must be false, else it is not possible to enable by default.
            if(configuration.get(c, Boolean.FALSE.toString()).equals(Boolean.TRUE.toString())) {
              return true;
            }
          }
        } 
      }
    }
    return false;
  }
  
  private DispatchMetaData(DispatchableResourceType type, 
                           Object handle, 
                           CommonMetaData security, 
                           String describedBy,
                           List<String> disabledBy,
                           List<String> enabledBy,
                           String enabledByCondition,
                           String resourceBundle,
                           PathTemplateMetaData... pathTemplates) {
    this.type = type;
    this.handle = handle;
    common = security;    
    this.describedBy = describedBy;
    this.pathTemplates = pathTemplates;
    
    // The route set is compiled once per instance, registering each template under its own pattern
    // with the template as the match target.
    RoutePatternSet.Builder<PathTemplateMetaData> r = ROUTE_PATTERNS.patternSet(PathTemplateMetaData.class);

    for (PathTemplateMetaData pathTemplate : pathTemplates) {
      r.add(pathTemplate.pattern(), pathTemplate);
    }

    this.routes = r.build();
    this.disabledBy = disabledBy;
    this.enabledBy = enabledBy;
    this.enabledByCondition = enabledByCondition;
    this.resourceBundle = resourceBundle;
  }
  
  private boolean isPreflight(HttpServletRequest request) {
    // Only an isPreflight attribute equal to Boolean.TRUE counts; a missing attribute or a String
    // "true" does not.
    return Boolean.TRUE.equals(request.getAttribute("isPreflight"));
  }
  
  private final CommonMetaData common;
  private final String describedBy;
  private final List<String> disabledBy;
  private final List<String> enabledBy;
  private final String enabledByCondition;
  private final Object handle;  
  private final PathTemplateMetaData[] pathTemplates;
  private final String resourceBundle;
  private final RoutePatternSet<PathTemplateMetaData> routes;
  private final DispatchableResourceType type;

  private static final RoutePatterns ROUTE_PATTERNS = RoutePatterns.getInstance();
  
  /**
   * Compared with the request's mapped schema alias to detect the functional schema.
   */
  private static final String FUNCTIONAL_SCHEMA_PREFIX = "r";
  
  /**
   * Both cache keys are prefixed with this class's name, so they are shared by every instance
   * handling the same request.
   */
  private static final String REQUEST_AUTHORIZATION_HEADER_ATTRIBUTE = DispatchMetaData.class.getName() + ".authorizationHeader";
  private static final String REQUEST_AUTH_SCHEME_ATTRIBUTE = DispatchMetaData.class.getName() + ".authScheme";
  /**
   * A unique object compared by identity, so no real header value can be mistaken for it.
   */
  private static final Object NULL_AUTHORIZATION_HEADER_ATTRIBUTE_VALUE = new Object();
}
