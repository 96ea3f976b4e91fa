package oracle.dbtools.auth.jwt;

import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;
import jakarta.json.spi.JsonProvider;
import jakarta.json.stream.JsonParsingException;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.time.Clock;
import java.util.Base64;

import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Parses a JSON Web Token and, optionally, verifies its RS256 signature against a configured public key.
 * <p>
 * The time based claims of the payload are checked against the configured clock, allowing for the
 * configured skew and, when set, the configured maximal age since issuance.
 * </p>
 * <p>Usage example:<br>
 * <code>
 * <pre>
 * jwt = JSONWebToken
 *         .builder()                         // Create a builder for collecting properties.
 *         .allowedAge(duration("30s"))       // Configure allowed age to be 30 seconds since issuance.
 *         .allowedSkew(duration("5s"))       // Configure allowed skew to be 5 seconds (to adjust time).
 *         .clock(Clock.systemUTC())          // Use the system clock to obtain time information.
 *         .log(log)                          // Provide a log for debug messages and exceptions.
 *         .publicKeyB64(base64Key)           // the base64 encoded RS256 public key.
 *         .build();                          // Build the instance.
 * </pre>
 * </code>
 * </p>
 */
public class JSONWebToken {

    /**
     * Configured age that still is unsuspected to be allowed before issuance.
     */
    private final TimeDuration allowedAge;
    /**
     * Configured distance that still is unsuspected to be allowed from now of current instant is to advent of token.
     */
    private final TimeDuration allowedSkew;
    /**
     * Configured clock for getting time related information from.
     */
    private final Clock clock;
    /**
     * Configured logger for this object.
     */
    private final Log log;
    /**
     * Configured provider of JSON related capabilities.
     */
    private final JsonProvider jsonProvider;
    /**
     * Configured public key in Java Base64 format for use in the RS256 signature verification.
     */
    private final String publicKeyB64;

    /**
     * Constant for the the key used to retrrieve or set the algoothm value for a JSON Web Token.
     * Note that it is a constant coming from an established specification.
     */
    private static final String ALGORITHM_KEY = "alg";
    
    /**
     * Constant for the the key used to retrrieve or set the type value for a JSON Web Token.
     * Note that it is a constant coming from an established specification.
     */
    private static final String TYPE_KEY = "typ";
    
    /**
     * Constant for the the key used to retrrieve or set the issued at value for a JSON Web Token.
     * Note that it is a constant coming from an established specification.
     */
    private static final String ISSUED_AT_KEY = "iat";
    
    /**
     * Constant for the the key used to retrrieve or set the expires at value for a JSON Web Token.
     * Note that it is a constant coming from an established specification.
     */
    private static final String EXPIRES_AT_KEY = "exp";
    
    /**
     * Constant for the the key used to retrrieve or set the not before value for a JSON Web Token.
     * Note that it is a constant coming from an established specification.
     */
    private static final String NOT_BEFORE_KEY = "nbf";
    
    /**
     * Constant for the value signaling no signature used while signing a JSON Web Token.
     * Note that it is a constant coming from an established specification.
     */
    private static final String ALGORITHM_NONE = "none";
    
    /**
     * Constant for the value signaling RSA 256 signature used while signing a JSON Web Token.
     * Note that it is a constant coming from an established specification.
     */
    private static final String ALGORITHM_RS256 = "RS256";
    
    /**
     * Constant for the signature algorithm used to verify an RS256 signed JSON Web Token.
     */
    private static final String SIGNATURE_RS256 = "SHA256withRSA";
    
    /**
     * Constant for the value signaling a JWT is used.
     * Note that it is a constant coming from an established specification.
     */
    private static final String TYPE_JWT = "JWT";
    
    /**
     * Regex to split the JWT into its parts. Note ASCII period expected.
     */
    private static final String SEPARATOR_REGEX = "[.]";
    
    /**
     * Format to use for building the main part of the content to be signed of the JWS.
     */
    private static final String CONTENTS_FORMAT = "%s.%s";

    /**
     * Constructor for JSONWebToken. 
     * @param allowedAge maximal time duration that still is unsuspected to be allowed before issuance.
     * @param allowedSkew maximal time duration that still is unsuspected to be allowed starting at now of the current instant.
     * @param clock Clock for obtaining related information from.
     * @param log for writing messages as appropriate.
     * @param publicKeyB64 public key for use to validate signature.
     */
    JSONWebToken(
            final String publicKeyB64,
            final TimeDuration allowedSkew,
            final TimeDuration allowedAge, final Log log, final Clock clock
    ) {
        // The next is the key value that validates the signature of the JWT signature.
        this.publicKeyB64 = publicKeyB64;
        this.allowedSkew = allowedSkew;
        this.allowedAge = allowedAge;
        this.log = log;
        this.clock = clock;
        // The provider is looked up once per instance so each parse reuses it rather than
        // repeating the service lookup.
        jsonProvider = JsonProvider.provider();
    }

