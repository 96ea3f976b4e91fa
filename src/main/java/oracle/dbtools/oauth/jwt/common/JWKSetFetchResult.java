/*
 * Holds an HTTP status and a body; the body is copied both in and out, and a null body becomes
 * empty.
 */
package oracle.dbtools.oauth.jwt.common;

final class JWKSetFetchResult {
    private final int status;
    private final byte[] body;

    JWKSetFetchResult(int status, byte[] body) {
        this.status = status;
        this.body = body == null ? new byte[0] : body.clone();
    }

    int status() {
        return status;
    }

    byte[] body() {
        return body.clone();
    }
}
