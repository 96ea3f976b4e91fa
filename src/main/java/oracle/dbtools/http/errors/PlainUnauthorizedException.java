package oracle.dbtools.http.errors;

import java.util.ArrayList;
import java.util.List;

/**
 * A 401 whose HTML error page offers no sign-in link, e.g. when the request's authentication
 * scheme does not suit the route.
 */
public class PlainUnauthorizedException extends UnauthorizedException {
    private static final long serialVersionUID = 1L;

    public PlainUnauthorizedException(final UnauthorizedException e) {
        // Cause, challenges and reasons are taken from the given exception; only the type changes.
        super(e.getCause(), e.challenges(), reasons(e));
    }

    private static Reason[] reasons(final UnauthorizedException e) {
        List<Reason> reasons = new ArrayList<>();
        for (oracle.dbtools.common.errors.Reason reason : e.reasons()) {
            // Reasons of this package's type keep their sanitized text; base-type ones are copied
            // with the full text as sanitized text.
            reasons.add(Reason.wrap(reason));
        }
        return reasons.toArray(new Reason[0]);
    }
}
