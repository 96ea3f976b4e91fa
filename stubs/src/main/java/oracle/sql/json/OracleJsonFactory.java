/*
 * Stand-in for the database driver's JSON factory (see OracleJsonValue): creates values,
 * parsers and generators for JSON text and for the binary format of JsonTree.
 */
package oracle.sql.json;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.time.OffsetDateTime;

import oracle.jdbc.OracleType;
import oracle.jdbc.driver.json.binary.OsonParserImpl;
import oracle.jdbc.driver.json.tree.JsonTree;
import oracle.jdbc.driver.json.tree.OracleJsonBinaryImpl;
import oracle.jdbc.driver.json.tree.TreeGenerator;
import oracle.jdbc.driver.json.tree.TreeParser;
import oracle.sql.Datum;
import oracle.sql.VECTOR;

public class OracleJsonFactory {

    public OracleJsonFactory() {
    }

    public OracleJsonObject createObject() {
        return new JsonTree.ObjectValue();
    }

    public OracleJsonArray createArray() {
        return new JsonTree.ArrayValue();
    }

    public OracleJsonString createString(String value) {
        return new JsonTree.StringValue(value);
    }

    public OracleJsonDecimal createDecimal(int value) {
        return new JsonTree.DecimalValue(BigDecimal.valueOf(value), OracleJsonDecimal.TargetType.INT);
    }

    public OracleJsonDecimal createDecimal(long value) {
        return new JsonTree.DecimalValue(BigDecimal.valueOf(value), OracleJsonDecimal.TargetType.LONG);
    }

    public OracleJsonDecimal createDecimal(BigDecimal value) {
        return new JsonTree.DecimalValue(value, OracleJsonDecimal.TargetType.DECIMAL);
    }

    public OracleJsonDouble createDouble(double value) {
        return new JsonTree.DoubleValue(value, false);
    }

    public OracleJsonValue createBoolean(boolean value) {
        return value ? OracleJsonValue.TRUE : OracleJsonValue.FALSE;
    }

    public OracleJsonValue createNull() {
        return OracleJsonValue.NULL;
    }

    public OracleJsonBinary createBinary(byte[] value) {
        return new OracleJsonBinaryImpl(value, false);
    }

    public OracleJsonTimestampTZ createTimestampTZ(OffsetDateTime value) {
        return new JsonTree.DateTimeValue(OracleJsonValue.OracleJsonType.TIMESTAMPTZ, value);
    }

    /**
     * A vector value from a database vector.
     */
    public OracleJsonValue createValue(Datum datum) {
        // Any datum other than a VECTOR throws in this stub, whereas the driver's factory also
        // converts other SQL datums, such as NUMBER, DATE and TIMESTAMP values, into JSON values.
        if (!(datum instanceof VECTOR)) {
            throw new OracleJsonException("unsupported value " + datum);
        }
        VECTOR vector = (VECTOR) datum;
        try {
            return vector.getType() == OracleType.VECTOR_INT8
                ? new JsonTree.VectorValue(null, vector.toByteArray())
                : new JsonTree.VectorValue(vector.toFloatArray(), null);
        } catch (SQLException e) {
            throw new OracleJsonException(e.getMessage(), e);
        }
    }

    public OracleJsonGenerator createJsonBinaryGenerator(OutputStream out) {
        return TreeGenerator.binary(out);
    }

    public OracleJsonGenerator createJsonTextGenerator(Writer out) {
        return TreeGenerator.text(out);
    }

    public OracleJsonParser createJsonBinaryParser(ByteBuffer image) {
        return new OsonParserImpl(image);
    }

    public OracleJsonParser createJsonTextParser(Reader reader) {
        return new TreeParser(JsonTree.parseText(reader));
    }

    public OracleJsonValue createJsonBinaryValue(ByteBuffer image) {
        return JsonTree.decode(image);
    }

    public OracleJsonValue createJsonTextValue(InputStream in) {
        return JsonTree.parseText(new InputStreamReader(in, StandardCharsets.UTF_8));
    }

    public OracleJsonValue createJsonTextValue(Reader reader) {
        return JsonTree.parseText(reader);
    }
}
