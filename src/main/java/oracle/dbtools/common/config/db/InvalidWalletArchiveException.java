package oracle.dbtools.common.config.db;

import java.sql.SQLException;

/**
 * A pool's wallet archive ({@code db.wallet.zip} or {@code db.wallet.zip.path}) is not readable or holds
 * nothing a connection can use.
 */
public class InvalidWalletArchiveException extends SQLException {
    private static final long serialVersionUID = 1L;

    private InvalidWalletArchiveException(final String message) {
        super(message);
    }

    /**
     * The only way to make one, so every instance carries the same fixed message.
     */
    public static InvalidWalletArchiveException invalid() {
        return new InvalidWalletArchiveException("The wallet archive is not valid");
    }
}
