/*
 * Signs OCI requests with the version 1 scheme. It builds a newline-joined string from the host,
 * date and request-target, plus a body hash, content type and length for bodies that are signed,
 * and signs that string with SHA256withRSA. It then writes an Authorization header that lists the
 * signed header names in the same order and identifies the key as tenancy/user/fingerprint.
 */
package oracle.dbtools.oci;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;

import oracle.dbtools.plugin.api.logging.Log;

class OCISignerV1 extends OCISigner {
	private final Log log;

	OCISignerV1(String tenancy, String userID, String fingerprint, String pemContent, Log log)
			throws InvalidKeySpecException, NoSuchAlgorithmException {
		super(tenancy, userID, fingerprint, pemContent);
		this.log = log;
	}

	private String generateSignatureSHA256WithRSA(String message)
			throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {

		return generateSignature(message, "SHA256withRSA");
	}

	private String generateContentHashSHA256(byte[] message) throws NoSuchAlgorithmException {

		return generateContentHash(message, "SHA-256");
	}

	@Override
	public void sign(OCIRequestBuilder request) throws SignatureException, NoSuchAlgorithmException, InvalidKeyException {

		String host = request.getHost();
		String path = request.getPath();
		String dateTime = dateTimeInGMT();
		StringBuilder unsignedHeader = new StringBuilder();
		StringBuilder signatureHeaders = new StringBuilder();
		unsignedHeader.append("host: " + host);
		signatureHeaders.append("host");
		unsignedHeader.append("\ndate: " + dateTime);
		signatureHeaders.append(" date");
		// The date header gets the exact value that was signed, so the server can rebuild the same
		// signing string.
		request.header("date", dateTime);
		// request target is required for all OCI ObjectStore Requests
		unsignedHeader.append(String.format("\n(request-target): %s %s", request.method.toLowerCase(), path));
		signatureHeaders.append(" (request-target)");
		String payloadHash = null;
		// Any host containing "objectstorage" counts as Object Storage, which changes how PUT is
		// handled below.
		boolean isObjectStoreRequest = host.contains("objectstorage");
		switch (request.method.toLowerCase()) {
		// A PUT to Object Storage signs no body headers; a PUT to any other host has no break, so
		// it runs the POST branch and hashes its body.
		case "put":
			if (isObjectStoreRequest) {
				break;
			}
		case "post":
			payloadHash = generateContentHashSHA256(request.body);
			unsignedHeader.append("\nx-content-sha256: " + payloadHash);
			signatureHeaders.append(" x-content-sha256");
			request.header("x-content-sha256", payloadHash);
			unsignedHeader.append("\ncontent-type: " + request.getContentType());
			signatureHeaders.append(" content-type");
			// Content length is only added to the signing string; this method sets no
			// content-length header itself.
			int contentLength = request.body.length;
			unsignedHeader.append("\ncontent-length: " + contentLength);
			signatureHeaders.append(" content-length");
		default:
			break;
		}

		// this is the ready to hash string
		String headersToSign = unsignedHeader.toString();
		log.fine("OCISignerV1: signing request");
		String signature = generateSignatureSHA256WithRSA(headersToSign);

		// The headers list must name fields in the same order as the lines of the signing string,
		// for example "host date (request-target) x-content-sha256 content-type content-length"
		// for a POST.
		String authHeader = String.format(
				"Signature version=\"1\",headers=\"%s\",keyId=\"%s/%s/%s\",algorithm=\"rsa-sha256\",signature=\"%s\"",
				signatureHeaders.toString(), TENANCY_ID, USER_ID, FINGERPRINT, signature);

		request.header("Authorization", authHeader);
	}

}
