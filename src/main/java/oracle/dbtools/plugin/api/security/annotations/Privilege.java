package oracle.dbtools.plugin.api.security.annotations;

/**
 * A named privilege and the roles that grant it.
 */
public interface Privilege {
    /**
     * The privilege name
     * @return the name
     */
    String name();

    /**
     * The roles that grant the privilege; none means any authenticated principal holds it
     * @return the roles
     */
    Iterable<String> roles();
}
