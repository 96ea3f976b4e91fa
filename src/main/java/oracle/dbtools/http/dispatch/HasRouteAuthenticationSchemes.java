package oracle.dbtools.http.dispatch;

import java.util.List;

import oracle.dbtools.plugin.api.http.annotations.HTTPAuthenticationScheme;

/**
 * Provides HTTP authentication schemes
 */
public interface HasRouteAuthenticationSchemes
{
  /**
   * HTTP authentication schemes of the route.
   *
   * @return the authentication schemes
   */
  public List<HTTPAuthenticationScheme> authenticationSchemes();
}
