package oracle.dbtools.common.wallet;

import java.io.IOException;

/**
 * A wallet entry is missing or cannot be read.
 */
public class WalletException extends IOException {

    /**
     * As an IOException, it is caught by callers that already handle I/O failures.
     */
    private static final long serialVersionUID = 1L;

    public WalletException(final String message) {
        super(message);
    }
}
