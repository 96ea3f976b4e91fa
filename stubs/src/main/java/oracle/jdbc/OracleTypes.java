/*
 * Stand-in for the Oracle JDBC driver's OracleTypes: the vendor type codes the code passes to
 * registerOutParameter and setObject. Codes shared with java.sql.Types keep their standard value.
 */
package oracle.jdbc;

import java.sql.Types;

public final class OracleTypes {
    public static final int NUMBER = Types.NUMERIC;
    public static final int VARCHAR = Types.VARCHAR;
    public static final int CLOB = Types.CLOB;
    public static final int CURSOR = -10;
    public static final int TIMESTAMPTZ = -101;
    public static final int BINARY_DOUBLE = 101;
    public static final int JSON = 2016;
    public static final int VECTOR = -105;
    public static final int VECTOR_INT8 = -106;
    public static final int VECTOR_FLOAT32 = -107;
    public static final int VECTOR_FLOAT64 = -108;
    public static final int VECTOR_BINARY = -109;

    private OracleTypes() {
    }
}
