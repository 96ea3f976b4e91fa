package oracle.dbtools.oauth;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.regex.Pattern;

/**
 * Proof Key for Code Exchange (RFC 7636): the code challenge of an authorization request and the
 * code verifier that redeems the code. Methods are S256 (the Base64 URL encoded SHA-256 of the
 * verifier) and plain; challenges and verifiers are 43 to 128 unreserved characters.
 */
final class Pkce {

    private Pkce() {
    }

    /**
     * @return true when either PKCE field was given.
     */
    static boolean hasChallengeFields(final String codeChallenge, final String codeChallengeMethod) {
        // Either field alone counts, so a method without a challenge still marks the request as
        // using PKCE.
        return codeChallenge != null || codeChallengeMethod != null;
    }

    static boolean isSupportedMethod(final String codeChallengeMethod) {
        return S256.equals(codeChallengeMethod) || PLAIN.equals(codeChallengeMethod);
    }

    static boolean matchesChallengeFormat(final String codeChallenge) {
        return codeChallenge != null && FORMAT.matcher(codeChallenge).matches();
    }

    /**
     * @return true when the verifier is well formed and yields the challenge by the method.
     */
    static boolean verify(final String codeVerifier, final String codeChallenge, final String codeChallengeMethod) {
        // A verifier must meet the same 43 to 128 character rule as a challenge. A missing
        // challenge or unknown method returns false rather than throwing.
        if (!matchesChallengeFormat(codeVerifier) || codeChallenge == null || !isSupportedMethod(codeChallengeMethod)) {
            return false;
        }
        final String derived = S256.equals(codeChallengeMethod) ? s256(codeVerifier) : codeVerifier;
        // MessageDigest.isEqual takes the same time wherever the bytes first differ. With plain,
        // the verifier itself is compared.
        return MessageDigest.isEqual(derived.getBytes(StandardCharsets.US_ASCII), codeChallenge.getBytes(StandardCharsets.US_ASCII));
    }

    private static String s256(final String codeVerifier) {
        try {
            // The format check limits the verifier to ASCII, so US_ASCII loses nothing.
            final byte[] digest = MessageDigest.getInstance("SHA-256").digest(codeVerifier.getBytes(StandardCharsets.US_ASCII));
            // 32 digest bytes encode to 43 characters without padding, the shortest allowed
            // challenge.
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must support SHA-256.
            throw new IllegalStateException(e);
        }
    }

    private static final String S256 = "S256";
    private static final String PLAIN = "plain";
    private static final Pattern FORMAT = Pattern.compile("[A-Za-z0-9._~-]{43,128}");
}
