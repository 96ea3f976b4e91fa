/*
 * Wraps a parent callback handler so that the username and password request parameters of the
 * current HTTP request become the offered credentials. The lookup happens once, in the
 * constructor, and handle never answers a callback itself; when the parent cannot supply the
 * request, the parent handler is used unchanged.
 */
package oracle.dbtools.oauth;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.HttpServletRequestCallback;
import oracle.dbtools.http.auth.CallbackHandlerBase;
import oracle.dbtools.http.auth.UserNamePasswordHandler;

class ResourceOwnerCredentialsHandler extends CallbackHandlerBase {
  ResourceOwnerCredentialsHandler(CallbackHandler parent) {
    super(extractCredentials(parent));
  }

  @Override
  protected boolean handle(Callback callback) {
    // always not handled, nothing to handle here, work is done in ctor
    return false;
  }

  private static CallbackHandler extractCredentials(CallbackHandler parent) {
    HttpServletRequestCallback cb = new HttpServletRequestCallback();
    if(callback(parent, new Callback[] { cb })) {
      HttpServletRequest request = cb.getRequest();
      String username = request.getParameter("username");
      String password = request.getParameter("password");
      // A missing password parameter becomes an empty array rather than null, while a missing
      // username stays null.
      char[] passwordChars = password == null ? new char[0] : password.toCharArray();
      return new UserNamePasswordHandler(parent, username, passwordChars);
    }
    return parent;
  }
}
