package oracle.dbtools.rest.resource.jdbc;

import java.sql.Blob;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.jdbc.BindableCall;
import oracle.dbtools.common.stmt.jdbc.BindableCallResults;
import oracle.dbtools.rest.requests.RequestFileParameter;

/**
 * A call some of whose parameters are files uploaded in a multipart request body: a file is bound
 * as a BLOB of its bytes, made on the call's connection.
 */
class BindableCallWithORDSFileUpload implements BindableCall {
    private final BindableCall call;
    private final Connection conn;
    private final List<Blob> blobs = new ArrayList<>();

    /**
     * @param call the call
     * @param conn the connection the call runs on
     */
    BindableCallWithORDSFileUpload(final BindableCall call, final Connection conn) {
        this.call = call;
        this.conn = conn;
    }

    @Override
    public void bind(final Map<String, ?> values) throws SQLException {
        final Map<String, Object> bound = new LinkedHashMap<>();
        for (final Map.Entry<String, ?> value : values.entrySet()) {
            final Object v = value.getValue();
            if (v instanceof RequestFileParameter) {
                // The BLOB is made on the call's own connection, so it can be bound to that call.
                final Blob blob = conn.createBlob();
                // The BLOB is recorded before it is filled, so it is still freed on close if
                // setBytes fails.
                blobs.add(blob);
                // JDBC BLOB positions start at 1.
                blob.setBytes(1, ((RequestFileParameter) v).content());
                bound.put(value.getKey(), blob);
            } else {
                bound.put(value.getKey(), v);
            }
        }
        // Values go in a new map in the caller's order. The caller's map is not changed.
        call.bind(bound);
    }

    @Override
    public void batch() throws SQLException {
        call.batch();
    }

    @Override
    public BindableCallResults execute() throws SQLException {
        return call.execute();
    }

    @Override
    public Statement statement() {
        return call.statement();
    }

    @Override
    public void close() throws SQLException {
        try {
            // The call closes first. Its BLOBs are freed even when closing throws.
            call.close();
        } finally {
            for (final Blob blob : blobs) {
                blob.free();
            }
            // Cleared, so a second close frees nothing twice.
            blobs.clear();
        }
    }
}
