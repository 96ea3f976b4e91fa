/*
 * Chooses the servlet that should handle an incoming request, from every servlet type the type
 * locator reports. The constructor splits annotated servlet types into a route-pattern set for
 * routes without overlaps and a separate chooser for routes with overlaps, and indexes the servlet
 * types that are already dispatchable by class. choose first tries the route-pattern set; on a
 * miss it consults a Caffeine cache whose loader, load, scores the overlap chooser and then scans
 * every dispatchable servlet. Before touching the cache, choose binds the current locator and
 * request to the thread, so load uses live objects rather than those held in the key, and it
 * clears that binding afterwards. Cached entries only name the winning servlet type; each call
 * gets a fresh instance from the caller's locator.
 */
package oracle.dbtools.http.dispatch;

import com.github.benmanes.caffeine.cache.LoadingCache;
import com.google.common.cache.CacheLoader;

import jakarta.inject.Inject;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.servlet.Servlet;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.cache.CacheConfigurations;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.util.M2NIterator;
import oracle.dbtools.dispatch.ChosenDispatcher;
import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.dispatch.Dispatchable;
import oracle.dbtools.dispatch.DispatchableChooser;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.http.routes.MatchedTarget;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.http.routes.RoutePatternSet;
import oracle.dbtools.http.routes.RoutePatterns;
import oracle.dbtools.http.servlet.DispatchableServlet;
import oracle.dbtools.http.servlet.DispatchableServletAdaptor;
import oracle.dbtools.http.servlet.DispatchableServletDependencies;
import oracle.dbtools.plugin.api.Lifecycle;
import oracle.dbtools.plugin.api.di.InstanceLocator;
import oracle.dbtools.plugin.api.di.InstanceProvider;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;
import oracle.dbtools.plugin.api.types.TypeDependencyNotAvailableException;
import oracle.dbtools.plugin.api.types.TypeLocator;
import oracle.dbtools.plugin.api.types.TypeProvider;
import oracle.dbtools.plugin.api.types.TypeQualifier;
import oracle.dbtools.plugin.api.types.TypeReflection;

/**
 * Choose a {@link DispatchableServlet} that can handle a {@link ServletRequest}
 */
@Provides({ DispatchableServletsChooser.class, Lifecycle.class })
@ApplicationScoped
public class DispatchableServletsChooser implements Lifecycle
{
  // Every annotated servlet type found at construction, in discovery order, with one entry per
  // type.
  private final Set<AnnotatedServlet> annotated;
  // Scores only the annotated servlets that have at least one route whose path metadata reports
  // overlaps; those servlets are kept out of byPath for such routes.
  private final DispatchableChooser<ServletRequest> annotatedWithOverlapsChooser;
  // Route patterns for annotated servlets whose routes have no overlaps; a pattern may map to
  // several servlets because the builder allows multiple targets.
  private final RoutePatternSet<AnnotatedServlet> byPath;
  // Dispatchable servlet types keyed by the instantiator's concrete class, which lets a cached
  // dispatcher be mapped back to its type through getClass().
  private final Map<Class<? extends DispatchableServlet>, TypeReflection<? extends DispatchableServlet>> dispatchableServlets;
  private final Log log;

  // Carries the locator and request of the current choose call to load, which the cache invokes on
  // the same thread.
  private static final ThreadLocal<LoadContext> LOAD_CONTEXT = new ThreadLocal<>();

  // A single shared no-match result with a CANNOT_DISPATCH score and no dispatcher, returned by
  // every failing path.
  private static final ChosenDispatcher<ServletRequest> NO_MATCH = new ChosenDispatcher<ServletRequest>(
      DispatchScore.CANNOT_DISPATCH, null);
  private static final TypeQualifier<DispatchableServlet> PROVIDES_DISPATCHABLE_SERVLET = TypeQualifier
      .provides(DispatchableServlet.class);
  private static final TypeQualifier<HttpServlet> PROVIDES_HTTP_SERVLET = TypeQualifier.provides(HttpServlet.class);
  private static final TypeQualifier<HttpServletBase> PROVIDES_HTTP_SERVLET_BASE = TypeQualifier
      .provides(HttpServletBase.class);
  // Maps a request key to the winning dispatcher from load; values only identify a type and are
  // re-instantiated on every use.
  private final LoadingCache<DispatcherRequest, ChosenDispatcher<ServletRequest>> dispatchableServletsCache;
  private static final TypeQualifier<Servlet> PROVIDES_SERVLET = TypeQualifier.provides(Servlet.class);