    /**
     * Parse a JWT using signature obtained from the constructor for validation. Equivalent to
     * {@link #parse(String token, boolean verifySignature) parse(token, true)}.

     * @param token the JSON Web Token to parse.
     *
     * @return the JsonObject representation of the JWT payload; NULL in case the JWT is considered invalid.
     */
    public JsonObject parse (final String token) {
        // The one-argument form always verifies, so callers get signature and configuration checks
        // unless they opt out explicitly.
        return parse(token, true);
    }

    /**
     * Parse a JWT.
     * @param token the JSON Web Token to parse.
     * @param verifySignature true, to verify signature and false to not.
     * @return the JsonObject representation of the JWT payload; NULL in case the JWT can't be verify as valid.
     */
    public JsonObject parse (final String token, boolean verifySignature) {
        // Configuration is only checked when verifying; with verification off a missing key or log
        // is not detected here, and a missing clock fails later in the time check.
        if (verifySignature) {
            if (!configurationValid()) {
                return null;
            }
        }

        if (token==null) {
            return null;
        }

        // The limit of 3 keeps any further periods inside the third part, so "a.b.c.d" yields a
        // signature part of "c.d" that then fails Base64 decoding rather than being silently
        // dropped.
        final String [] parts=splitTokenIntoParts(token);

        // If we don't have exactly three parts, the token is broken
        if (parts.length != 3) {
            log.fine("JSON Web Token does not have exactly 3 parts");
            return null;
        }

        // Header, a base64 encoded JSON object.
        final String headerPart=parts[0];
        // An empty header would decode to an empty string, which the JSON reader cannot read as an
        // object.
        if (headerPart.isEmpty()) {
            log.fine("JSON Web Token header part is empty. The string is not using a valid JWT syntax.");
            return null;
        }

        // Payload, a base64 encoded JSON object,
        final String payloadPart=parts[1];

        if (payloadPart.isEmpty()) {
            log.fine("JSON Web Token payload part is empty. The string is not using a valid JWT syntax.");
            return null;
        }

        // signature, as a base64 encoded byte array.
        final String signaturePart=parts[2];
        // The signature part is required even when verification is off, so unsigned tokens of the
        // form "header.payload." are always rejected.
        if (signaturePart.isEmpty()) {
            log.fine("JSON Web Token signature part is empty. The string is not using a valid JWT syntax.");
            return null;
        }

        // The JWT is good enough for parsing, but being valid is a different matter
        try {
            // JWT parts use the URL-safe Base64 alphabet ('-' and '_'), so the plain decoder would
            // reject valid tokens.
            byte [] headerBytes=Base64.getUrlDecoder().decode(headerPart);
            final String headerJson=new String(headerBytes,StandardCharsets.UTF_8);

            // The still-encoded header part is passed along because the signature covers the
            // encoded text, not the decoded JSON.
            return parse(headerJson, headerPart, payloadPart, signaturePart, verifySignature);

        } catch (IllegalArgumentException illegalArgumentException) {
            log.info("JSON Web Token can not be Base64 decoded. Is it a valid Base64 encoded token?");
            log.info(illegalArgumentException);
            return null;
        }        
    }

