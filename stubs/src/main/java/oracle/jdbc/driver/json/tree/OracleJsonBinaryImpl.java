/*
 * Stand-in for the database driver's JSON binary value (see JsonTree).
 */
package oracle.jdbc.driver.json.tree;

import java.util.Arrays;

import oracle.sql.json.OracleJsonBinary;

/**
 * Bytes, or with isId the bytes of a document identifier.
 */
public class OracleJsonBinaryImpl implements OracleJsonBinary {

    private final byte[] bytes;
    private final boolean isId;

    public OracleJsonBinaryImpl(byte[] bytes, boolean isId) {
        this.bytes = bytes;
        this.isId = isId;
    }

    @Override
    public OracleJsonType getOracleJsonType() {
        return OracleJsonType.BINARY;
    }

    @Override
    public byte[] getBytes() {
        return bytes.clone();
    }

    @Override
    public String getString() {
        return JsonTree.hex(bytes);
    }

    @Override
    public boolean isId() {
        return isId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof OracleJsonBinary && Arrays.equals(bytes, ((OracleJsonBinary) o).getBytes());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    @Override
    public String toString() {
        return JsonTree.quote(getString());
    }
}