  @Inject
  public DispatchableServletsChooser(Log log, TypeLocator types, RoutePatterns routes, MetaDataFactory metadata,
      CacheConfigurations cacheConf)
  {
    this.log = log;
    Map<Class<? extends DispatchableServlet>, TypeReflection<? extends DispatchableServlet>> dispatchableServlets = new LinkedHashMap<>();
    Set<AnnotatedServlet> annotated = new LinkedHashSet<>();
    Set<AnnotatedServlet> annotatedWithOverlaps = new LinkedHashSet<>();
    RoutePatternSet.Builder<AnnotatedServlet> byPath = routes.patternSet(AnnotatedServlet.class)
        .allowMultipleTargets(true);
    // Three separate queries are run, one each for Servlet, HttpServlet and HttpServletBase
    // providers. A type returned by more than one query is still registered once, because add goes
    // on only when annotated.add returns true, and AnnotatedServlet equality depends only on the
    // type.
    Set<TypeReflection<? extends Servlet>> servlets = types.selectType(PROVIDES_SERVLET);
    for (TypeReflection<?> type : servlets)
    {
      add(type, metadata, annotated, byPath, annotatedWithOverlaps);
    }
    Set<TypeReflection<? extends HttpServlet>> httpServlets = types.selectType(PROVIDES_HTTP_SERVLET);
    for (TypeReflection<?> type : httpServlets)
    {
      add(type, metadata, annotated, byPath, annotatedWithOverlaps);
    }
    Set<TypeReflection<? extends HttpServletBase>> httpServletBases = types.selectType(PROVIDES_HTTP_SERVLET_BASE);
    for (TypeReflection<?> type : httpServletBases)
    {
      add(type, metadata, annotated, byPath, annotatedWithOverlaps);
    }
    for (TypeReflection<? extends DispatchableServlet> type : types.selectType(PROVIDES_DISPATCHABLE_SERVLET))
    {
      // The key is the instantiator's type, not the reflection itself, so that choose can find the
      // entry from a dispatcher instance's runtime class.
      dispatchableServlets.put(type.instantiator().type(), type);
    }
    this.dispatchableServlets = dispatchableServlets;
    this.annotatedWithOverlapsChooser = new DispatchableChooser<ServletRequest>(log, annotatedWithOverlaps);
    this.annotated = annotated;
    this.byPath = byPath.build();
    // The loader ignores the cache's own arguments and always delegates to load, which may return
    // null for no match.
    this.dispatchableServletsCache = cacheConf.dispatchableServlets().caffeineCacheBuilder()
        .build(key -> load((DispatcherRequest) key));
  }

  /**
   * Annotated servlets
   *
   * @return set of servlets with HTTP routing annotations
   */
  public Set<AnnotatedServlet> annotated()
  {
    // Returns the live set built in the constructor, not a copy.
    return this.annotated;
  }

