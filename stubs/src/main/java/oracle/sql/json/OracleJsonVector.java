/*
 * Stand-in for the database driver's JSON vector (see OracleJsonValue).
 */
package oracle.sql.json;

import oracle.sql.VECTOR;

/**
 * A vector of float32 or int8 values.
 */
public interface OracleJsonVector extends OracleJsonValue {

    float[] getFloatArray();

    byte[] getByteArray();

    VECTOR getVECTOR();
}
