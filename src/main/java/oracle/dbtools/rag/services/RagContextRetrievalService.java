package oracle.dbtools.rag.services;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.Signature;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import oracle.dbtools.rag.RagMessages;
import oracle.dbtools.rag.config.RagRuntimeSettings;
import oracle.dbtools.rag.core.config.EmbeddingModelConfig;

/**
 * Finds the passages of a RAG embedding table nearest to a prompt: the prompt is turned into a
 * vector by the embedding service, then the table's rows are ordered by the cosine distance of
 * their vector column to it, and the text column of the nearest rows is returned.
 */
public final class RagContextRetrievalService {

    /** How many passages are returned */
    static final int TOP_K = 5;

    /**
     * Absolute path, so resolving it against the endpoint replaces any path the endpoint has.
     */
    private static final String EMBED_TEXT_PATH = "/20231130/actions/embedText";
    /**
     * The table name goes into the SQL text unquoted. It must be one or two plain identifiers of
     * at most 128 characters each, such as DOCS or HR.DOCS.
     */
    private static final Pattern TABLE_NAME = Pattern
            .compile("[A-Za-z][A-Za-z0-9_$#]{0,127}(\\.[A-Za-z][A-Za-z0-9_$#]{0,127})?");
    /**
     * Compared against the driver's TYPE_NAME after uppercasing it.
     */
    private static final Set<String> TEXT_TYPES = Set.of("CLOB", "NCLOB", "VARCHAR2", "NVARCHAR2", "VARCHAR",
            "CHARACTER VARYING", "CHARACTER LARGE OBJECT");
    /**
     * One client is shared by all calls; HttpClient is safe for concurrent use.
     */
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    private RagContextRetrievalService() {
    }

