package oracle.dbtools.apex;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.http.errors.Reason;

/**
 * The procedure a PL/SQL gateway request names does not exist, or may not be called (404).
 */
public class ProcedureNotFoundException extends NotFoundException {
  private static final long serialVersionUID = 1L;

  /**
   * @param procedureName the procedure named by the request
   */
  public ProcedureNotFoundException(final String procedureName) {
    // The name fills the {0} of the message, so the 404 reason under the key "procedure" names
    // what was asked for.
    super(Reason.reason("procedure", new TranslatableMessage(ApexMessages.class, ApexMessages.ModApex_2,
        "The procedure named {0} could not be accessed", procedureName)));
  }
}