    /**
     * Parse the token using the given contents.
     * @param headerJson of the token.
     * @param headerPart encoded header value of the token.
     * @param payloadPart encoded payload value of the token.
     * @param signaturePart encoded signature of the token.
     * @param doVerify true if the signature of the token should be verified.
     * @return the JSONObject representation of the token.
     */
    protected JsonObject parse (final String headerJson, final String headerPart, final String payloadPart, final String signaturePart, final boolean doVerify) {
        try {
            // A header that is valid JSON but not an object makes readObject throw a
            // JsonParsingException, handled by the outer catch.
            try (final JsonReader headerJsonReader=jsonProvider.createReader(new StringReader(headerJson))) {
                // use Java JSON processing API to extract information .
                final JsonObject headerNode=headerJsonReader.readObject();
                // getString throws ClassCastException if "alg" or "typ" is present but not a
                // string; that is not caught here.
                final String algorithm=asTextOrNull(headerNode, ALGORITHM_KEY);
                final String type=asTextOrNull(headerNode, TYPE_KEY);

                // Check for algorithm setting as required by the specification.
                if (algorithm==null) {
                    log.info("JSON Web Token does not specify an algorithm");
                    return null;
                }

                // Never allow ALGORITHM_NONE to ensure verification is not turned off.
                if (ALGORITHM_NONE.equals(algorithm)) {
                    log.info("JSON Web Token specifies an unsupported algorithm");
                    return null;
                }

                // Until more algorithms are supported, only support RS256.
                if (!ALGORITHM_RS256.equals(algorithm)&& doVerify) {
                    log.info("JSON Web Token specifies an unsupported algorithm");
                    return null;
                }

                // Check for supported type.
                if ((type != null) && !TYPE_JWT.equals(type)) {
                    log.info("JSON Web Token specifies an unsupported type");
                    return null;
                }

                // Verify signature matching algorithm.
                boolean trusted = true;
                // The signature is checked before the payload is decoded, so an unverified payload
                // is never parsed when verification is on.
                if(doVerify){
                    trusted=verifySignature(headerPart, payloadPart, signaturePart, algorithm);
                }
                if (!trusted) {
                    return null;
                }

                // A malformed payload part throws IllegalArgumentException here, which propagates
                // to the caller of the public parse method and ends in its Base64 catch.
                final byte [] payloadBytes=Base64.getUrlDecoder().decode(payloadPart);
                final String payloadJson=new String(payloadBytes, StandardCharsets.UTF_8);

                try (final JsonReader payloadJsonReader=jsonProvider.createReader(
                        new StringReader(payloadJson))) {

                    // Assume that the JSON blob now maps to a payload object.
                    final JsonObject payload=payloadJsonReader.readObject();

                    // Validate time based fields.
                    if (!verifyTime(payload)) {
                        // This exception is not a JsonParsingException, so it leaves this method
                        // instead of turning into a null return.
                        throw new InvalidTimeValueException();
                    }

                    return payload;
                }                    
            }
        } catch (JsonParsingException jsonParsingException) {
            log.info("JSON Web Token can not be parsed. Is it a valid JSON structure?");
            log.info(jsonParsingException);
        }
        return null;
    }

    /**
     * safe way to get long value or null value out of JsonObject.
     * @param jsonNode to extract the value from.
     * @param key to use for look-up.
     * @return long value of the key value in the jsonObject of null if none was found.
     */
    private Long asLongOrNull (final JsonObject jsonNode, final String key) {
        // Non-numeric values are treated as absent, so a string "iat" is silently ignored rather
        // than rejected.
        if (
            jsonNode!=null
                    && jsonNode.containsKey(key)
                    && (jsonNode.get(key).getValueType()==JsonValue.ValueType.NUMBER)
        ) {
            // longValue truncates fractions, so an "exp" of 1700000000.9 counts as 1700000000
            // seconds.
            return Long.valueOf(jsonNode.getJsonNumber(key).longValue());
        }
        return null;
    }

    /**
     * Get String value or null out of JsonObject.
     * @param jsonNode to extract information from.
     * @param key to use for look-up.
     * @return value corresponding to key in jsonNode or null if key is not found.
     */
    private String asTextOrNull (final JsonObject jsonNode, final String key) {
        if (jsonNode!=null&&jsonNode.containsKey(key)) {
            // getString throws if the value is not a JSON string, so a numeric "alg" raises
            // ClassCastException instead of returning null.
            return jsonNode.getString(key);
        }
        return null;
    }

    /**
     * Validate configuration object. The configuration properties of the configuration property object must not be NULL-ish
     * to be valid. If any of them is NULL-ish, the configuration considered invalid. 
     * @return true if the configuration of this object can be used to accessing token information. False otherwise.
     */
    private boolean configurationValid () {
        // The log is checked first because every later failure is reported through it.
        if (log==null) {
            // Without a log no reason for failure could be reported.
            return false;
        }
        // The key text is only tested for presence here; whether it decodes into a key is found
        // out only when a signature is checked.
        if ((publicKeyB64==null)||(publicKeyB64.length()==0)) {
            log.info("JSON Web Token can not be verified. No public key specified.");
            return false;
        }
        if (clock==null) {
            log.info("JSON Web Token can not be verified. No clock specified.");
            return false;
        }
        return true;
    }

