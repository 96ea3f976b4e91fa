package oracle.dbtools.oauth.jwt.common;

import jakarta.json.JsonValue;

/**
 * An expected claim that a token may also meet with an array holding the expected value, as
 * tokens issued for several audiences carry "aud".
 */
public class JWTClaimArrayAware extends JWTClaim {

    public JWTClaimArrayAware(final String name, final JsonValue value) {
        super(name, value);
    }

    @Override
    boolean matches(final JWTClaim actual) {
        // Against an array, matching means membership: an expected "a" matches ["a","b"]. Any
        // other actual value falls back to equality.
        if (actual != null && actual.getValue().getValueType() == JsonValue.ValueType.ARRAY) {
            return actual.getValue().asJsonArray().contains(getValue());
        }
        return super.matches(actual);
    }
}
