package oracle.dbtools.common.config.db;

import java.sql.SQLException;

/**
 * A pool is configured to connect as a user it must not use.
 */
public class DisallowedPoolUserConfigurationException extends SQLException {
    private static final long serialVersionUID = 1L;

    /**
     * A SQLException, so it passes through every path that declares SQLException; build its
     * message with the helpers below.
     */
    public DisallowedPoolUserConfigurationException(final String message) {
        super(message);
    }

    /**
     * @param user the user
     * @return the message of a user that may not be a pool's user
     */
    public static String disallowedUser(final String user) {
        // Example: disallowedUser("HR") gives "The database user: HR is not allowed as the user of
        // a pool".
        return "The database user: " + user + " is not allowed as the user of a pool";
    }

    /**
     * @param user the user
     * @return the message of a user that does not exist
     */
    public static String userDoesNotExist(final String user) {
        return "The database user: " + user + " does not exist";
    }
}
