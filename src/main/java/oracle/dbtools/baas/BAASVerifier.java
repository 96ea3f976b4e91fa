package oracle.dbtools.baas;

import jakarta.json.JsonObject;

import javax.servlet.http.HttpServletRequest;

/**
 * Verifies BAAS requests.
 */
public interface BAASVerifier {
  /**
   * Represents an exception during verification of a request. Unlike a generic {@link java.lang.Exception}, holds data
   * about what the HTTP error response should be, in case the request is rejected.
   */
  public static class Exception extends java.lang.Exception {
    /** The status code to pass to {@link BAAS.Response#onError}. */
    public final int statusCode;

    /** The JSON error object for the client, or {@code null}. */
    private final JsonObject clientErrorObject;

    /** The message to pass to {@link BAAS.Response#onError}. */
    private final String clientMessage;

    /**
     * Create an exception with a string message to be transformed using {@link BAAS.Response#onError}.
     */
    public Exception(int statusCode, String message) {
      // The raw message goes to the superclass unchanged, even when it is null.
      super(message);
      this.statusCode = statusCode;
      // A null message is replaced by a fixed text, so the client message is never null.
      this.clientMessage = message == null ? "Request rejected" : message;
      this.clientErrorObject = null;
    }

    /**
     * Create an exception with a {@link JsonObject} to be transformed into the client error.
     */
    public Exception(int statusCode, JsonObject errorObject) {
      // A JSON error object takes the place of a message; the exception keeps only a fixed generic
      // text as its message.
      super("Request rejected");
      this.statusCode = statusCode;
      this.clientMessage = "Request rejected";
      this.clientErrorObject = errorObject;
    }

    /** Returns {@code true} if we have a JSON error object for the client. */
    public boolean hasClientErrorObject() {
      return clientErrorObject != null;
    }

    /** Returns the JSON error object for the client, or {@code null}. */
    public JsonObject clientErrorObject() {
      return clientErrorObject;
    }

    /** Returns the string message to be returned to the client. */
    public String clientMessage() {
      return clientMessage;
    }

    /** Alias for {@link #hasClientErrorObject()}. */
    public boolean hasErrorObject() {
      return hasClientErrorObject();
    }

    /** Alias for {@link #clientErrorObject()}. */
    public JsonObject getErrorObject() {
      return clientErrorObject();
    }
  }

  /**
   * Verify a request. This may throw, but must throw {@link Exception} on any conventional verification failure.
   */
  public abstract void verify(HttpServletRequest request) throws Exception;
}
