package oracle.dbtools.baas;

import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.annotations.Verifiers;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.plugin.api.di.InstanceLocator;
import oracle.dbtools.plugin.api.di.InstanceProvider;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;
import oracle.dbtools.plugin.api.types.TypeDependencyNotAvailableException;
import oracle.dbtools.plugin.api.types.TypeQualifier;

/**
 *<p>
 *  Base class for BAAS operation servlets which handles verifiers attached to the
 *  servlet classes via the attributeVerifier field and the {@link Verifiers} annotation, as well as the
 *  <b>project</b> attribute which is set to the BAAS.Project "object" for the request.
 */
public abstract class BAASOperationServlet extends HttpServletBase
{
  protected final PathTemplates  pathTemplates;
  protected final Log            log;
  protected final Connection     conn;
  protected BAAS.Project         project; // Current project

  protected final ArrayList<BAASVerifier> attributeVerifier;

  protected BAASOperationServlet(Connection conn, Log log, PathTemplates pathTemplates)
  {
    this.conn = conn;
    this.log = log;
    this.pathTemplates = pathTemplates;
    this.attributeVerifier = new ArrayList<BAASVerifier>();
  }

  @Override
  protected void service( HttpServletRequest req, HttpServletResponse resp ) throws ServletException, IOException
  {
    PathTemplateMatch matched = pathTemplates.matchedTemplate( req );
    String projectId = matched.parameters().get( "project_id" );

    // A new Project is built for every request from the project_id path parameter and stored in a
    // field shared by all requests to this servlet instance.
    this.project = new BAAS.Project( conn, log, projectId );

    // An inaccessible project is reported as 404, not 403, so its existence is not revealed.
    if ( !project.checkAccess() )
    {
      BAAS.Response.onError( resp, 404, BAASErrorMessages.PROJECT_NOT_FOUND );
      return;
    }

    // Paths under "/_/baas-services/" also require the OWNER role; failure is again a 404.
    if ( matched.pattern() != null
         && matched.pattern().startsWith( "/_/baas-services/" )
         && !BAASProjectRoleAccess.canAccess( project, BAASProjectRoleAccess.Permission.OWNER ) )
    {
      BAAS.Response.onError( resp, 404, BAASErrorMessages.PROJECT_NOT_FOUND );
      return;
    }

    // Set before the verifiers run so they and the handlers can read the project from the request.
    req.setAttribute( BAAS.Project.REQUEST_ATTRIBUTE, project );

    try
    {
      assertVerifiers( req );
    }
    catch ( BAASVerifier.Exception e )
    {
      // Prefer structured error body when present.
      if ( e.hasClientErrorObject( ) )
      {
        BAAS.Response.onError( resp, e.statusCode, e.clientErrorObject( ) );
        return;
      }
      BAAS.Response.onError( resp, e.statusCode, e.clientMessage( ) );
      return;
    }

    // Dispatch to the HTTP method handlers of the subclass
    super.service( req, resp );
  }

  /**
   * Annotated verifiers run first, then those added with addVerifier; the first one that throws
   * stops the request.
   */
  private void assertVerifiers( HttpServletRequest req ) throws BAASVerifier.Exception
  {
    List<BAASVerifier> verifiers = new ArrayList<BAASVerifier>();

    List<BAASVerifier> annotated = resolveAnnotatedVerifiers( req );
    if ( annotated != null )
      verifiers.addAll( annotated );

    if ( attributeVerifier != null  )
      verifiers.addAll( attributeVerifier );

    for ( BAASVerifier v : verifiers )
      v.verify( req );
  }

  /**
   * <p>
   * Resolve verifiers declared with {@link Verifiers} on this servlet class.
   * </p>
   * <p>
   * Each named verifier is instantiated through the request {@link Services}, falling back to the DI
   * {@link InstanceLocator} captured from the request. Verifiers that cannot be instantiated are
   * logged and skipped.
   * </p>
   *
   * @param req
   *          request
   * @return list of resolved, non-null verifier instances
   */
  private List<BAASVerifier> resolveAnnotatedVerifiers( HttpServletRequest req )
  {
    Verifiers ann = getClass( ).getAnnotation( Verifiers.class );
    ArrayList<BAASVerifier> result = new ArrayList<>( );
    if ( ann == null )
      return result;

    Services requestScope = (Services) req.getAttribute( Services.SERVICES_ATTRIBUTE );
    InstanceLocator locator = (InstanceLocator) req.getAttribute( InstanceLocator.INSTANCE_LOCATOR_ATTRIBUTE );

    for ( Class<? extends BAASVerifier> type : ann.value( ) )
    {
      // Request scope is tried first; a failure there is only logged at finest level and the
      // locator is tried next.
      BAASVerifier instance = null;
        if ( requestScope != null )
        {
          try
          {
            instance = (BAASVerifier) requestScope.newInstance( type );
          }
          catch ( RuntimeException e )
          {
            log.finest( e );
          }
        }

        if ( instance == null && locator != null )
        {
          try
          {
            InstanceProvider<? extends BAASVerifier> provider = locator.select( TypeQualifier.type( type ) );
            // An unavailable provider leaves instance null, which leads to the warning below.
            if ( provider.isAvailable( ) )
              instance = provider.get( );
          }
          catch ( TypeDependencyNotAvailableException e )
          {
            log.finest( e );
          }
        }

        if ( instance != null )
          result.add( instance );
        else
        {
          // A verifier that cannot be created is skipped, so the request goes on without that
          // check.
          log.warning( "Unable to instantiate BAASVerifier " + type.getName( ) );
        }
      }

    return result;
  }

  /**
   * Not synchronised; verifiers should be added before the servlet serves requests.
   */
  public void addVerifier( BAASVerifier verifier )
  { attributeVerifier.add( verifier ); }
}
