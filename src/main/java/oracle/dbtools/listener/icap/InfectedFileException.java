package oracle.dbtools.listener.icap;

import java.io.IOException;

/**
 * The virus scanner found an uploaded file infected.
 */
public class InfectedFileException extends IOException {
  /**
   * Being an IOException, it is also caught by any handler for IOException.
   */
  private static final long serialVersionUID = 1L;

  /**
   * @param message what the scanner reported
   */
  public InfectedFileException(final String message) {
    super(message);
  }
}
