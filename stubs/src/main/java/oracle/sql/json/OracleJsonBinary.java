/*
 * Stand-in for the database driver's JSON binary value (see OracleJsonValue).
 */
package oracle.sql.json;

/**
 * Bytes; an id (isId) is the binary form of a document key such as an ObjectId.
 */
public interface OracleJsonBinary extends OracleJsonValue {

    byte[] getBytes();

    /**
     * The bytes as hexadecimal text.
     */
    String getString();

    boolean isId();
}
