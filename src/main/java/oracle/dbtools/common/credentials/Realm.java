package oracle.dbtools.common.credentials;

/**
 * A named set of users.
 */
public interface Realm {

    /**
     * @param name a user name
     * @return the user, or null when the realm has no such user
     */
    User user(String name);
}
