package oracle.dbtools.baas.crypto;

import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Builds a {@link BAASSecretHandler} from a secret stored for the current project.
 */
public abstract class BAASSecretHandlerProvider {
    // Binds: secret name (IN), encrypted data (OUT), status (OUT).
    private static final String SECRET_FETCH_PLSQL =
            "BEGIN\n"
            + " BAASSYS.DBMS_BAAS.OBAAS_CONSOLE_ORDS_CRED(sys_context('BAAS_PROJECT_CTX', 'project_id'), ?, ?, ?); \n"
            + "END;";

    /**
     * A secret could not be read. The code is the HTTP status to answer with; 503 means the
     * secret is not registered.
     */
    public static class GetException extends Exception {
        private static final long serialVersionUID = 1L;
        private final int code;

        public GetException(final int code, final String message) {
            super(message);
            this.code = code;
        }

        public GetException(final int code, final String message, final Throwable cause) {
            super(message, cause);
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    private final Connection conn;
    private final BAASSecretStoreAdapter adapter;

    /**
     * The connection belongs to the caller and is never closed here.
     */
    protected BAASSecretHandlerProvider(final Connection conn, final BAASSecretStoreAdapter adapter) {
        this.conn = conn;
        this.adapter = adapter;
    }

    public abstract BAASSecretHandler getHandler() throws GetException;

    /**
     * @param name the secret name, such as "idcs" or an auth method
     * @return the decrypted JSON text of the secret
     * @throws GetException with the store's status when it has no readable secret of that name,
     *         or 500 when the secret cannot be read or decrypted
     */
    protected String fetchCredential(final String name) throws GetException {
        // Only the statement is closed by try-with-resources.
        try (CallableStatement stmt = conn.prepareCall(SECRET_FETCH_PLSQL)) {
            stmt.setString(1, name);
            stmt.registerOutParameter(2, Types.BLOB);
            stmt.registerOutParameter(3, Types.INTEGER);
            stmt.execute();
            final int status = stmt.getInt(3);
            // The blob is read only on status 200.
            final Blob blob = status == 200 ? stmt.getBlob(2) : null;
            if (blob == null) {
                // A 200 status without a blob becomes 503, meaning not registered. Any other
                // status is passed through as the code.
                throw new GetException(status == 200 ? 503 : status, "Secret not available");
            }
            // JDBC blob positions start at 1. The length is cast to int.
            return adapter.convertFromKeyStore(blob.getBytes(1, (int) blob.length()));
        } catch (final SQLException | IllegalStateException e) {
            throw new GetException(500, "Secret could not be read", e);
        }
    }
}
