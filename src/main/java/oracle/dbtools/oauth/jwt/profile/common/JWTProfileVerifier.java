/*
 * Splits a compact token into header, payload and signature parts, then reads the header to choose
 * a JCA signature algorithm and a key identifier. It asks the key state provider for the state
 * holding that key and checks the signature over the first two parts before the payload is
 * decoded. Malformed text or headers raise InvalidJWTException, an unknown key raises
 * InvalidJWKStateException, and a key that does not fit or a signature that fails raises
 * SignatureException.
 */
package oracle.dbtools.oauth.jwt.profile.common;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Base64;
import java.util.Map;

import oracle.dbtools.oauth.jwt.common.InvalidJWKStateException;
import oracle.dbtools.oauth.jwt.common.InvalidJWTException;
import oracle.dbtools.oauth.jwt.common.JWK;
import oracle.dbtools.oauth.jwt.common.JWKIdentifier;
import oracle.dbtools.oauth.jwt.common.JWKState;
import oracle.dbtools.oauth.jwt.common.JWKStateProvider;
import oracle.dbtools.oauth.jwt.common.JWTState;
import oracle.dbtools.oauth.jwt.common.JWTVerifier;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Verifies a token signed with RS256, RS384 or RS512 against the key of its header's "x5t" and
 * "kid" in the key state of the profile in force. The payload is read only once the signature is
 * verified.
 */
public class JWTProfileVerifier implements JWTVerifier {
    private final JWKStateProvider jwkStateProvider;
    private final Log log;

    public JWTProfileVerifier(final JWKStateProvider jwkStateProvider, final Log log) {
        this.jwkStateProvider = jwkStateProvider;
        this.log = log;
    }

    @Override
    public JWTState parse(final String token) throws SignatureException, InvalidJWTException, InvalidJWKStateException {
        // The limit of -1 keeps trailing empty strings, so "a.b." splits into three parts with an
        // empty third part and is refused, not read as two parts.
        final String[] parts = token.trim().split("[.]", -1);
        if (parts.length != 3 || parts[0].isEmpty() || parts[1].isEmpty() || parts[2].isEmpty()) {
            throw new InvalidJWTException("JSON Web Token does not have exactly 3 non empty parts");
        }
        final JsonObject header = decode(parts[0]);
        final String algorithm = text(header, "alg");
        // Any alg outside the map, such as "none" or "HS256", maps to null and is refused. A
        // header with no alg gives null and the same message.
        final String signatureAlgorithm = algorithm == null ? null : SIGNATURE_ALGORITHMS.get(algorithm);
        if (signatureAlgorithm == null) {
            throw new InvalidJWTException("JSON Web Token specifies an unsupported algorithm: " + algorithm);
        }
        final JWKIdentifier jwkIdentifier = new JWKIdentifier(text(header, "x5t"), text(header, "kid"));
        // Both lookups can fail. The provider may find no state holding the identifier, and the
        // state it returns may still lack the key.
        final JWKState jwkState = jwkStateProvider.get(jwkIdentifier)
                .orElseThrow(() -> new InvalidJWKStateException("No JSON Web Key state holds " + jwkIdentifier));
        final JWK jwk = jwkState.getJWK(jwkIdentifier)
                .orElseThrow(() -> new InvalidJWKStateException("No JSON Web Key for " + jwkIdentifier));
        // A key that declares its own alg must equal the token's alg exactly. A key with no alg
        // accepts any of the three supported algorithms.
        if (jwk.getAlgorithm() != null && !jwk.getAlgorithm().equals(algorithm)) {
            throw new SignatureException("The JSON Web Key " + jwkIdentifier + " is not meant for " + algorithm);
        }
        if (!verified(parts, signatureAlgorithm, jwk)) {
            log.fine("JSON Web Token signature failed verification against " + jwkIdentifier);
            throw new SignatureException("JSON Web Token signature failed verification");
        }
        return new JWTState(jwkState, decode(parts[1]));
    }

    @Override
    public void refreshJWKState() {
        jwkStateProvider.refreshJWKState();
    }

    private static boolean verified(final String[] parts, final String signatureAlgorithm, final JWK jwk) throws SignatureException {
        try {
            final Signature signature = Signature.getInstance(signatureAlgorithm);
            signature.initVerify(jwk.getPublicKey());
            // The signing input is the encoded header and payload text exactly as sent, joined by
            // a dot, not the decoded JSON.
            signature.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
            return signature.verify(Base64.getUrlDecoder().decode(parts[2]));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new SignatureException("JSON Web Token signature can not be verified: " + e.getMessage(), e);
        }
    }

    private static JsonObject decode(final String part) throws InvalidJWTException {
        try (JsonReader reader = Json.createReader(new StringReader(new String(Base64.getUrlDecoder().decode(part), StandardCharsets.UTF_8)))) {
            return reader.readObject();
        } catch (RuntimeException e) {
            throw new InvalidJWTException("JSON Web Token part is not a Base64 URL encoded JSON object", e);
        }
    }

    private static String text(final JsonObject header, final String name) throws InvalidJWTException {
        final JsonValue value = header.get(name);
        // An absent member and a JSON null member both count as unset. For example, a header
        // carrying only "kid" yields an identifier whose x5t is null.
        if (value == null || value == JsonValue.NULL) {
            return null;
        }
        if (!(value instanceof JsonString)) {
            throw new InvalidJWTException("JSON Web Token header member " + name + " is not a string");
        }
        return ((JsonString) value).getString();
    }

    private static final Map<String, String> SIGNATURE_ALGORITHMS = Map.of("RS256", "SHA256withRSA", "RS384", "SHA384withRSA",
            "RS512", "SHA512withRSA");
}
