package oracle.dbtools.oauth.jwt.common;

import jakarta.json.JsonNumber;
import jakarta.json.JsonValue;

import java.time.Instant;
import java.util.Optional;

import oracle.dbtools.auth.jwt.InvalidTimeValueException;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Checks the time claims of a token (seconds since the epoch) against the current time: "iat" and
 * "nbf" must not lie ahead of it by more than the allowed skew, "exp" plus the skew must lie
 * ahead of it, and when an allowed age is enabled "iat" must lie within that age. A disabled skew
 * allows no tolerance; a disabled age is not checked.
 */
public class JWTTimeClaimsVerifier {
    private final TimeDuration allowedSkew;
    private final TimeDuration allowedAge;
    private final Log log;

    public JWTTimeClaimsVerifier(final TimeDuration allowedSkew, final TimeDuration allowedAge, final Log log) {
        this.allowedSkew = allowedSkew;
        this.allowedAge = allowedAge;
        this.log = log;
    }

    /**
     * @return the time the claims are checked against.
     */
    protected Instant currentTime() {
        // Subclasses can override this to check against a fixed time.
        return Instant.now();
    }

    /**
     * @param claims the claims of the token.
     * @throws InvalidTimeValueException when the token is not valid at the current time.
     * @throws JWTClaim.InvalidJWTClaimsException when a time claim is not a number.
     */
    public void verify(final JWTClaimsSet claims) throws JWTClaim.InvalidJWTClaimsException {
        final Long issuedAt = seconds(claims, "iat");
        final Long notBefore = seconds(claims, "nbf");
        final Long expiresAt = seconds(claims, "exp");
        // Claims are in seconds and the clock is in milliseconds, so each claim is multiplied by
        // 1000 below.
        final long now = currentTime().toEpochMilli();
        // Example: a 60 second skew gives 60000 ms. A null or disabled skew gives 0.
        final long skew = allowedSkew != null && allowedSkew.enabled() ? allowedSkew.toMillis() : 0;

        // Only the first failing check is reported, so the order of the checks decides the
        // message.
        final String failure;
        // The comparison is strict, so an iat of exactly now plus the skew still passes.
        if (issuedAt != null && issuedAt * 1000 > now + skew) {
            failure = "JSON Web Token issued in the future";
        } else if (notBefore != null && notBefore * 1000 > now + skew) {
            failure = "JSON Web Token presented too early";
        } else if (expiresAt != null && expiresAt * 1000 + skew <= now) {
            failure = "JSON Web Token has expired";
        } else if (allowedAge != null && allowedAge.enabled() && issuedAt != null && issuedAt * 1000 <= now - allowedAge.toMillis()) {
            failure = "JSON Web Token was issued too long ago";
        } else {
            return;
        }
        log.info(failure);
        // The reason is only logged. The exception carries no message.
        throw new InvalidTimeValueException();
    }

    private static Long seconds(final JWTClaimsSet claims, final String name) throws JWTClaim.InvalidJWTClaimsException {
        final Optional<JWTClaim> claim = claims.getJWTClaim(name);
        // Absent or JSON null time claims skip their checks, so none of iat, nbf and exp is
        // required here.
        if (claim.isEmpty() || claim.get().hasNullValue()) {
            return null;
        }
        if (claim.get().getValue().getValueType() != JsonValue.ValueType.NUMBER) {
            throw new JWTClaim.InvalidJWTClaimsException("JSON Web Token Validation Error: Claim " + name + " is not a number");
        }
        // longValue truncates a fraction: 1.9 reads as 1.
        return ((JsonNumber) claim.get().getValue()).longValue();
    }
}
