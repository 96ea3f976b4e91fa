package oracle.dbtools.listener.icap;

import java.io.IOException;

/**
 * The virus scanner cannot be reached, or did not answer as expected.
 */
public class UnavailableException extends IOException {
  private static final long serialVersionUID = 1L;

  /**
   * @param message what went wrong
   * @param cause the failure, may be null
   */
  public UnavailableException(final String message, final Throwable cause) {
    // ICAPClient passes a null cause when the scanner answered with another status.
    super(message, cause);
  }
}
