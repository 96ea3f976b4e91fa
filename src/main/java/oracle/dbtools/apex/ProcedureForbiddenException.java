package oracle.dbtools.apex;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.http.errors.ForbiddenException;
import oracle.dbtools.http.errors.Reason;

/**
 * The procedure a PL/SQL gateway request names is refused by the gateway's security settings (403).
 */
public class ProcedureForbiddenException extends ForbiddenException {
  private static final long serialVersionUID = 1L;

  /**
   * @param procedureName the procedure named by the request
   */
  public ProcedureForbiddenException(final String procedureName) {
    // The name is shown as the request gave it, including any "!" prefix.
    super(Reason.reason("procedure", new TranslatableMessage(ApexMessages.class, ApexMessages.ModApex_3,
        "The procedure named {0} may not be called", procedureName)));
  }
}
