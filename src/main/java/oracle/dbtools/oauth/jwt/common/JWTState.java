package oracle.dbtools.oauth.jwt.common;

import jakarta.json.JsonObject;

/**
 * A token whose signature was verified: the key state that verified it and its payload.
 */
public class JWTState {
    private final JWKState jwkState;
    private final JsonObject payload;

    /**
     * Pairs the payload with the key state that verified its signature. Neither argument is
     * checked for null.
     */
    public JWTState(final JWKState jwkState, final JsonObject payload) {
        this.jwkState = jwkState;
        this.payload = payload;
    }

    public JWKState getJWKState() {
        return jwkState;
    }

    public JsonObject getPayload() {
        return payload;
    }
}
