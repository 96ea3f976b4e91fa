package oracle.dbtools.auth;

import java.math.BigDecimal;
import java.security.Principal;

import oracle.dbtools.plugin.api.security.AuthenticationChallenge;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

/**
 * Binds a pre-authenticated request to one handler: only a {@link PARBasedPrincipal} issued for the
 * handler of the dispatched request is authorized.
 */
public class PARHandlerBindingConstraint implements AuthorizationConstraint {
    private final Number handlerId;

    /**
     * @param handlerId the id of the handler the request was dispatched to, null when unknown.
     */
    public PARHandlerBindingConstraint(final Number handlerId) {
        this.handlerId = handlerId;
    }

    /**
     * Ids are compared by numeric value, so a Long and a BigDecimal of the same value match.
     */
    @Override
    public boolean authorized(final Principal principal) {
        // An unknown handler id denies everyone, and so does any principal that is not a PAR
        // principal.
        if (handlerId == null || !(principal instanceof PARBasedPrincipal)) {
            return false;
        }
        final Number bound = ((PARBasedPrincipal) principal).handlerId();
        // compareTo ignores scale, so Long 42 and BigDecimal 42.0 match, whereas BigDecimal.equals
        // would reject them.
        return bound != null && new BigDecimal(bound.toString()).compareTo(new BigDecimal(handlerId.toString())) == 0;
    }

    @Override
    public AuthenticationChallenge[] challenges() {
        // No challenge is offered, so a principal that fails this constraint has nothing to
        // answer.
        return new AuthenticationChallenge[0];
    }

    @Override
    public String name() {
        // For example "PARHandlerBinding:42", or "PARHandlerBinding:null" when the id is unknown.
        return "PARHandlerBinding:" + handlerId;
    }

    @Override
    public String toString() {
        return name();
    }
}
