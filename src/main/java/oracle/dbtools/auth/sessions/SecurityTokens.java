package oracle.dbtools.auth.sessions;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.Clock;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;

import jakarta.inject.Inject;

import oracle.dbtools.auth.crypto.CryptoKeys;
import oracle.dbtools.common.SecureEntropy;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Issues and verifies {@link SecurityToken}s with the {@link CryptoKeys} of the scope: the kind,
 * the expiry time and the payload are encrypted, and the initialisation vector and cipher text are
 * then MAC'd (encrypt-then-MAC), so a client can neither read nor alter a token.
 */
@Provides
public class SecurityTokens {
    private final CryptoKeys keys;
    private final SecureEntropy entropy;
    private final Clock clock;

    @Inject
    public SecurityTokens(final CryptoKeys keys, final SecureEntropy entropy, final Clock clock) {
        this.keys = keys;
        this.entropy = entropy;
        this.clock = clock;
    }

    /**
     * @param kind the kind of token. Required.
     * @param payload the text the token carries. Required.
     * @param duration how long the token is valid. Required.
     * @return the token.
     */
    public SecurityToken issue(final SecurityToken.Kind kind, final String payload, final TimeDuration duration) {
        // Layout is kind, expiry in epoch milliseconds and payload, separated by newlines, for
        // example "FIRST_PARTY\n<expiry>\n<payload>"; the payload may itself hold newlines.
        final byte[] plain = (kind.name() + SEPARATOR + (clock.millis() + duration.toMillis()) + SEPARATOR + payload)
                .getBytes(StandardCharsets.UTF_8);
        try {
            // A fresh random IV per token, so the same payload issued twice gives different
            // tokens.
            final byte[] iv = entropy.randomBytes(IV_LENGTH);
            final Cipher cipher = Cipher.getInstance(CryptoKeys.KeyAlgorithm.ENCRYPTION.algorithm());
            cipher.init(Cipher.ENCRYPT_MODE, keys.encryptionKey(), new IvParameterSpec(iv));
            final byte[] sealed = cipher.doFinal(plain);
            final byte[] mac = mac(iv, sealed);
            // Token bytes are the 16-byte IV, then cipher text, then MAC; open slices them the
            // same way, so changing the order or IV_LENGTH rejects every token already issued.
            final ByteBuffer token = ByteBuffer.allocate(iv.length + sealed.length + mac.length).put(iv).put(sealed).put(mac);
            // URL-safe Base64 without padding keeps the text usable in a cookie or URL.
            return new SecurityToken(Base64.getUrlEncoder().withoutPadding().encodeToString(token.array()));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        } finally {
            // The plain text bytes are zeroed whether encryption succeeds or throws.
            Arrays.fill(plain, (byte) 0);
        }
    }

    /**
     * @param kind the kind of token expected. Required.
     * @param token the token text a client presented, can be null.
     * @return the payload of the token, or null when the token was not issued with these keys, was
     * altered, is of another kind or has expired.
     */
    public String verify(final SecurityToken.Kind kind, final String token) {
        final String[] parts = open(kind, token);
        return parts == null ? null : parts[2];
    }

    /**
     * @param kind the kind of token expected. Required.
     * @param token the token text a client presented, can be null.
     * @return the time the token expires, or null when {@link #verify} does not accept it.
     */
    public Instant expires(final SecurityToken.Kind kind, final String token) {
        final String[] parts = open(kind, token);
        // parseLong cannot fail here, since open already parsed the same text.
        return parts == null ? null : Instant.ofEpochMilli(Long.parseLong(parts[1]));
    }

    /**
     * @return the kind, expiry time and payload of a token that was issued with these keys, is not
     * altered, is of the kind and has not expired; else null.
     */
    private String[] open(final SecurityToken.Kind kind, final String token) {
        if (token == null) {
            return null;
        }
        try {
            final byte[] bytes = Base64.getUrlDecoder().decode(token);
            // The MAC length comes from the algorithm, so the slicing follows a change of MAC
            // algorithm.
            final int macLength = Mac.getInstance(CryptoKeys.KeyAlgorithm.MAC.algorithm()).getMacLength();
            // At least one cipher text byte is required; shorter input is refused before slicing.
            if (bytes.length <= IV_LENGTH + macLength) {
                return null;
            }
            final byte[] iv = Arrays.copyOfRange(bytes, 0, IV_LENGTH);
            final byte[] sealed = Arrays.copyOfRange(bytes, IV_LENGTH, bytes.length - macLength);
            final byte[] mac = Arrays.copyOfRange(bytes, bytes.length - macLength, bytes.length);
            // The MAC is checked before decrypting, so an altered token never reaches the cipher;
            // isEqual compares without stopping at the first differing byte.
            if (!MessageDigest.isEqual(mac, mac(iv, sealed))) {
                return null;
            }
            final Cipher cipher = Cipher.getInstance(CryptoKeys.KeyAlgorithm.ENCRYPTION.algorithm());
            cipher.init(Cipher.DECRYPT_MODE, keys.encryptionKey(), new IvParameterSpec(iv));
            // Limit 3 keeps any newlines in the payload inside parts[2].
            final String[] parts = new String(cipher.doFinal(sealed), StandardCharsets.UTF_8).split(SEPARATOR, 3);
            // A token of the other kind is refused, and an expiry equal to now counts as expired.
            if (parts.length != 3 || !kind.name().equals(parts[0]) || Long.parseLong(parts[1]) <= clock.millis()) {
                return null;
            }
            return parts;
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    private byte[] mac(final byte[] iv, final byte[] sealed) throws GeneralSecurityException {
        final Mac mac = Mac.getInstance(CryptoKeys.KeyAlgorithm.MAC.algorithm());
        mac.init(keys.macKey());
        // The IV is part of the MAC input, so altering the IV is detected as well.
        mac.update(iv);
        return mac.doFinal(sealed);
    }

    private static final int IV_LENGTH = 16;
    private static final String SEPARATOR = "\n";
}
