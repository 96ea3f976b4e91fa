package oracle.dbtools.baas.email;

import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAASVerifier;
import oracle.dbtools.common.validation.IllegalArgumentChecker;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Requires the {@code email} query parameter to be an e-mail address: one '@' with a local part
 * and a dotted domain, and no blanks.
 */
@Provides
public class BAASEmailVerifier implements BAASVerifier {
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s.]+(\\.[^@\\s.]+)+");

    @Override
    public void verify(HttpServletRequest req) throws BAASVerifier.Exception {
        String email = req.getParameter("email");
        try {
            // Null or empty input is rejected before matching, so the matcher never receives null.
            IllegalArgumentChecker.ifNullOrEmptyThrowIAE(email);
            if (!EMAIL.matcher(email).matches()) {
                throw new IllegalArgumentException("is not a valid e-mail address");
            }
        } catch (IllegalArgumentException e) {
            // Every failure is answered with 400, and the check's message follows "email ".
            throw new BAASVerifier.Exception(HttpServletResponse.SC_BAD_REQUEST, "email " + e.getMessage());
        }
    }
}
