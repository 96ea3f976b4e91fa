package oracle.dbtools.http.auth.external;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.http.cors.CrossOriginRequests;
import oracle.dbtools.http.errors.ForbiddenException;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

@Deprecated(since = "26.1.1", forRemoval = true)
@Provides
public class HttpHeaderSession implements ExternalSessionVerifier {

  private final CrossOriginRequests cors;

  private final ExternalSessionCrossOriginSharingConstraints crossOriginSharingConstraints;

  private final Log log;

  private final RoleBasedPrincipals principals;

  private final String rolesHeader;

  private final String unauthenticatedUser;

  private final String userHeader;

    @Deprecated
  HttpHeaderSession(Log log, RoleBasedPrincipals principals, CrossOriginRequests cors, String userHeader,
      String rolesHeader, ExternalSessionCrossOriginSharingConstraints crossOriginSharingConstraints,
      String unauthenticatedUser) {
    this.log = log;
    this.principals = principals;
    this.cors = cors;
    this.userHeader = userHeader;
    this.rolesHeader = rolesHeader;
    this.crossOriginSharingConstraints = crossOriginSharingConstraints;
    this.unauthenticatedUser = unauthenticatedUser;
  }

  @Deprecated
  @Inject
  HttpHeaderSession(Log log, RoleBasedPrincipals principals, CrossOriginRequests cors,
      @Optional @Named("security.externalUserHeader") String userHeader,
      @Optional @Named("security.externalRolesHeader") String rolesHeader,
      @Optional @Named("security.externalSessionTrustedOrigins") String allowedOrigins,
      @Optional @Named("security.externalUnauthenticatedUser") String unauthenticatedUser) {
    // The user header setting is always replaced with null after a warning, so externalPrincipal
    // always returns null through this constructor.
    this(log, principals, cors, ignoreUnsupportedExternalUserHeader(log, userHeader), rolesHeader, crossOriginSharingConstraints(allowedOrigins), unauthenticatedUser);
  }

/**
   * Determine the user principal based on the request headers of an unauthenticated request. The user and roles come
   * from the user header and roles headers. The user header must have a value other than the unauthenticated user.
   * Either or both the user and roles headers can be missing. If the user header is missing or has the unauthenticated
   * user, there is no user identified so null is returned. If the request origin is not a member of the trusted
   * origins, null is returned as well.
   *
   * @param request the request to interrogate for external session information.
   * @return the user principal from the session headers, or null.
   */
  @Deprecated
  @Override
  public RoleBasedPrincipal externalPrincipal(final HttpServletRequest request) {

    // must specify the user header and have a value; null or empty value is assumed to mean no external session
    if (!NullOrEmpty.nullOrEmpty(userHeader)) {
      String user = request.getHeader(userHeader);
      // Exclude the un-authenticated-user
      if (!NullOrEmpty.nullOrEmpty(user)) {
        // A user equal to the configured unauthenticated user is treated as no session. A null
        // unauthenticatedUser never matches.
        if (!user.equals(unauthenticatedUser)) {
          String[] roles = new String[0];
          // optional roles header input
          if (!NullOrEmpty.nullOrEmpty(rolesHeader)) {
            String text = request.getHeader(rolesHeader);
            // With no roles header configured, the principal is built with an empty role list.
            roles = Text.commaDelimited(text);
          }
          try {
            // The origin is checked before the principal is built, so an untrusted origin gets
            // null rather than an authenticated principal.
            cors.validateRequest(crossOriginSharingConstraints, request);
            RoleBasedPrincipal principal = principals.builder(user).add(roles).build();
            if (log.isLoggable(Level.FINE)) {
              log.fine("Authenticated external user as: " + principal);
            }
            return principal;
          } catch (ForbiddenException e) {
            // if origin was not trusted, do not authenticate user.
            log.fine("Not authenticating external user: " + user
                + " because the request origin is not a member of the trusted origins specified by the security.externalSessionTrustedOrigins setting");
          }
        }
      }
    }
    return null;
  }

  private static final ExternalSessionCrossOriginSharingConstraints crossOriginSharingConstraints(String allowedOrigins) {
    // A null or empty setting is passed through Text.commaDelimited unchanged; what that yields
    // decides which origins are trusted.
    return new ExternalSessionCrossOriginSharingConstraints(Text.commaDelimited(allowedOrigins));
  }

    @Deprecated
    static final String EXTERNAL_USER_HEADER_NOT_SUPPORTED = "The setting security.externalUserHeader is not supported and will be ignored.";

    private static String ignoreUnsupportedExternalUserHeader(Log log, String userHeader) {
        if (!NullOrEmpty.nullOrEmpty(userHeader)) {
            log.warning(EXTERNAL_USER_HEADER_NOT_SUPPORTED);
        }
        return null;
    }

}
