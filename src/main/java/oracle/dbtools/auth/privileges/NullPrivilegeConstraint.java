package oracle.dbtools.auth.privileges;

import java.security.Principal;
import java.util.Collections;

import oracle.dbtools.plugin.api.security.AuthenticationChallenge;

/**
 * The constraint of a resource that requires no privilege: it authorizes everyone, including
 * requests with no principal.
 */
public class NullPrivilegeConstraint implements PrivilegeConstraint {

    @Override
    public boolean authorized(final Principal principal) {
        // True even for a null principal, unlike AnnotationPrivilegeConstraint, which refuses one.
        return true;
    }

    @Override
    public AuthenticationChallenge[] challenges() {
        return new AuthenticationChallenge[0];
    }

    @Override
    public String name() {
        // The empty name matches what PrivilegeConstraintsProvider treats as no privilege.
        return "";
    }

    @Override
    public Iterable<String> roles() {
        return Collections.emptyList();
    }

    @Override
    public String toString() {
        return "NullPrivilegeConstraint";
    }
}