  /**
   * Choose a dispatcher for a request using the given {@link InstanceLocator}
   *
   * @param locator
   *          instance locator to use for dependency injection
   * @param request
   *          servlet request to dispatch
   * @return dispatcher and score selected, or a non-matching result
   */
  public ChosenDispatcher<ServletRequest> choose(InstanceLocator locator, ServletRequest request)
  {
    // Without a locator nothing can be instantiated, so a null locator (for example a request
    // lacking the locator attribute) yields NO_MATCH.
    if (locator != null)
    {
      // The route-pattern lookup runs before any cache work, so servlets with no overlapping
      // routes never enter the cache.
      ChosenDispatcher<ServletRequest> chosenByPath = chooseByPath(locator, request);
      if (chosenByPath.score().isMatch())
      {
        return chosenByPath;
      }
      DispatcherRequest dispatcheRequest = DispatcherRequest.builder(locator, request).build();
      // Bound before any cache access, so that a load triggered on this thread by get uses this
      // request and locator rather than the ones stored in an equal key from an earlier request.
      bindLoadContext(locator, request);
      try
      {
        // getIfPresent never triggers load; a hit is handled here, and a miss falls through to get
        // below.
        ChosenDispatcher<ServletRequest> cached = dispatchableServletsCache.getIfPresent(dispatcheRequest);
        if (cached != null)
        {
          Dispatchable<ServletRequest> candidate = cached.dispatcher();
          if (candidate instanceof AnnotatedServlet)
          {
            // The cached dispatcher only identifies a type. A new instance is built from this
            // call's locator and rescored against this request. If it no longer matches, the
            // method returns NO_MATCH without reloading.
            DispatchableServlet instance = newInstance((AnnotatedServlet) candidate, locator);
            if (instance != null)
            {
              DispatchScore weighting = instance.canDispatch(request);
              if (weighting.isMatch())
              {
                return new ChosenDispatcher<>(weighting, instance);
              }
            }
          }
          else
          {
            // The cached dispatcher was built by load during an earlier call, so a fresh instance
            // of the same class is obtained through this call's locator.
            TypeReflection<? extends DispatchableServlet> item = dispatchableServlets.get(candidate.getClass());
            if (item.instantiator().type().equals(candidate.getClass()))
            {
              TypeProvider<? extends DispatchableServlet> provider = item.using(locator);
              DispatchableServlet instance = provider.get();
              DispatchScore weighting = instance.canDispatch(request);
              if (weighting.isMatch())
              {
                return new ChosenDispatcher<>(weighting, instance);
              }
            }
          }
          return NO_MATCH;
        }
        try
        {
          // On a miss this runs load on the current thread, while the load context bound above is
          // still set.
          ChosenDispatcher<ServletRequest> chosen = dispatchableServletsCache.get(dispatcheRequest);
          // load returns null when nothing can dispatch; Caffeine then records no entry, so the
          // same request misses again and is rescanned next time.
          if (chosen == null)
          {
            return NO_MATCH;
          }
          if (chosen.dispatcher() instanceof AnnotatedServlet)
          {
            AnnotatedServlet candidate = (AnnotatedServlet) chosen.dispatcher();
            DispatchableServlet instance = newInstance(candidate, locator);
            if (instance == null)
            {
              return NO_MATCH;
            }
            // Unlike the cache-hit path, the score computed by load is reused here rather than
            // recomputed against the new instance.
            return new ChosenDispatcher<>(chosen.score(), instance);
          }
          else
          {
            Dispatchable<ServletRequest> candidate1 = chosen.dispatcher();
            TypeReflection<? extends DispatchableServlet> item = dispatchableServlets.get(candidate1.getClass());
            if (!item.instantiator().type().equals(candidate1.getClass()))
            {
              return NO_MATCH;
            }
            TypeProvider<? extends DispatchableServlet> provider = item.using(locator);
            DispatchableServlet instance = provider.get();
            if (instance == null)
            {
              return NO_MATCH;
            }
            return new ChosenDispatcher<>(chosen.score(), instance);
          }
        }
        catch (CacheLoader.InvalidCacheLoadException e)
        {
          // Treated as a plain no-match and not logged.
          return NO_MATCH;
        }
        catch (ServletResponseException e)
        {
          // Response errors pass through unchanged instead of being logged and swallowed by the
          // general handler below.
          throw e;
        }
        catch (Exception e)
        {
          // The warning goes to the request-scoped Log found through the request's Services
          // attribute, not to the injected log.
          Services requestScope = (Services) request.getAttribute(Services.SERVICES_ATTRIBUTE);
          requestScope.acquire(Log.class).warning(new CannotChooseDispatcherException(request, e));
          return NO_MATCH;
        }
      }
      finally
      {
        // Runs on every exit, including early returns and exceptions, so that a pooled thread
        // never hands this request to a later load.
        clearLoadContext();
      }
    }
    return NO_MATCH;
  }

  /**
   * (Internal) Load chosen dispatcher
   *
   * @param dispatcherRequest
   *          cache key describing the servlet request
   * @return chosen dispatcher or {@code null} if there is no match
   */
  public ChosenDispatcher<ServletRequest> load(DispatcherRequest dispatcherRequest)
  {
    // If the bound context does not produce a key equal to this one, the locator and request
    // stored in the key are used instead, and a warning is logged.
    LoadContext context = matchingLoadContext(dispatcherRequest);
    InstanceLocator locator = context != null ? context.locator : dispatcherRequest.locator;
    ServletRequest request = context != null ? context.request : dispatcherRequest.request;
    if (context == null)
    {
      log.warning(
          "DispatchableServletsChooser.load using DispatcherRequest key context instead of LOAD_CONTEXT for "
              + dispatcherRequest);
    }

    // Servlets whose routes overlap are scored first. Servlets with non-overlapping routes were
    // already tried by chooseByPath in choose.
    ChosenDispatcher<ServletRequest> chosen = this.annotatedWithOverlapsChooser.choose(request);
    if (chosen.score().isMatch())
    {
      // A match that reports overlaps prompts a full scan of dispatchable servlets. That scan's
      // result replaces the overlap match only when it is itself a match.
      if (hasOverlaps(chosen))
      {
        ChosenDispatcher<ServletRequest> maybeBetterCandidate = chooseServlet(locator, request);
        if (maybeBetterCandidate.score().isMatch())
        {
          return maybeBetterCandidate;
        }
      }
      return chosen;
    }
    // With no overlap match, the full scan alone decides.
    ChosenDispatcher<ServletRequest> choosen = chooseServlet(locator, request);
    if (choosen != null && !choosen.score().equals(DispatchScore.CANNOT_DISPATCH))
    {
      return choosen;
    }
    else
    {
      // Returning null instead of NO_MATCH leaves the cache without an entry for this key.
      return null;
    }
  }

