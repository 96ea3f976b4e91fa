package oracle.dbtools.onprem;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Map;

import oracle.dbtools.baas.crypto.CryptoAgent;
import oracle.dbtools.common.util.Base64;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Database-backed storage for short-lived social-login session state.
 *
 * <p>The map encrypts every field of the JSON payload except projectId and
 * stores it as a Base64 string in <code>baas_social_states</code>. Payloads
 * expire after five minutes through the SQL query filters below.
 */
@Provides
public class BAASAuthCredentialsMap {

    private final Connection conn;
    private final CryptoAgent crypto;
    private final Log log;
    private static final String PROJECT_ID_FIELD = "projectId";

    /**
     * Upsert keyed by session id. A matched row keeps its original created time, so rewriting the
     * row does not extend the five minute lifetime.
     */
    private static final String PUT_SQL_STATEMENT
            = "MERGE INTO baas_social_states mt "
            + "USING (SELECT :id AS id, CURRENT_TIMESTAMP AS created, :sessionData AS data FROM DUAL) src "
            + "ON (mt.session_id = src.id) "
            + "WHEN MATCHED THEN UPDATE SET mt.data = src.data "
            + "WHEN NOT MATCHED THEN INSERT (session_id, created, data) VALUES (src.id, src.created, src.data)";

    private static final String GET_SQL_STATEMENT
            = "SELECT data from baas_social_states mt where mt.session_id = :id and CURRENT_TIMESTAMP < mt.created + interval '5' minute";

    private static final String REMOVE_SQL_STATEMENT
            = "DELETE FROM baas_social_states mt where mt.session_id = :id or CURRENT_TIMESTAMP > mt.created + interval '5' minute";

    @Inject
    BAASAuthCredentialsMap(final Connection conn, final Log log, final CryptoAgent crypto) {
        this.conn = conn;
        this.log = log;
        this.crypto = crypto;
        log.fine("Baas Credentials Map initialized");
    }

    /**
     * Searches across state entries for the given id.
     *
     * @param key session id
     * @return saved state, null if not present or expired
     */
    public String get(String key) {
        // Passing no project id skips the project match check.
        return get(key, null);
    }

    /**
     * Load and decrypt stored session state for a caller who expects a specific project.
     */
    public String get(String key, String expectedProjectId) {
        log.fine("BAASAuthCredentialsMap get called");
        final String data = executeQuerySQLStatement(GET_SQL_STATEMENT, key);
        // A missing row gives null data. Parsing null throws inside decryptPayload, which logs it
        // as a backend failure and returns null.
        return decryptPayload(data, expectedProjectId);
    }

    /**
     * Saves the given state entry into the db. State expire after five minutes.
     *
     * @param key session id, used to identify the state
     * @param value JSON payload to store; it must contain a projectId
     */
    public void put(String key, String value) {
        log.fine("BAASAuthCredentialsMap put called");
        // Encryption runs before the database call. A payload that is not a JSON object, or has no
        // projectId, throws to the caller and nothing is stored.
        executeUpdateSQLStatement(PUT_SQL_STATEMENT, key, encryptPayload(value));
    }

    /**
     * Removes state entry from the db, along with any expired entries.
     * Typically this entry should be removed after it has been used, or discarded
     *
     * @param key session Id to remove
     */
    public void remove(String key) {
        log.fine("BAASAuthCredentialsMap remove called");
        // Database errors are logged, not thrown, so callers cannot tell whether the row was
        // removed.
        executeUpdateSQLStatement(REMOVE_SQL_STATEMENT, key);
    }

