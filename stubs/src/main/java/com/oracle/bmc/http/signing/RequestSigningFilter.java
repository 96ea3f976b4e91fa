/*
 * Stand-in for the OCI SDK's request signer. It signs a request with the user's API signing key
 * as the OCI API's HTTP signature scheme (draft-cavage HTTP signatures, rsa-sha256) asks for a
 * request without a body: it adds a date header if there is none and an Authorization header
 *   Signature version="1",keyId="<tenancy>/<user>/<fingerprint>",algorithm="rsa-sha256",
 *             headers="date (request-target) host",signature="<base64>"
 * whose signature is over the lines "date: ...", "(request-target): <method> <path?query>" and
 * "host: <host[:port]>".
 */
package com.oracle.bmc.http.signing;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Locale;

import com.oracle.bmc.auth.AbstractAuthenticationDetailsProvider;
import com.oracle.bmc.http.client.HttpRequest;
import com.oracle.bmc.http.client.RequestInterceptor;

/**
 * Signs requests with the API signing key of an OCI user.
 */
public class RequestSigningFilter implements RequestInterceptor {
    private final AbstractAuthenticationDetailsProvider key;

    /**
     * @param key the signing key
     */
    public RequestSigningFilter(final AbstractAuthenticationDetailsProvider key) {
        this.key = key;
    }

    @Override
    public void intercept(final HttpRequest request) {
        if (request.header("date") == null) {
            request.header("date", DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC)));
        }
        final URI uri = request.uri();
        final String target = request.method().name().toLowerCase(Locale.ROOT) + ' ' + uri.getRawPath()
                + (uri.getRawQuery() == null ? "" : '?' + uri.getRawQuery());
        final String host = uri.getHost() + (uri.getPort() < 0 ? "" : ":" + uri.getPort());
        final String signingString = "date: " + request.header("date") + "\n(request-target): " + target + "\nhost: " + host;
        try {
            final Signature signer = Signature.getInstance("SHA256withRSA");
            signer.initSign(key.getPrivateKey());
            signer.update(signingString.getBytes(StandardCharsets.UTF_8));
            final String signature = Base64.getEncoder().encodeToString(signer.sign());
            request.header("authorization", "Signature version=\"1\",keyId=\"" + key.getKeyId()
                    + "\",algorithm=\"rsa-sha256\",headers=\"date (request-target) host\",signature=\"" + signature + "\"");
        } catch (final GeneralSecurityException e) {
            throw new IllegalStateException("Cannot sign the request to " + uri, e);
        }
    }
}
