package oracle.dbtools.standalone;

import java.io.IOException;

/**
 * The standalone server could not be configured or started; the message is the text of a
 * {@link StandaloneMessages} key.
 */
public class StandaloneException extends IOException {
    private static final long serialVersionUID = 1L;

    /**
     * Constructor
     * @param messageId the message key
     * @param cause the cause, or null
     * @param arguments the message arguments
     */
    public StandaloneException(String messageId, Throwable cause, Object... arguments) {
        // The key is formatted here with its arguments, so getMessage() already holds the final
        // text, not the key.
        super(StandaloneMessages.format(messageId, arguments), cause);
    }
}
