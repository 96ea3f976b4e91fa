/*
 * Generates one RSA key pair, builds a JSONWebToken verifier from its public key with a 5-second
 * skew and a clock fixed at NOW, and parses tokens made by token(). Every token is signed with
 * SHA256withRSA whatever alg its header claims, so a rejection shows which check parse applied.
 * Signature and algorithm failures come back as null, while time failures throw
 * InvalidTimeValueException.
 */
package oracle.dbtools.auth.jwt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Base64;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.plugin.api.conf.TimeDuration;

/**
 * RS256 signature and time checks of a JSON Web Token, against a clock fixed at second 1000000.
 */
class JSONWebTokenTest {
    /**
     * Seconds since the epoch, read by the fixed clock and used for the iat, exp and nbf claims.
     */
    private static final long NOW = 1_000_000L;
    private static KeyPair keys;
    private static JSONWebToken jwt;

    @BeforeAll
    static void keys() throws Exception {
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
        // The shared verifier has no allowed age.
        jwt = verifier(null);
    }

    @Test
    void signedTokenIsParsed() throws Exception {
        // An iat equal to NOW passes.
        assertEquals("alice", jwt.parse(token("RS256", "{\"sub\":\"alice\",\"iat\":" + NOW + "}")).getString("sub"));
    }

    @Test
    void untrustedTokensAreRejected() throws Exception {
        final String token = token("RS256", "{\"sub\":\"alice\"}");
        final String[] parts = token.split("\\.");
        // Keeps the header and signature of a real token but replaces the payload, so the
        // signature no longer matches.
        final String forged = parts[0] + "." + encode("{\"sub\":\"mallory\"}") + "." + parts[2];
        assertNull(jwt.parse(forged));
        // These tokens carry a valid RSA SHA-256 signature, so the null comes from the alg in the
        // header alone.
        assertNull(jwt.parse(token("none", "{\"sub\":\"alice\"}")));
        assertNull(jwt.parse(token("HS256", "{\"sub\":\"alice\"}")));
    }

    @Test
    void timeClaimsAreCheckedWithSkew() throws Exception {
        // within the 5 second skew
        assertEquals("a", jwt.parse(token("RS256", "{\"sub\":\"a\",\"iat\":" + (NOW + 4) + "}")).getString("sub"));
        assertEquals("a", jwt.parse(token("RS256", "{\"sub\":\"a\",\"exp\":" + (NOW - 4) + "}")).getString("sub"));
        // exp at NOW-6 is one second beyond the skew; nbf and iat 6 seconds ahead fail the same
        // way, while 4 seconds pass.
        assertThrows(InvalidTimeValueException.class, () -> jwt.parse(token("RS256", "{\"exp\":" + (NOW - 6) + "}")));
        assertThrows(InvalidTimeValueException.class, () -> jwt.parse(token("RS256", "{\"nbf\":" + (NOW + 6) + "}")));
        assertThrows(InvalidTimeValueException.class, () -> jwt.parse(token("RS256", "{\"iat\":" + (NOW + 6) + "}")));
    }

    @Test
    void allowedAgeLimitsIssuedAt() throws Exception {
        final JSONWebToken aged = verifier(TimeDuration.parse("60s"));
        // With an age of 60s, an iat 59 s old passes and one 61 s old throws; the 5 s skew does
        // not extend the age, or 61 would pass.
        assertEquals("a", aged.parse(token("RS256", "{\"sub\":\"a\",\"iat\":" + (NOW - 59) + "}")).getString("sub"));
        assertThrows(InvalidTimeValueException.class, () -> aged.parse(token("RS256", "{\"iat\":" + (NOW - 61) + "}")));
        // a token without iat has no age to check
        assertEquals("a", aged.parse(token("RS256", "{\"sub\":\"a\"}")).getString("sub"));
    }

    private static JSONWebToken verifier(final TimeDuration allowedAge) {
        // The public key is given as the Base64 of its standard encoded (X.509) form.
        return JSONWebToken.builder()
                .publicKeyB64(Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()))
                .allowedSkew(TimeDuration.parse("5s"))
                .allowedAge(allowedAge)
                .clock(Clock.fixed(Instant.ofEpochSecond(NOW), ZoneOffset.UTC))
                .log(FallbackLog.log())
                .build();
    }

    /**
     * The alg value only labels the header; the signature is always RSA SHA-256 over the ASCII of
     * header.payload, in unpadded base64url.
     */
    private static String token(final String alg, final String payload) throws Exception {
        final String content = encode("{\"alg\":\"" + alg + "\",\"typ\":\"JWT\"}") + "." + encode(payload);
        final Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(keys.getPrivate());
        signature.update(content.getBytes(StandardCharsets.US_ASCII));
        return content + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(signature.sign());
    }

    private static String encode(final String json) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }
}