    /**
     * Executes the given SQL statement as a callable statement. The sessionId is
     * provided as a string bind parameter. Returns the stored payload.
     *
     * @param plsqlBlock to execute; this statement has to return a DATA column
     * @param sessionId session id
     * @return payload, or null if not found or on failure
     */
    private String executeQuerySQLStatement(final String plsqlBlock, final String sessionId) {
        log.finer("Executing SQL block");
        String data = null;
        // Binds by position: the single named placeholder is parameter 1.
        try (PreparedStatement stmt = conn.prepareCall(plsqlBlock)) {
            stmt.setString(1, sessionId);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    // Only the first matching row is read.
                    data = rs.getString("DATA");
                }
            } catch (Exception e) {
                log.severe(OnPremAuthMessages.operationFailure(
                        OnPremAuthMessages.Operation.SESSION_STATE_READ,
                        OnPremAuthMessages.Reason.BACKEND_FAILURE));
            }
        } catch (SQLException e) {
            log.severe(OnPremAuthMessages.operationFailure(
                    OnPremAuthMessages.Operation.SESSION_STATE_READ,
                    OnPremAuthMessages.Reason.BACKEND_FAILURE));
        }
        return data;
    }

    /**
     * Encrypts every field except projectId, which stays readable.
     *
     * @param payload JSON object stored as a string.
     * @return input with all fields except projectId encrypted as Base64
     * strings.
     */
    private String encryptPayload(final String payload) {
        try (final JsonReader reader = Json.createReader(new StringReader(payload))) {
            final JsonObject object = reader.readObject();
            // projectId must be a JSON string. Another type makes getString throw
            // ClassCastException.
            final String projectId = object.getString(PROJECT_ID_FIELD, null);
            if (projectId == null || projectId.isBlank()) {
                throw new IllegalArgumentException("Session payload must contain projectId");
            }
            final JsonObjectBuilder encrypted = Json.createObjectBuilder();
            for (final Map.Entry<String, JsonValue> entry : object.entrySet()) {
                if (PROJECT_ID_FIELD.equals(entry.getKey())) {
                    encrypted.add(entry.getKey(), entry.getValue());
                    continue;
                }
                // Each value, whatever its JSON type, is serialized and encrypted into a string.
                // decryptJsonValue parses it back to that type.
                encrypted.add(entry.getKey(), encryptJsonValue(entry.getValue()));
            }
            return encrypted.build().toString();
        }
    }

    /**
     * Reverses {@link #encryptPayload(String)}.
     *
     * <p>A missing, blank, or mismatched projectId is treated as "not found"
     * and returns null rather than throwing.
     */
    private String decryptPayload(final String payload, final String expectedProjectId) {
        try {
            try (final JsonReader reader = Json.createReader(new StringReader(payload))) {
                final JsonObject object = reader.readObject();
                final String actualProjectId = object.getString(PROJECT_ID_FIELD, null);
                if (actualProjectId == null || actualProjectId.isBlank()
                        || expectedProjectId != null && !expectedProjectId.equals(actualProjectId)) {
                    return null;
                }
                final JsonObjectBuilder decrypted = Json.createObjectBuilder();
                for (final Map.Entry<String, JsonValue> entry : object.entrySet()) {
                    if (PROJECT_ID_FIELD.equals(entry.getKey())) {
                        decrypted.add(entry.getKey(), entry.getValue());
                        continue;
                    }
                    decrypted.add(entry.getKey(), decryptJsonValue(entry.getValue()));
                }
                return decrypted.build().toString();
            }
        } catch (RuntimeException e) {
            // Surface decryption or parse failures as "not found"
            log.severe(OnPremAuthMessages.operationFailure(
                    OnPremAuthMessages.Operation.SESSION_STATE_READ,
                    OnPremAuthMessages.Reason.BACKEND_FAILURE));
            return null;
        }
    }

    /**
     * Encrypt one sensitive JSON value and return it as a text-safe string.
     */
    private String encryptJsonValue(final JsonValue value) {
        // The plaintext copy is zeroed after use. The original JsonValue and its string form are
        // not.
        final byte[] plaintext = value.toString().getBytes(StandardCharsets.UTF_8);
        try {
            return Base64.byteArrayToSafeBase64(crypto.encrypt(plaintext));
        } finally {
            Arrays.fill(plaintext, (byte) 0);
        }
    }

    /**
     * Decrypt one sensitive JSON value from its stored Base64 string form.
     */
    private JsonValue decryptJsonValue(final JsonValue value) {
        if (value.getValueType() != JsonValue.ValueType.STRING) {
            // Any stored non-string value, apart from projectId, counts as tampering or corruption
            // and is treated as not found.
            throw new IllegalArgumentException("Encrypted session field must be a string");
        }
        final String encoded = ((JsonString) value).getString();
        final byte[] ciphertext = Base64.safeBase64ToByteArray(encoded);
        try {
            final byte[] plaintext = crypto.decrypt(ciphertext);
            try {
                final String json = new String(plaintext, StandardCharsets.UTF_8);
                try (final JsonReader reader = Json.createReader(new StringReader(json))) {
                    return reader.readValue();
                }
            } finally {
                Arrays.fill(plaintext, (byte) 0);
            }
        } finally {
            Arrays.fill(ciphertext, (byte) 0);
        }
    }

    /**
     * Executes the given pl/sql block as a callable statement. As many bind
     * parameters as are included in values, are filled in.
     *
     * @param plsqlBlock to execute
     * @param values for bind parameters as strings
     */
    private void executeUpdateSQLStatement(final String plsqlBlock, final String... values) {
        log.fine("Executing SQL block");
        try (PreparedStatement stmt = conn.prepareCall(plsqlBlock)) {
            for (int i = 0; i < values.length; ++i) {
                // The placeholders are bound in the order the values are passed. For PUT that is
                // id, then sessionData.
                stmt.setString(i + 1, values[i]);
            }

            stmt.executeUpdate();
            log.fine("executeUpdateSQLStatement completed");
        } catch (SQLException e) {
            log.severe(OnPremAuthMessages.operationFailure(
                    OnPremAuthMessages.Operation.SESSION_STATE_WRITE,
                    OnPremAuthMessages.Reason.BACKEND_FAILURE));
        }
    }
}