    /**
     * Obtain the RSA public key to verify the signature of the payload.
     * @return the public key contained in publicKeyB64.
     * @throws NoSuchAlgorithmException if the algorithm is not known.
     * @throws InvalidKeySpecException if the public key is invalid.
     */
    private RSAPublicKey getPublicKey () throws NoSuchAlgorithmException,InvalidKeySpecException {
        // The configured key uses the standard Base64 alphabet, unlike the token parts, and holds
        // X.509 SubjectPublicKeyInfo bytes.
        final byte [] bytes=Base64.getDecoder().decode(publicKeyB64);

        final X509EncodedKeySpec spec=new X509EncodedKeySpec(bytes);
        final KeyFactory kf=KeyFactory.getInstance("RSA");
        // The cast fails with ClassCastException if the factory ever returned a non-RSA key, which
        // the caller does not catch.
        return (RSAPublicKey) kf.generatePublic(spec);
    }

    private long skewMillis (final long millis, final TimeDuration allowedSkew) {
        // A null skew means no tolerance, so the value is returned unchanged.
        return millis+(allowedSkew!=null?allowedSkew.toMillis():0);
    }

    /**
     * Split the JWT into its parts.
     * @param token to be split into its componenet parts.
     * @return String array containing at most three parts of the token.
     */
    private String [] splitTokenIntoParts (final String token) {
        // Surrounding whitespace is trimmed first so a token copied with a trailing newline still
        // splits into three clean parts.
        return token.trim().split(SEPARATOR_REGEX, 3);
    }

    /**
     * transform epoch seconds into milliseconds.
     * @param seconds since epoch value to transform.
     * @return the time in millis since epoch.
     */
    private long toMillis (final long seconds) {
        return toMillis(seconds, null);
    }

    /**
     * Transform epoch seconds into milliseconds with correction for possible configured allowed skew.
     * @param seconds time to correct.
     * @param allowedSkew duration to add (subtracting negative durations) to the received seconds.
     * @return the time in millis since epoch with the skew added.
     */
    private long toMillis (final long seconds, final TimeDuration allowedSkew) {
        // Example: 1700000000 seconds with a 5 second skew becomes 1700000000000 + 5000 =
        // 1700000005000 ms. Overflows only for values far beyond any real date.
        return skewMillis(seconds*1000, allowedSkew);
    }

    /**
     * verify contents of the passed parts of the token based on algorithm selection.
     * @param headerPart of the token to validate.
     * @param payloadPart of the token to validate.
     * @param algorithm used to secure the token.
     * @param signaturePart of the token to be validated.
     * @return true if the token can be deemed trustworthy and false otherwise.
     */
    private boolean verifySignature (
            final String headerPart, final String payloadPart,
            final String signaturePart, final String algorithm
    ) {
    	final byte [] signatureBytes;
        try {
            // Decoding happens before the algorithm check so a malformed signature is reported the
            // same way for every algorithm.
            signatureBytes=Base64.getUrlDecoder().decode(signaturePart);
        } catch (IllegalArgumentException illegalArgumentException) {

            log.info("JSON Web Token signature can not be verified.");
            log.info(illegalArgumentException);
            return false;
        }

        // Currently only RSA 256 is supported.
        if (ALGORITHM_RS256.equals(algorithm)) {
            // The signed input is the two encoded parts joined by a period, exactly as they
            // appeared in the token.
            final String contentParts=String.format(CONTENTS_FORMAT, headerPart, payloadPart);
            final byte [] contentBytes=contentParts.getBytes(StandardCharsets.UTF_8);

            try {
                final Signature signature=Signature.getInstance(SIGNATURE_RS256);
                // The key is decoded on every verification; an invalid key text shows up here as a
                // caught IllegalArgumentException or InvalidKeySpecException.
                signature.initVerify(getPublicKey());
                signature.update(contentBytes);
                if (!signature.verify(signatureBytes)) {
                    log.fine("JSON Web Token signature failed verification against the configured public key.");
                    return false;
                }
                return true;
            } catch (NoSuchAlgorithmException|InvalidKeyException|InvalidKeySpecException|SignatureException|IllegalArgumentException jceException) {
                log.info("JSON Web Token signature can not be verified.");
                log.info(jceException);
                return false;
            }
        }

        // Any algorithm other than RS256 is treated as unverifiable and rejected.
        return false;
    }

