package oracle.dbtools.apex;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.errors.ForbiddenException;
import oracle.dbtools.http.errors.Reason;

/**
 * A cross origin request to the PL/SQL gateway from an origin it does not trust (403).
 */
public class PLSQLGatewayDoesNotSupportCORSException extends ForbiddenException {
  private static final long serialVersionUID = 1L;

  /**
   * @param request the refused request
   * @param cause the refusal of the cross origin check
   */
  public PLSQLGatewayDoesNotSupportCORSException(final ServletRequest request, final ForbiddenException cause) {
    super(Reason.reason("origin", new TranslatableMessage(ApexMessages.class, ApexMessages.ModApex_4,
        "The PL/SQL gateway does not accept cross origin requests from {0}", origin(request))));
    // The cross origin refusal is kept as a suppressed exception so its details stay attached.
    addSuppressed(cause);
  }

  private static String origin(final ServletRequest request) {
    return request instanceof HttpServletRequest ? ((HttpServletRequest) request).getHeader(HttpHeader.ORIGIN.text()) : null;
  }
}