    /**
     * @param connection the connection to the database of the table
     * @param tableName the table, optionally qualified by its schema
     * @param prompt the prompt
     * @param embeddingModelConfig how to embed the prompt
     * @return the nearest passages
     * @throws IllegalArgumentException when the table name is not valid or the table has no vector
     *         and text column
     * @throws Exception when the embedding service or the query fails
     */
    public static RagContextRetrievalResult retrieve(final Connection connection, final String tableName,
            final String prompt, final EmbeddingModelConfig embeddingModelConfig) throws Exception {
        if (tableName == null || !TABLE_NAME.matcher(tableName.trim()).matches()) {
            throw new IllegalArgumentException(RagMessages.format("RAG_TABLE_NAME_INVALID", tableName));
        }
        // Uppercased for the metadata lookup, because unquoted names are stored in upper case. The
        // SQL below uses the name as typed, which resolves to the same table.
        final String[] columns = columns(connection, tableName.trim().toUpperCase(Locale.ROOT));
        // Columns are resolved before the embedding call, so a bad table fails without a service
        // request.
        final JsonArray vector = embed(prompt, embeddingModelConfig);
        // Column names come from metadata and are quoted to keep their exact case. The vector is
        // bound as JSON array text, which TO_VECTOR parses.
        final String sql = "SELECT \"" + columns[1] + "\" FROM " + tableName.trim()
                + " ORDER BY VECTOR_DISTANCE(\"" + columns[0] + "\", TO_VECTOR(?), COSINE) FETCH FIRST " + TOP_K
                + " ROWS ONLY";
        final StringBuilder text = new StringBuilder();
        int count = 0;
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, vector.toString());
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    final String passage = rows.getString(1);
                    // Null or blank passages are skipped and not counted.
                    if (passage != null && !passage.isBlank()) {
                        // Each passage is stripped and separated from the previous one by a blank
                        // line. For example, rows "a " and " b" give "a\n\nb".
                        text.append(count == 0 ? "" : "\n\n").append(passage.strip());
                        count++;
                    }
                }
            }
        }
        return new RagContextRetrievalResult(count, text.toString());
    }

    /** The vector column and the text column of the table, in that order */
    private static String[] columns(final Connection connection, final String table) throws SQLException {
        // A dot separates schema and table. Without one, the connection's current schema is used.
        final int dot = table.indexOf('.');
        final String schema = dot < 0 ? connection.getSchema() : table.substring(0, dot);
        final String name = dot < 0 ? table : table.substring(dot + 1);
        String vectorColumn = null;
        String textColumn = null;
        final DatabaseMetaData metaData = connection.getMetaData();
        try (ResultSet rs = metaData.getColumns(null, schema, name, null)) {
            while (rs.next()) {
                final String type = rs.getString("TYPE_NAME");
                final String type0 = type == null ? "" : type.toUpperCase(Locale.ROOT);
                // The first vector column and the first text column in metadata order are used.
                // Because of the else, a vector column is never taken as the text column.
                if (vectorColumn == null && type0.startsWith("VECTOR")) {
                    vectorColumn = rs.getString("COLUMN_NAME");
                } else if (textColumn == null && TEXT_TYPES.contains(type0)) {
                    textColumn = rs.getString("COLUMN_NAME");
                }
            }
        }
        // Also thrown when the table does not exist, since no columns are then returned.
        if (vectorColumn == null || textColumn == null) {
            throw new IllegalArgumentException(RagMessages.format("RAG_TABLE_NOT_FOUND", table));
        }
        return new String[] { vectorColumn, textColumn };
    }

    /** The embedding of the text, through the embedText action of the embedding service */
    private static JsonArray embed(final String text, final EmbeddingModelConfig config)
            throws IOException, InterruptedException, GeneralSecurityException {
        final JsonObjectBuilder servingMode = Json.createObjectBuilder();
        // A dedicated model name is an endpoint id, sent as endpointId; otherwise it is sent as
        // modelId.
        if (RagRuntimeSettings.DEDICATED.equals(config.servingType())) {
            servingMode.add("servingType", "DEDICATED").add("endpointId", config.modelName());
        } else {
            servingMode.add("servingType", "ON_DEMAND").add("modelId", config.modelName());
        }
        // The body is built once as bytes, because the same bytes are hashed for the signature,
        // counted for content-length and sent.
        final byte[] body = Json.createObjectBuilder().add("inputs", Json.createArrayBuilder().add(text))
                .add("servingMode", servingMode).add("compartmentId", config.compartmentId()).build().toString()
                .getBytes(StandardCharsets.UTF_8);
        final URI uri = config.endpoint().resolve(EMBED_TEXT_PATH);
        final HttpRequest.Builder request = HttpRequest.newBuilder(uri)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body));
        sign(request, uri, body, config);
        final HttpResponse<String> response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
        // Any status other than 200 fails; the response body is not included in the error.
        if (response.statusCode() != 200) {
            throw new IOException(RagMessages.format("RAG_EMBEDDING_FAILED", response.statusCode()));
        }
        try (JsonReader reader = Json.createReader(new StringReader(response.body()))) {
            final JsonObject answer = reader.readObject();
            // Only one input is sent, so the first embedding belongs to the prompt.
            return answer.getJsonArray("embeddings").getJsonArray(0);
        }
    }

    /** Signs a request with the API signing key, covering the body as the embedding service requires */
    private static void sign(final HttpRequest.Builder request, final URI uri, final byte[] body,
            final EmbeddingModelConfig config) throws GeneralSecurityException {
        // The date is part of the signed text, so the header must carry this exact value.
        final String date = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC));
        // The port is included only when the URI names one, to match the Host header the client
        // sends.
        final String host = uri.getHost() + (uri.getPort() < 0 ? "" : ":" + uri.getPort());
        final String digest = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(body));
        // The lines use lowercase names joined by \n and must follow the order of the headers list
        // below. content-length is not set here, because HttpClient sets it from the byte array.
        final String signing = "date: " + date + "\n(request-target): post " + uri.getRawPath() + "\nhost: " + host
                + "\nx-content-sha256: " + digest + "\ncontent-type: application/json\ncontent-length: " + body.length;
        final Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(config.authentication().getPrivateKey());
        signer.update(signing.getBytes(StandardCharsets.UTF_8));
        request.header("date", date).header("x-content-sha256", digest).header("content-type", "application/json")
                .header("authorization", "Signature version=\"1\",keyId=\"" + config.authentication().getKeyId()
                        + "\",algorithm=\"rsa-sha256\",headers=\"date (request-target) host x-content-sha256"
                        + " content-type content-length\",signature=\""
                        + Base64.getEncoder().encodeToString(signer.sign()) + "\"");
    }
}
