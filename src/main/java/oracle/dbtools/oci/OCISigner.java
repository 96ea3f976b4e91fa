package oracle.dbtools.oci;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Locale;

import oracle.dbtools.baas.crypto.BAASSecretHandler;

/**
 * The API signing key of one OCI user: the key id parts (tenancy, user, key fingerprint) and the RSA
 * private key, read from its PKCS#8 PEM text. Subclasses write one signature scheme into a request.
 */
abstract class OCISigner implements BAASSecretHandler {

	protected final String TENANCY_ID;
	protected final String USER_ID;
	protected final String FINGERPRINT;
	private final PrivateKey privateKey;

	/**
	 * Locale.US keeps day and month names English whatever the default locale is; the literal GMT
	 * is right because the time is taken in UTC.
	 */
	private static final DateTimeFormatter HTTP_DATE =
			DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);

	OCISigner(String tenancy, String userId, String fingerprint, String pemPrivateKey)
			throws InvalidKeySpecException, NoSuchAlgorithmException {
		this.TENANCY_ID = tenancy;
		this.USER_ID = userId;
		this.FINGERPRINT = fingerprint;
		// Only PKCS#8 RSA bodies pass; a PKCS#1 "RSA PRIVATE KEY" body decodes from base64 but
		// generatePrivate rejects it with InvalidKeySpecException.
		this.privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pemContent(pemPrivateKey)));
	}

	/**
	 * The base64 body between the BEGIN and END lines (text after the END line, such as a key
	 * label, is left out).
	 */
	private static byte[] pemContent(String pem) throws InvalidKeySpecException {
		if (pem == null) {
			throw new InvalidKeySpecException("No private key");
		}
		int begin = pem.indexOf("-----BEGIN");
		int end = pem.indexOf("-----END");
		String body = pem;
		// Without both markers in order, the whole text is decoded as base64.
		if (begin >= 0 && end > begin) {
			body = pem.substring(pem.indexOf('\n', begin) + 1, end);
		}
		try {
			// The MIME decoder skips line breaks, so the wrapped PEM lines need no joining.
			return Base64.getMimeDecoder().decode(body.trim());
		} catch (IllegalArgumentException e) {
			throw new InvalidKeySpecException("Private key is not base64", e);
		}
	}

	/**
	 * Base64 of the signature of the message's UTF-8 bytes with the private key.
	 */
	String generateSignature(String msg, String alg)
			throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
		// A fresh Signature per call, because a Signature object holds state between initSign and
		// sign.
		Signature signature = Signature.getInstance(alg);
		signature.initSign(privateKey);
		signature.update(msg.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(signature.sign());
	}

	/**
	 * Base64 of the digest of the body.
	 */
	String generateContentHash(byte[] body, String alg) throws NoSuchAlgorithmException {
		return Base64.getEncoder().encodeToString(MessageDigest.getInstance(alg).digest(body));
	}

	/**
	 * Now as an HTTP-date, e.g. "Tue, 03 Jun 2008 11:05:30 GMT".
	 */
	String dateTimeInGMT() {
		return HTTP_DATE.format(ZonedDateTime.now(ZoneOffset.UTC));
	}

	abstract void sign(OCIRequestBuilder request)
			throws SignatureException, NoSuchAlgorithmException, InvalidKeyException;
}