  /**
   * Choose a dispatcher for a request by obtaining an {@link InstanceLocator}
   * from the request
   *
   * @param request
   *          request to match
   * @return dispatcher and score selected, or a non-matching result
   */
  public ChosenDispatcher<ServletRequest> choose(ServletRequest request)
  {
    // The locator comes from a request attribute and may be null, in which case the delegate
    // returns NO_MATCH.
    InstanceLocator locator = locator(request);
    return this.choose(locator, request);
  }

  /**
   * Choose a dispatcher for a request using the given {@link InstanceLocator}
   *
   * @param locator
   *          instance locator to use for dependency injection
   * @param request
   *          servlet request to dispatch
   * @return choosen dispatcher by path
   */
  public ChosenDispatcher<ServletRequest> chooseByPath(InstanceLocator locator, ServletRequest request)
  {
    // The cast requires an HTTP request, because route patterns match against HTTP request data.
    HttpServletRequest req = (HttpServletRequest) request;
    MatchedTarget<AnnotatedServlet> candidates = byPath.choose(req);
    if (candidates != null)
    {
      // Targets are tried in the order the pattern set returns them. The first target that both
      // scores a match and can be instantiated wins, and a target the locator cannot supply is
      // skipped.
      for (AnnotatedServlet candidate : candidates.targets())
      {
        DispatchScore weighting = candidate.canDispatch(request);
        if (weighting.isMatch())
        {
          DispatchableServlet instance = newInstance(candidate, locator);
          if (instance != null)
          {
            return new ChosenDispatcher<>(weighting, instance);
          }
        }
      }
    }
    return NO_MATCH;
  }

  @Override
  public void shutdown()
  {
  }

  @Override
  public void startup()
  {
  }

  // Wraps a plain servlet with its dispatch metadata and dependencies so it can be returned as a
  // DispatchableServlet.
  private DispatchableServlet adapt(DispatchableServletDependencies deps, DispatchMetaData metadata, Servlet servlet)
  {
    return new DispatchableServletAdaptor(metadata, servlet, deps);
  }

  // Builds the type's metadata, then registers it only if the type is new. Each route goes either
  // into the overlap set or into the pattern builder, depending on its own metadata. A servlet
  // with both kinds of route therefore appears in both.
  private void add(TypeReflection<?> type, MetaDataFactory metadata, Set<AnnotatedServlet> annotated,
      RoutePatternSet.Builder<AnnotatedServlet> byPath, Set<AnnotatedServlet> annotatedWithOverlaps)
  {
    DispatchMetaData servletMetadata = metadata.forType(type.type());
    AnnotatedServlet servlet = new AnnotatedServlet(type, servletMetadata);
    if (annotated.add(servlet))
    {
      for (Map.Entry<RoutePattern, PathTemplateMetaData> entry : servletMetadata.routes().entries())
      {
        RoutePattern pattern = entry.getKey();
        PathTemplateMetaData pathMetadata = entry.getValue();
        if (pathMetadata.hasOverlaps())
        {
          annotatedWithOverlaps.add(servlet);
        }
        else
        {
          byPath.add(pattern, servlet);
        }
      }
    }
  }

  // Instances are created lazily, as the chooser iterates, through the given locator.
  private Iterable<? extends DispatchableServlet> available(
      Collection<TypeReflection<? extends DispatchableServlet>> collection, InstanceLocator locator)
  {
    return new AvailableServletsIterable(log, locator, collection);
  }

