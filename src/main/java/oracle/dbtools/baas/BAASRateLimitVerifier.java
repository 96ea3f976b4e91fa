/*
 * Checks each request against a database-side rate limit before the operation runs. verify() picks
 * an operation name from the requesttype parameter or from an add-user URI, then gathers the email
 * and client addresses. It runs one PL/SQL block that calls the rate-limit procedure for the
 * project read from the session context. Any status other than 200 becomes a
 * BAASVerifier.Exception carrying that status and a fixed error body.
 */
package oracle.dbtools.baas;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

@Provides
public class BAASRateLimitVerifier implements BAASVerifier
{
  private final Connection conn;
  private final Log        log;
  private static final String EMAIL_PARAM = "email";
  private static final String ERROR_PARAM = "error";
  private static final String REQUEST_TYPE_PARAM = "requesttype";
  private static final String ADD_USER_OPERATION = "adduser";

  private static final String ADD_USER_URI_SUFFIX = "/useradd";

  private static final String X_FORWARDED_FOR_HEADER = "X-Forwarded-For";

  /**
   * Inputs 1 to 4 are the operation, email, remote address and X-Forwarded-For; outputs 5 and 6
   * are the status and the response text. The project id comes from BAAS_PROJECT_CTX on the
   * connection rather than from a bind.
   */
  private static final String ENFORCE_RATE_LIMIT_PLSQL =
    "declare\n"
      + "  p_response json_object_t;\n"
      + "  status number;\n"
      + "begin\n"
      + "  BAASSYS.DBMS_BAAS.OBAAS_ENFORCE_RATE_LIMIT(sys_context('BAAS_PROJECT_CTX', 'project_id'), ?, ?, ?, ?, status, p_response);\n"
      + "  ? := status;\n"
      + "  ? := case when p_response is null then null else p_response.stringify end;\n"
      + "end;\n";


  @Inject
  public BAASRateLimitVerifier( Connection conn, Log log )
  { 
    this.conn = conn; 
    this.log = log; 
  } 

  @Override
  public void verify( HttpServletRequest req ) throws BAASVerifier.Exception
  {
    // X-Forwarded-For is passed on as sent, next to the socket address, and may be null.
    PLSQLResponse result = enforceRateLimit( getOperation( req ), getEmail( req ), req.getRemoteAddr( ),
                                             req.getHeader( X_FORWARDED_FOR_HEADER ) );

    if ( result.getStatusCode( ) != HttpServletResponse.SC_OK )
      throw new BAASVerifier.Exception( result.getStatusCode( ), result.getResponse( ) );
  }

  private static String getOperation( HttpServletRequest req ) throws BAASVerifier.Exception
  {
    // The requesttype parameter wins over the URI, so a /useradd request with requesttype=resetpwd
    // is limited as reset; a request with neither gets a 400.
    String requestType = req.getParameter( REQUEST_TYPE_PARAM );
    if ( requestType != null )
      return mapOperation( requestType );

    if ( isAddUserRequest( req ) )
      return ADD_USER_OPERATION;

    throw new BAASVerifier.Exception( HttpServletResponse.SC_BAD_REQUEST,
                                      BAASErrorMessages.RATE_LIMIT_OPERATION_UNAVAILABLE );
  }

  private static String getEmail( HttpServletRequest req )
  {
    // Add-user requests pass a null email even when an email parameter is present.
    if ( isAddUserRequest( req ) )
      return null;

    return req.getParameter( EMAIL_PARAM );
  }

  private PLSQLResponse enforceRateLimit( String operation, String email, String remoteAddress, 
                                          String xForwardedFor ) throws BAASVerifier.Exception
  {
    try ( CallableStatement stmt = conn.prepareCall( ENFORCE_RATE_LIMIT_PLSQL ) )
    {
      stmt.setString( 1, operation );
      setNullableString( stmt, 2, email );
      setNullableString( stmt, 3, remoteAddress );
      setNullableString( stmt, 4, xForwardedFor );
      stmt.registerOutParameter( 5, Types.INTEGER );
      stmt.registerOutParameter( 6, Types.CHAR );
      stmt.execute( );

      // A NULL status reads as 0 and so counts as rejected. The body is built here from the status
      // rather than read back from parameter 6; for example, a status of 429 yields
      // {"error":"Request rate limit exceeded"}.
      int status = stmt.getInt( 5 );
      JsonObject response = null;
      if ( status != HttpServletResponse.SC_OK )
        response = Json.createObjectBuilder( )
                       .add( ERROR_PARAM, BAASErrorMessages.REQUEST_RATE_LIMIT_EXCEEDED )
                       .build( );

      return new PLSQLResponse( status, response );
    }
    catch ( SQLException e )
    {
      // Logs only SQLState and vendor code, then maps the failure to 500, so the request is
      // rejected rather than let through.
      log.warning( "Failed to enforce BAAS request rate limit: SQLState=" + e.getSQLState( ) + ", vendorCode="
                   + e.getErrorCode( ) );
      throw new BAASVerifier.Exception( HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                                        BAASErrorMessages.RATE_LIMIT_ENFORCEMENT_FAILED );
    }
  }

  private static void setNullableString( CallableStatement stmt, int parameterIndex, String value )
    throws SQLException
  {
    if ( value == null )
      stmt.setNull( parameterIndex, Types.VARCHAR );
    else
      stmt.setString( parameterIndex, value );
  }

  private static String mapOperation( String requestType ) throws BAASVerifier.Exception
  {
    // Only verifyemail and resetpwd are accepted, mapped to verify and reset; any other value is
    // rejected with 400.
    if ( "verifyemail".equals( requestType ) )
      return "verify";

    if ( "resetpwd".equals( requestType ) )
      return "reset";

    throw new BAASVerifier.Exception( HttpServletResponse.SC_BAD_REQUEST,
                                      BAASErrorMessages.INVALID_REQUEST_TYPE );
  }

  private static boolean isAddUserRequest( HttpServletRequest req )
  {
    String requestUri = req.getRequestURI( );
    return requestUri != null && requestUri.endsWith( ADD_USER_URI_SUFFIX );
  }
}
