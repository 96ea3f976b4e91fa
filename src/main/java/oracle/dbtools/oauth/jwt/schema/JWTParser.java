package oracle.dbtools.oauth.jwt.schema;

import java.security.SignatureException;

import oracle.dbtools.auth.jwt.InvalidTimeValueException;
import oracle.dbtools.oauth.jwt.common.InvalidJWKStateException;
import oracle.dbtools.oauth.jwt.common.InvalidJWTException;
import oracle.dbtools.oauth.jwt.common.JWTClaim;
import oracle.dbtools.oauth.jwt.common.JWTClaimsSet;

/**
 * Turns a compact JSON Web Token into its verified claims.
 */
public interface JWTParser {

    /**
     * @param token the compact token.
     * @return the claims of the token, signature, time and expected claims verified.
     * @throws InvalidTimeValueException when the token is not valid at this time.
     * @throws JWTClaim.InvalidJWTClaimsException when the claims are malformed or unexpected.
     * @throws InvalidJWTException when the text is not a token this parser reads.
     * @throws InvalidJWKStateException when no key for the token is known.
     * @throws SignatureException when the signature does not verify.
     */
    JWTClaimsSet parse(String token) throws InvalidTimeValueException, JWTClaim.InvalidJWTClaimsException, InvalidJWTException, InvalidJWKStateException, SignatureException;
}
