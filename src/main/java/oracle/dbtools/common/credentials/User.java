package oracle.dbtools.common.credentials;

import oracle.dbtools.core.secrets.TextSecret;

/**
 * A user of a {@link Realm}.
 */
public interface User {

    /**
     * @param password a password
     * @return true when the password is the user's
     */
    boolean validate(TextSecret password);

    /**
     * @param role a role name
     * @return true when the user has the role
     */
    boolean isInRole(String role);
}
