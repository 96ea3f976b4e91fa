package oracle.dbtools.oauth.jwt.common;

import java.security.SignatureException;

/**
 * Verifies the signature of a compact JSON Web Token against the key it names.
 */
public interface JWTVerifier {

    /**
     * @param token the compact token.
     * @return the key state that verified the token and its payload.
     * @throws InvalidJWTException when the text is not a token this verifier can read.
     * @throws InvalidJWKStateException when no key of the identifier the token names is known.
     * @throws SignatureException when the signature does not verify.
     */
    JWTState parse(String token) throws SignatureException, InvalidJWTException, InvalidJWKStateException;

    /**
     * Reloads the keys, e.g. after they may have been rotated.
     */
    void refreshJWKState();
}
