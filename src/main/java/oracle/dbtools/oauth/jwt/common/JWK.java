package oracle.dbtools.oauth.jwt.common;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.io.StringReader;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;

/**
 * One JSON Web Key of a JWK set. A key must name its type ("kty"); its identifier is its "x5t"
 * and "kid". The public key of an RSA key ("n", "e") verifies token signatures.
 */
public class JWK {
    private final JsonObject json;
    private final String kid;
    private final JWKIdentifier jwkIdentifier;

    /**
     * @param json the key as a JSON object.
     * @throws IllegalArgumentException when the text is not a JSON object naming a key type.
     */
    public JWK(final String json) {
        // Text that does not parse, or parses to something other than a JSON object, raises a
        // runtime exception. It is rethrown as IllegalArgumentException so callers handle one
        // type.
        try (JsonReader reader = Json.createReader(new StringReader(json))) {
            this.json = reader.readObject();
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Not a JSON Web Key", e);
        }
        // "kty" is the only required member. A missing "x5t" or "kid" just leaves that part of the
        // identifier null.
        if (member(KTY) == null) {
            throw new IllegalArgumentException("The JSON Web Key has no key type");
        }
        this.kid = member(KID);
        this.jwkIdentifier = new JWKIdentifier(member(X5T), kid);
    }

    public JWKIdentifier getJWKIdentifier() {
        return jwkIdentifier;
    }

    public String getKid() {
        return kid;
    }

    /**
     * @return the algorithm the key is meant for ("alg"), null when the key does not say.
     */
    public String getAlgorithm() {
        return member(ALG);
    }

    /**
     * @return the public key.
     * @throws GeneralSecurityException when the key is not an RSA public key.
     */
    public PublicKey getPublicKey() throws GeneralSecurityException {
        // Keys that are not RSA are accepted at construction and only fail here, so a set may hold
        // keys of other types.
        if (!RSA.equals(member(KTY)) || member(N) == null || member(E) == null) {
            throw new InvalidKeySpecException("Not an RSA public key: " + jwkIdentifier);
        }
        try {
            // A value that is not Base64 URL text makes the decoder throw
            // IllegalArgumentException, which is rethrown below as a key spec failure.
            return KeyFactory.getInstance(RSA).generatePublic(new RSAPublicKeySpec(unsigned(member(N)), unsigned(member(E))));
        } catch (IllegalArgumentException e) {
            throw new InvalidKeySpecException(e);
        }
    }

    public JsonObject toJsonObject() {
        return json;
    }

    @Override
    public String toString() {
        return json.toString();
    }

    private String member(final String name) {
        final JsonValue value = json.get(name);
        // A member that is missing, or is not a JSON string, reads as null. A numeric "kty", for
        // example, counts as absent.
        return value instanceof JsonString ? ((JsonString) value).getString() : null;
    }

    private static BigInteger unsigned(final String base64Url) {
        // Signum 1 reads the bytes as an unsigned big-endian number, so a first byte of 0x80 or
        // more does not give a negative modulus or exponent.
        return new BigInteger(1, Base64.getUrlDecoder().decode(base64Url));
    }

    private static final String ALG = "alg";
    private static final String E = "e";
    private static final String KID = "kid";
    private static final String KTY = "kty";
    private static final String N = "n";
    private static final String RSA = "RSA";
    private static final String X5T = "x5t";
}