    /**
     * Verify that payload correspond to the clock comparison as weel as the allowed skew and allowed age.
     * @param payloadNode to get the time related information from.
     * @return true if the time constraints hold, false if they don't.
     */
    private boolean verifyTime (final JsonObject payloadNode) {
        final Long issuedAt = asLongOrNull(payloadNode, ISSUED_AT_KEY);
        final Long expiresAt = asLongOrNull(payloadNode, EXPIRES_AT_KEY);
        final Long notBefore = asLongOrNull(payloadNode, NOT_BEFORE_KEY);

        // A null clock throws NullPointerException here, which is possible only when verification
        // was turned off.
        final long now=clock.millis();

        // The following is verifiable via payloadNode
        //   not_before after issued_at,
        //   expiration after not_before
        //   expiration after now

        // The following is verifiable outside of payloadNode
        //   not_before after system configuration value for not_before outside of possible skew.
        //   issued_at after system configuration value for age (now-allowable age) outside of possible skew

        final Long allowedIAT=(allowedAge==null)?null:Long.valueOf(now-allowedAge.toMillis());

        // Skew moves "now" forward, so a token issued up to the skew ahead of this clock is still
        // accepted. Example: now 1000000 ms, skew 5000 ms, "iat" of 1004 s is allowed and 1006 s
        // is not.
        if ((issuedAt!=null)&&(toMillis(issuedAt) > skewMillis(now, allowedSkew))) {
            log.info("JSON Web Token issued in the future");
        } else if ((issuedAt!=null)&&(notBefore!=null)&&(issuedAt > notBefore)) {
            log.info("JSON Web Token issued after first possible use");
        } else if ((notBefore!=null)&&(toMillis(notBefore)>skewMillis(now, allowedSkew))) {
            log.info("JSON Web Token presented too early");
        } else if ((expiresAt!=null)&&(notBefore!=null)&&(expiresAt<notBefore)) {
            log.info("JSON Web Token set to expired before first use");
        } else if ((expiresAt!=null)&&(issuedAt!=null)&&(expiresAt<issuedAt)) {
            log.info("JSON Web Token set to expired before being issued");
        } else if ((expiresAt!=null)&&(toMillis(expiresAt, allowedSkew)<=now)) {
            log.info("JSON Web Token has expired");
        } else if ((allowedIAT!=null)&&(issuedAt!=null)&&(toMillis(issuedAt)<=allowedIAT.longValue())) {
            log.info("JSON Web Token was issued too long ago");
        } else {
            // Only the first failing rule is logged; a payload with no time claims passes every
            // check.
            return true;
        }
        return false;
    }

    /**
     * Return a new builder to aid in creating configuration from.
     * @return the generated builder.
     */
    public static Builder builder () {
        return new Builder();
    }

    /**
     * Configuration helper class to aid in implementing the builder pattern.
     */
    public static class Builder {

        /**
         * Maximal age of token allowed from creation.
         */
        private TimeDuration allowedAge;

        /**
         * Maximal skew allowed from "now".
         */
        private TimeDuration allowedSkew;

        /**
         * Clock to get time related information.
         */
        private Clock clock;

        /**
         * Log to print debug information to.
         */
        private Log log;

        /**
         * Public key to verify signature against.
         */
        private String publicKeyB64;

        /**
         * Set the maximal age a token may have since its issuance.
         * @param allowedAge maximal duration since issuance of the token.
         * @return the current Builder; useful for one-liners.
         */
        public Builder allowedAge (final TimeDuration allowedAge) {
            this.allowedAge=allowedAge;
            return this;
        }

        /**
         * Set allowed skew to possible allow for drift for the standard clocks.
         * @param allowedSkew to allow to drift.
         * @return the current Builder; useful for one-liners.
         */
        public Builder allowedSkew (final TimeDuration allowedSkew) {
            this.allowedSkew=allowedSkew;
            return this;
        }

        /**
         * Create {@link JSONWebToken} instance with the fields in the builder.
         * @return the constructed JSONWebToken instance.
         */
        public JSONWebToken build () {
            // Unset builder fields pass through as null; the instance then refuses verified
            // parsing until key, clock and log are given.
            return new JSONWebToken(
            	publicKeyB64, allowedSkew, allowedAge,
            	log, clock
            );
        }

        /**
         * Set clock to obtain time related information from.
         * @param clock to obtain time related information from.
         * @return the current Builder; useful for one-liners.
         */
        public Builder clock (final Clock clock) {
            this.clock=clock;
            return this;
        }


        /**
         * Set log to print debug messages too. 
         * @param log to print messages. 
         * @return the current Builder; useful for one-liners.
         */
        public Builder log (final Log log) {
            this.log=log;
            return this;
        }

        /**
         * Use public key to validate the signature contained in the token.
         * @param publicKeyB64 to be used in signature validation.
         * @return the current Builder; useful for one-liners.
         */
        public Builder publicKeyB64 (final String publicKeyB64) {
            this.publicKeyB64=publicKeyB64;
            return this;
        }
    }
}
