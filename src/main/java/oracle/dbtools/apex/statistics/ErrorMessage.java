package oracle.dbtools.apex.statistics;

import java.util.Date;

/**
 * An error the PL/SQL gateway met while serving a request, as kept by {@link Statistics}.
 */
public final class ErrorMessage {
  private final Date date;
  private final String message;

  /**
   * Only code in this package creates these; Statistics keeps the most recent KEPT of them.
   */
  ErrorMessage(final Date date, final String message) {
    this.date = date;
    this.message = message;
  }

  /**
   * @return when the error happened
   */
  public Date getDate() {
    return date;
  }

  /**
   * @return the description of the error
   */
  public String getMessage() {
    return message;
  }
}