  private ChosenDispatcher<ServletRequest> chooseServlet(InstanceLocator locator, ServletRequest request)
  {
    // A new chooser and new instances are created on each call; nothing from a previous scan is
    // reused.
    Iterable<? extends DispatchableServlet> available = this.available(dispatchableServlets.values(), locator);
    // Iterates over all dispatchable servlets and picks the best match,
    // which is comparatively slow.
    ChosenDispatcher<ServletRequest> chosen = new DispatchableChooser<ServletRequest>(log, available).choose(request);
    return chosen;
  }

  private boolean hasOverlaps(ChosenDispatcher<ServletRequest> chosen)
  {
    // Only a PatternDispatchScore carries overlap information; any other score counts as having no
    // overlaps.
    if (chosen.score() instanceof PatternDispatchScore)
    {
      PatternDispatchScore score = (PatternDispatchScore) chosen.score();
      return score.hasOverlaps();
    }
    return false;
  }

  private InstanceLocator locator(ServletRequest request)
  {
    InstanceLocator locator = (InstanceLocator) request.getAttribute(InstanceLocator.INSTANCE_LOCATOR_ATTRIBUTE);
    return locator;
  }

  private DispatchableServlet newInstance(AnnotatedServlet candidate, InstanceLocator locator)
  {
    // The dependencies are fetched before the servlet, so they are looked up even when the servlet
    // itself turns out to be unavailable.
    DispatchableServletDependencies deps = locator.select(DispatchableServletDependencies.class).get();
    Servlet servlet = candidate.newInstance(locator);
    if (servlet != null)
    {
      DispatchableServlet adapted = adapt(deps, candidate.metadata, servlet);
      return adapted;
    }
    return null;
  }

  /**
   * A servlet annotated for HTTP dispatching.
   */
  public static class AnnotatedServlet implements Dispatchable<ServletRequest>
  {

    /**
     * Computed once from the type, matching equals, which also ignores metadata.
     */
    private final transient int hashCode;
    private final transient DispatchMetaData metadata;
    private final TypeReflection<?> type;

    /**
     * Constructs a new servlet
     *
     * @param type
     *          runtime reflection of information for a given servlet type
     * @param metadata
     *          metadata to use for dispatch
     */
    AnnotatedServlet(TypeReflection<?> type, DispatchMetaData metadata)
    {
      this.type = type;
      this.metadata = metadata;
      this.hashCode = Objects.hash(type);
    }

    @Override
    public DispatchScore canDispatch(ServletRequest request)
    {
      return this.metadata.canDispatch(request);
    }

    @Override
    public boolean equals(Object obj)
    {
      if (this == obj)
      {
        return true;
      }
      if (obj == null)
      {
        return false;
      }
      if (obj instanceof AnnotatedServlet)
      {
        AnnotatedServlet other = (AnnotatedServlet) obj;
        // Two instances with the same type but different metadata are equal, which is what lets
        // the constructor's set drop a type reported by more than one query.
        return Objects.equals(type, other.type);
      }
      return false;
    }

    @Override
    public int hashCode()
    {
      return this.hashCode;
    }

    /**
     * Metadata for servlet
     *
     * @return metadata
     */
    public DispatchMetaData metadata()
    {
      return this.metadata;
    }

    /**
     * Create a new instance with the specified locator
     *
     * @param locator
     *          instance locator
     * @return servlet or {@code null}
     */
    public Servlet newInstance(InstanceLocator locator)
    {
      // Asks for the exact servlet type. When the locator cannot provide it, null is returned
      // instead of an exception being thrown.
      TypeQualifier<?> exact = TypeQualifier.type(this.type.type());
      InstanceProvider<?> provider = locator.select(exact);
      if (provider.isAvailable())
      {
        return (Servlet) provider.get();
      }
      return null;
    }

    @Override
    public String toString()
    {
      StringBuilder builder = new StringBuilder();
      builder.append("AnnotatedServlet [type=");
      builder.append(this.type);
      builder.append(", metadata=");
      builder.append(this.metadata);
      builder.append("]");
      return builder.toString();
    }

  }

  /**
   * Available servlets iterable
   */
  private static class AvailableServletsIterable implements Iterable<DispatchableServlet>
  {
    private final Iterable<TypeReflection<? extends DispatchableServlet>> items;
    private final InstanceLocator locator;
    private final Log log;

    /**
     * Constructs a iterable
     *
     * @param log
     *          log used in dependency not available exceptions
     * @param locator
     *          locator used to create servlets
     * @param items
     *          servlet types
     */
    AvailableServletsIterable(Log log, InstanceLocator locator,
        Iterable<TypeReflection<? extends DispatchableServlet>> items)
    {
      this.log = log;
      this.locator = locator;
      this.items = items;
    }

