package oracle.dbtools.oauth.jwt.common;

import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import oracle.dbtools.common.validation.IllegalArgumentChecker;

/**
 * One claim of a token payload: its name and its JSON value. An expected claim matches an
 * actual claim of the same name when the values are equal.
 */
public class JWTClaim {
    private final String name;
    private final JsonValue value;

    /**
     * @param name the claim name. Required.
     * @param value the JSON value; null is taken as JSON null.
     */
    public JWTClaim(final String name, final JsonValue value) {
        // The name must be non-empty, because claims are looked up by name.
        IllegalArgumentChecker.ifNullOrEmptyThrowIAE(name);
        this.name = name;
        // Storing JSON null in place of null keeps value non-null. matches() can then call equals
        // on it, and hasNullValue() covers both forms.
        this.value = value == null ? JsonValue.NULL : value;
    }

    public String getName() {
        return name;
    }

    public JsonValue getValue() {
        return value;
    }

    public boolean hasNullValue() {
        return JsonValue.NULL.equals(value);
    }

    /**
     * @return the text of a string claim, null for a JSON null.
     * @throws InvalidJWTClaimsException when the value is neither a string nor null.
     */
    public String getStringValue() throws InvalidJWTClaimsException {
        if (hasNullValue()) {
            return null;
        }
        // Numbers, booleans, arrays and objects are rejected rather than turned into text.
        if (value.getValueType() != JsonValue.ValueType.STRING) {
            throw new InvalidJWTClaimsException("JSON Web Token Validation Error: Claim " + name + " is not a string");
        }
        return ((JsonString) value).getString();
    }

    /**
     * @param actual the claim of the token, null when the token lacks it.
     * @return true when the token's claim satisfies this expected claim.
     */
    boolean matches(final JWTClaim actual) {
        // A missing claim never matches, even when the expected value is JSON null. A claim
        // present as JSON null does match an expected JSON null.
        return actual != null && value.equals(actual.value);
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }

    /**
     * Thrown when the claims of a token are malformed or do not meet what is expected.
     */
    public static class InvalidJWTClaimsException extends Exception {

        public InvalidJWTClaimsException(final String message) {
            super(message);
        }

        private static final long serialVersionUID = 1L;
    }
}