    @Override
    public Iterator<DispatchableServlet> iterator()
    {
      // Each call starts a new iterator, so iterating twice creates servlet instances twice.
      return new AvailableServletsIterator(log, locator, items.iterator());
    }
  }

  /**
   * Available servlets iterator
   */
  private static class AvailableServletsIterator
      extends M2NIterator<TypeReflection<? extends DispatchableServlet>, DispatchableServlet>
  {
    private final InstanceLocator locator;
    private final Log log;

    /**
     * Constructs an iterator
     *
     * @param log
     *          log used in dependency not available exceptions
     * @param locator
     *          locator used to create servlets
     * @param src
     *          servlet types to iterator
     */
    AvailableServletsIterator(Log log, InstanceLocator locator, Iterator<TypeReflection<? extends DispatchableServlet>> src)
    {
      super(src);
      this.log = log;
      this.locator = locator;
    }

    /**
     * Called once for each source type. add emits an instance to the iterator's output, and a type
     * whose dependencies are not satisfied is skipped without being instantiated.
     */
    @Override
    protected void process(TypeReflection<? extends DispatchableServlet> item)
    {
      try
      {
        TypeProvider<? extends DispatchableServlet> provider = item.using(this.locator);
        if (provider.dependenciesSatisfied())
        {
          DispatchableServlet instance = provider.get();
          add(instance);
        }
      }
      catch (TypeDependencyNotAvailableException e)
      {
        // A missing dependency is logged at the finest level only, and the type is skipped so the
        // scan goes on.
        this.log.finest(e);
      }
    }
  }

  /**
   * Indicates that we cannot choose a dispatcher for the current request
   */
  private static class CannotChooseDispatcherException extends RuntimeException
  {
    private static final long serialVersionUID = 5913997427617210857L;

    /**
     * Constructs an exception
     *
     * @param request
     *          servlet request that was associated
     * @param cause
     *          if there is an underlying cause.
     */
    public CannotChooseDispatcherException(ServletRequest request, Throwable cause)
    {
      super(processMessage(request), cause);
    }

    private static String processMessage(ServletRequest request)
    {
      // Non-HTTP requests have no URI here, so the message ends without one.
      String uri = "";
      if (request instanceof HttpServletRequest)
      {
        uri = ((HttpServletRequest) request).getRequestURI();
      }

      return "ORDS could not choose Dispatcher for request " + uri;
    }
  }

  /**
   * Thread-bound context carried around load() calls, so the cache loader can
   * use the locator and request of the current call rather than those held by
   * the cache key.
   */
  static final class LoadContext
  {
    /**
     * Both fields are the live objects of the choose call that bound this context.
     */
    final InstanceLocator locator;
    final ServletRequest request;

    /**
     * Constructs a load context
     *
     * @param locator
     *          InstaceLocator
     * @param request
     *          bound to this Context
     */
    LoadContext(InstanceLocator locator, ServletRequest request)
    {
      this.locator = locator;
      this.request = request;
    }

  }

  /**
   * Bind the instance locator and request to the current thread as load context
   */
  static void bindLoadContext(InstanceLocator locator, ServletRequest request)
  {
    // Replaces any context already bound to this thread.
    LOAD_CONTEXT.set(new LoadContext(locator, request));
  }

  /**
   * Clear the ThreadLocal context
   */
  static void clearLoadContext()
  {
    // Uses remove rather than setting null, so that the thread holds no entry afterwards.
    LOAD_CONTEXT.remove();
  }

  // Returns the bound context only when it describes the same request as the key being loaded;
  // otherwise null.
  private static LoadContext matchingLoadContext(DispatcherRequest dispatcherRequest)
  {
    LoadContext context = LOAD_CONTEXT.get();
    return contextMatches(dispatcherRequest, context) ? context : null;
  }

  private static boolean contextMatches(DispatcherRequest dispatcherRequest, LoadContext context)
  {
    // With no bound context or no request there is nothing to compare against, so load falls back
    // to the key's own values.
    if (context == null || context.request == null)
    {
      return false;
    }
    // The context is rebuilt into a key in the same way choose builds one, so a match here relies
    // on DispatcherRequest equality.
    DispatcherRequest contextRequest = DispatcherRequest
        .builder(context.locator, context.request)
        .build();
    return dispatcherRequest.equals(contextRequest);
  }

}
