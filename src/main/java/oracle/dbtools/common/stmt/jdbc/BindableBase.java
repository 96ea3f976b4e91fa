/*
 * Binds statement parameters onto a JDBC PreparedStatement and records each bound value by index
 * in boundValues. Values are bound either directly as Java values or through the datatype
 * framework's BindContext and BindingStrategy. Plain values are cast to the parameter type and
 * normalised, then sent to the matching setter: stream, reader, array, auto-bind, timestamp or
 * setObject. Values meant for VECTOR parameters take another path. vectorParameterMetadata
 * resolves a vector type code, shouldBindAsVector decides whether to convert, and the payload is
 * parsed and turned into the primitive array or VECTOR object that code selects. The bind context
 * is built lazily and, with the array helper and the statement, released by close.
 */
package oracle.dbtools.common.stmt.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.common.jdbc.JDBCArrays;
import oracle.dbtools.common.jdbc.JDBCDataTypeFactory;
import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.Statement.Parameter;
import oracle.dbtools.common.stmt.StatementBinder;
import oracle.dbtools.common.stmt.UnknownParameterType;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.core.jdbc.AutoBindValue;
import oracle.dbtools.json.JSONStreamsProvider;
import oracle.dbtools.plugin.api.json.JSONReader;
import oracle.dbtools.plugin.api.json.JSONToken;
import oracle.dbtools.raptor.datatypes.BindContext;
import oracle.dbtools.raptor.datatypes.BindingMode;
import oracle.dbtools.raptor.datatypes.BindingStrategy;
import oracle.dbtools.raptor.datatypes.DataBinding;
import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.raptor.datatypes.DataTypeException;
import oracle.dbtools.raptor.datatypes.DataValue;
import oracle.dbtools.raptor.datatypes.ValueType;
import oracle.jdbc.OracleBfile;
import oracle.sql.VECTOR;

/**
 * Holds the PreparedStatement, a JDBCArrays helper built from it and a lazily built BindContext,
 * and close() shuts all three.
 */
public abstract class BindableBase extends StatementBinder {

  /**
   * Constructs a new BindableBase instance for the specified statement.
   * 
   * @param stmt The statement with which to associate this binder
   */
  public BindableBase(PreparedStatement preparedStatement, Statement stmt) {
    super(stmt);
    // arrays(...) returns null for a null statement and turns a SQLException into
    // IllegalStateException, so a failure there aborts construction.
    this.arrays = arrays(preparedStatement);
    this.preparedStatement = preparedStatement;
  }

  /**
   * Closes this binder.
   * 
   * @throws SQLException Thrown if the one or more of the binder sub-resources can not be closed
   */
  public void close() throws SQLException {
    // arrays is null when the constructor got a null statement; bindContext stays null until
    // bindContext() is first called.
    if (arrays != null) {
      arrays.close();
    }
    if (bindContext != null) {
      bindContext.close();
    }
    preparedStatement().close();
  }
  
  /**
   * Maintain a record for the bind mechanism used as part of normal binding,
   * All will be ByPosition with the actual value captured as SQL is already
   * prepared
   */
  @Override
  protected void bind(int index, Parameter param, Object value) throws SQLException {
    try {
      // Only inbound parameters are bound; any other parameter gets no setter call and no
      // boundValues entry.
      if (param.inbound()) {
        // Streams, readers and AutoBindValue are not cast, because the dedicated setters below
        // bind them as they are.
        boolean skipCast = value instanceof Reader
            || value instanceof InputStream
            || value instanceof AutoBindValue;
        // handle enums as String
        if (!skipCast
            && (!Enum.class.isAssignableFrom(param.type())
            || (!(value instanceof String) && value != null)))  {
          // Reached for every non-enum parameter, and for an enum parameter given a non-null,
          // non-String value; an enum parameter given "RED" keeps the String "RED".
          value = param.cast(value);
        }
        if (value != null) {
          // Normalisation step: a BigInteger 12 becomes BigDecimal 12 so it reaches setObject as a
          // BigDecimal.
          if (BigInteger.class == param.type()) {
            value = new BigDecimal((BigInteger) value);
          }
          else if (Boolean.class == param.type()
              || boolean.class == param.type()) {
            // For boolean parameters a numeric value becomes false when PrimitiveTypes.isZero
            // reports it zero, otherwise true, so 0 maps to false and 5 maps to true.
            if (value instanceof Number) {
              value = !PrimitiveTypes.isZero((Number) value);
            }
          }
          else if (value instanceof Boolean) {
            // A Boolean bound to a parameter that is not Boolean-typed becomes an Integer through
            // PrimitiveTypes.valueOf, but only for IN access; other access modes keep the Boolean.
            if (param.access() == ParameterAccess.IN) {
              value = PrimitiveTypes.valueOf((Boolean) value, Integer.class);
            }
          }
        }
        if (value == null) {
          // setNull derives the SQL type from param.type(); an UnknownParameterType with a null
          // value resolves to VARCHAR.
          setNull(index, param);
        }
        else if (value instanceof InputStream) {
          setStream(index, (InputStream) value);
        }
        // Clob
        else if (value instanceof Reader) {
          setReader(index, (Reader) value);
        }
        else if (value.getClass().isArray() && byte.class != value.getClass().getComponentType()) {
          setArray(index, value);
        }
        else if (value instanceof AutoBindValue) {
          setAutoBindValue(index, (AutoBindValue)value);
        }
        // keeps nanosecond timestamps intact
       else if (value instanceof Timestamp) {
         preparedStatement().setTimestamp(index, (Timestamp) value);
       }
        else {
          // Anything left may still be a vector payload such as "[1,2]", a List or an Object[], so
          // vector metadata is resolved before choosing between a vector bind and plain setObject.
          VectorParameterMetadata vectorMetadata = vectorParameterMetadata(index, param.datatype(), value);
          if (shouldBindAsVector(param, value, vectorMetadata)) {
            bindVector(index, param, value, vectorMetadata);        	
          } else {
            // Without a DataValue wrapper, the value to retry and the value given to setObject are
            // the same object.
            setObjectOrRetryVector(index, param, value, value, vectorMetadata);
          }
        }
        // Recorded only after the setter succeeded. On the vector path this replaces the converted
        // value that bindVector recorded with the value as it stood after normalisation.
        boundValues.put(index, value);
      }
    }
    catch (SQLException e) {
      // Logs the failing index and value, then rethrows so the caller still sees the failure.
      LOG.info(
          "Error occurred while binding parameter at index: " + index + " for statment: " + stmt + "with value: " + value);
      LOG.info(e);
      throw e;
    }
  }


/**
 * Maintain a record for the bind mechanism used.
 */
  @Override
  protected void bind(BindContext bindContext, int index, Parameter param, Object value)
      throws SQLException {
    // Only parameters whose effective binding mode is IN are bound; for any other mode the method
    // does nothing.
    BindingMode  bindMode = param.access().asBindingMode(); 
    if (bindMode.getEffectiveMode() == BindingMode.IN) {
      try {

        DataType datatype = param.datatype();
        // With no datatype this mirrors the plain path: null becomes setNull, vector payloads take
        // bindVector, and everything else goes to setObject.
        if (datatype == null) {
          if (value == null) {
            setNull(index, param);
            boundValues.put(index, null);
            return;
          }

          VectorParameterMetadata vectorMetadata = vectorParameterMetadata(index, param.datatype(), value);
          if (shouldBindAsVector(param, value, vectorMetadata)) {
            bindVector(index, param, value, vectorMetadata);
            // Returns without a boundValues write here because bindVector already records the
            // converted vector value.
            return;
          }

          // setObject receives the DataValue's typed value, while the original, possibly wrapped
          // value is kept for a vector retry and for boundValues.
          setObjectOrRetryVector(index, param, value, unwrapDataValue(value), vectorMetadata);
          boundValues.put(index, value);
          return;
        }

        // Declared VECTOR datatypes bypass the isSupported check and the datatype binding
        // machinery entirely.
        if (isDeclaredVector(datatype)) {
          bindUnsupportedVector(index, param, value, vectorParameterMetadata(index, datatype, value));
          return;
        }

        if (!datatype.isSupported())
          throw new DataTypeException("Unsupported data type " + datatype.getDataTypeString());

        if (value == null && datatype != null) {
          // A null is replaced by the datatype's own value for null, so the binding strategy
          // always receives a typed DataValue.
          value = datatype.getDataValue(null);
        }

        // For index 3 the token is ":3"; it serves as the by-position bind token so the strategy
        // binds positionally against the prepared SQL.
        String bindToken = ":" + index;
        DataBinding dataBinding =
            JDBCDataTypeFactory.getInstance().getDataParameter(bindToken, datatype, bindMode);
        // The shared context must point at this statement before getBind builds a strategy from
        // it.
        bindContext.setStatement(this.preparedStatement());

        BindingStrategy callBinding = datatype.getBind(bindContext, dataBinding);
        callBinding.setByPositionBindToken(bindToken);
        // Precondition: value must be a DataValue at this point, either as passed in or as
        // produced for null above; any other object fails the cast.
        callBinding.bind(preparedStatement(), (DataValue) value);

        boundValues.put(index, value);
      }
      catch (SQLException e) {
        LOG.info(
            "Error occurred while binding parameter at index: " + index + " for statment: " + stmt + "with value: " + value);
        LOG.info(e);

        throw e;
      }
    }
  }

  /**
   * Matches only on the data type string and requires isSupported() to be false, whereas
   * isDeclaredVector also accepts the base type string and ignores support.
   */
  private boolean isUnsupportedVector(DataType datatype) {
    return datatype != null
        && !datatype.isSupported()
        && "VECTOR".equalsIgnoreCase(datatype.getDataTypeString());
  }

  /**
   * Tries setObject first. On failure, if shouldRetryVectorBindAfterSetObjectFailure agrees, it
   * rebinds the original value as a vector with code -105 and no type name. Conversion then takes
   * the default branches, so a list of numbers becomes a double[] and a list starting with a
   * Boolean becomes a boolean[].
   */
  private void setObjectOrRetryVector(int index, Parameter param, Object originalValue, Object setObjectValue,
      VectorParameterMetadata vectorMetadata) throws SQLException {
    try {
      preparedStatement().setObject(index, setObjectValue);
    } catch (SQLException e) {
      if (!shouldRetryVectorBindAfterSetObjectFailure(param, originalValue, vectorMetadata, e)) {
        throw e;
      }
      bindVector(index, param, originalValue, VectorParameterMetadata.of(-105, null));
    }
  }

  /**
   * A retry needs four things: error code 17004, metadata that is not known to be non-vector, a
   * datatype that is absent or declared VECTOR, and a vector-shaped value. For example "[1,2]"
   * with no datatype and unknown metadata is retried, while "12" is not because it lacks the
   * leading '['.
   */
  private boolean shouldRetryVectorBindAfterSetObjectFailure(Parameter param, Object value,
      VectorParameterMetadata vectorMetadata, SQLException failure) {
    if (failure.getErrorCode() != 17004) {
      return false;
    }
    if (vectorMetadata.isKnown() && !vectorMetadata.isVector()) {
      return false;
    }
    DataType datatype = param.datatype();
    if (datatype != null && !isDeclaredVector(datatype)) {
      return false;
    }
    Object rawValue = unwrapDataValue(value);
    if (rawValue instanceof CharSequence) {
      return isExplicitVectorArrayPayload((CharSequence) rawValue)
          && looksLikeVectorPayload((CharSequence) rawValue);
    }
    return rawValue instanceof List
        || rawValue instanceof Object[]
        || rawValue instanceof VECTOR;
  }

/**
 * Convenience overload that resolves the vector metadata itself before delegating.
 */
private void bindUnsupportedVector(int index, Parameter param, Object value) throws SQLException {
    bindUnsupportedVector(index, param, value, vectorParameterMetadata(index, param.datatype(), value));
  }

  /**
   * Performs every vector bind. The value is unwrapped, text is parsed, the result is converted
   * for the metadata's type code, and the converted value is what boundValues records.
   */
  private void bindUnsupportedVector(int index, Parameter param, Object value,
      VectorParameterMetadata vectorMetadata) throws SQLException {
    if (value == null) {
      // A null vector is bound with the refined vector code when the metadata knows one, otherwise
      // with -105.
      setVectorNull(index, vectorMetadata);
      boundValues.put(index, null);
      return;
    }

    DataType datatype = param.datatype();
    Object rawValue = unwrapDataValue(value);
    // Text that does not look like a vector fails for a declared VECTOR parameter; in any other
    // case it is bound as a plain string, so "abc" becomes setString("abc").
    if (rawValue instanceof CharSequence && !looksLikeVectorPayload((CharSequence) rawValue)) {
      if (isDeclaredVector(datatype)) {
        throw new VectorBindException("Unsupported VECTOR payload");
      }
      preparedStatement().setString(index, rawValue.toString());
      boundValues.put(index, rawValue.toString());
      return;
    }
    // The metadata's type code picks the conversion below, for example float[] for the code the
    // name mapping gives FLOAT32 types.
    int typeCode = vectorMetadata.sqlType();
    String typeName = vectorMetadata.typeName();
    Object vectorInput = toVectorBindValue(typeCode, rawValue);
    // Guarded so the class names and payload size are computed only when FINE logging is enabled.
    if (LOG.isLoggable(Log.FINE)) {
      LOG.fine("VECTOR fallback bind parameter=" + param.name()
          + ", sqlType=" + typeCode
          + ", sqlTypeName=" + typeName
          + ", rawValueClass=" + className(rawValue)
          + ", boundValueClass=" + className(vectorInput)
          + ", payloadSize=" + vectorPayloadSize(vectorInput));
    }

    // VECTOR objects carry their own type, so they are bound without a target code; arrays and
    // lists pass the type code to setObject as the target SQL type.
    if (vectorInput instanceof VECTOR) {
      preparedStatement().setObject(index, vectorInput);
    } else {
      preparedStatement().setObject(index, vectorInput, typeCode);
    }
    boundValues.put(index, vectorInput);
  }

  /**
   * Uses an exact, case-insensitive match on either type string, so "vector" counts but "VECTOR(3,
   * FLOAT32)" does not.
   */
  private boolean isDeclaredVector(DataType datatype) {
    return datatype != null
        && ("VECTOR".equalsIgnoreCase(datatype.getDataTypeString())
            || "VECTOR".equalsIgnoreCase(datatype.getBaseDataTypeString()));
  }

  private void bindVector(int index, Parameter param, Object value,
      VectorParameterMetadata vectorMetadata) throws SQLException {
    // Every vector bind funnels into bindUnsupportedVector whatever the datatype's support status.
    bindUnsupportedVector(index, param, value, vectorMetadata);
  }

  private Object toVectorBindValue(int typeCode, Object rawValue) throws SQLException {
    // Text is first parsed into a List, for example "[1, 2]" into [1, 2] or "2.5" into [2.5]; all
    // other values are converted as they are.
    Object parsedValue = rawValue instanceof CharSequence
        ? parseVectorPayload(rawValue.toString())
        : rawValue;
    return vectorBindValueOf(typeCode, parsedValue);
  }

  private Object unwrapDataValue(Object value) {
    return value instanceof DataValue ? ((DataValue) value).getTypedValue() : value;
  }

  /**
   * Text needs a VECTOR declaration or vector metadata. When only driver or type metadata says
   * vector, the text must also start with '['. It must then pass looksLikeVectorPayload. So with
   * vector metadata and no datatype, "3.5" goes to setObject and "[3.5]" binds as a vector. Lists,
   * Object[] and VECTOR need a declaration or vector metadata, and every other type is never
   * treated as a vector.
   */
  private boolean shouldBindAsVector(Parameter param, Object value, VectorParameterMetadata vectorMetadata) {
    Object rawValue = unwrapDataValue(value);
    if (rawValue == null) {
      return false;
    }
    if (rawValue instanceof CharSequence) {
      DataType datatype = param.datatype();
      boolean declaredVector = isDeclaredVector(datatype);
      boolean metadataVector = isUnsupportedVector(datatype) || vectorMetadata.isVector();
      if (!declaredVector && !metadataVector) {
        return false;
      }
      if (!declaredVector && !isUnsupportedVector(datatype)
          && !isExplicitVectorArrayPayload((CharSequence) rawValue)) {
        return false;
      }
      return looksLikeVectorPayload((CharSequence) rawValue);
    }
    if (rawValue instanceof List || rawValue instanceof Object[] || rawValue instanceof VECTOR) {
      DataType datatype = param.datatype();
      if (isDeclaredVector(datatype)) {
        return true;
      }
      return vectorMetadata.isVector();
    }
    return false;
  }

  /**
   * Empty or blank text counts as a vector, as does any text starting with '[' (not parsed here)
   * or "true"/"false". Text starting with a sign, a dot or a digit counts only if BigDecimal
   * accepts it, so "+1.5" and "1e3" pass while "-abc" fails. Every other text fails.
   */
  private boolean looksLikeVectorPayload(CharSequence rawValue) {
    String trimmed = rawValue == null ? "" : rawValue.toString().trim();
    if (trimmed.isEmpty()) {
      return true;
    }
    char first = trimmed.charAt(0);
    if (first == '[') {
      return true;
    }
    if ("true".equalsIgnoreCase(trimmed) || "false".equalsIgnoreCase(trimmed)) {
      return true;
    }
    if (first == '-' || first == '+' || first == '.' || Character.isDigit(first)) {
      try {
        new BigDecimal(trimmed);
        return true;
      } catch (Exception ex) {
        return false;
      }
    }
    return false;
  }

  /**
   * Blank text or text whose first non-blank character is '[' counts as an explicit array; "1.5"
   * does not.
   */
  private boolean isExplicitVectorArrayPayload(CharSequence rawValue) {
    String trimmed = rawValue == null ? "" : rawValue.toString().trim();
    return trimmed.isEmpty() || trimmed.charAt(0) == '[';
  }

  private VectorParameterMetadata vectorParameterMetadata(int index, DataType datatype, Object value) {
    // Returns early so ordinary binds, such as plain numbers or non-bracketed text, never query
    // driver parameter metadata.
    if (!couldBindAsVector(value) && !isDeclaredVector(datatype)) {
      return VectorParameterMetadata.unknown();
    }
    // Metadata is taken from the first available source: the datatype's type code, then a VECTOR
    // declaration treated as -105, then the statement's ParameterMetaData. Only the code -105 is
    // refined further by type name.
    if (datatype != null && datatype.getTypeMetadata() != null
        && datatype.getTypeMetadata().get_type_code() != null) {
      int typeCode = datatype.getTypeMetadata().get_type_code();
      String typeName = vectorTypeName(datatype);
      return VectorParameterMetadata.of(refineVectorType(typeCode, typeName), typeName);
    }
    if (isDeclaredVector(datatype)) {
      String typeName = vectorTypeName(datatype);
      return VectorParameterMetadata.of(refineVectorType(-105, typeName), typeName);
    }
    try {
      ParameterMetaData parameterMetaData = preparedStatement().getParameterMetaData();
      int jdbcType = parameterMetaData.getParameterType(index);
      String typeName = null;
      // A driver type other than -105 is returned as known, without a name and unrefined, so
      // isVector() is false unless it is one of the refined vector codes.
      if (jdbcType != -105) {
        return VectorParameterMetadata.of(jdbcType, null);
      }
      typeName = parameterMetaData.getParameterTypeName(index);
      return VectorParameterMetadata.of(refineVectorType(jdbcType, typeName), typeName);
    } catch (Exception ex) {
      return VectorParameterMetadata.unknown();
    }
  }

  /**
   * Plain numeric text such as "1.5" is excluded here, so it cannot trigger a metadata lookup
   * unless the datatype is declared VECTOR.
   */
  private boolean couldBindAsVector(Object value) {
    Object rawValue = unwrapDataValue(value);
    return (rawValue instanceof CharSequence && isExplicitVectorArrayPayload((CharSequence) rawValue))
        || rawValue instanceof List
        || rawValue instanceof Object[]
        || rawValue instanceof VECTOR;
  }

  /**
   * Only -105 is refined. For example -105 with "VECTOR(*, INT8)" becomes -106, a name that
   * matches no rule keeps -105, and any other code passes through unchanged.
   */
  private int refineVectorType(int typeCode, String typeName) {
    if (typeCode != -105) {
      return typeCode;
    }
    int refined = refineVectorTypeFromTypeName(typeName);
    return refined == -1 ? typeCode : refined;
  }

  /**
   * Name precedence: the type metadata's type name, then its data type, then the data type string,
   * then the base data type string.
   */
  private String vectorTypeName(DataType datatype) {
    if (datatype == null) {
      return null;
    }
    if (datatype.getTypeMetadata() != null) {
      String typeName = datatype.getTypeMetadata().get_type_name();
      if (typeName != null) {
        return typeName;
      }
      String dataType = datatype.getTypeMetadata().get_data_type();
      if (dataType != null) {
        return dataType;
      }
    }
    String dataTypeString = datatype.getDataTypeString();
    if (dataTypeString != null) {
      return dataTypeString;
    }
    return datatype.getBaseDataTypeString();
  }

  /**
   * Matches substrings of the upper-cased name, and the order of the checks matters. BINARY_FLOAT
   * and BINARY_DOUBLE are excluded from the binary rule so they fall through to the float rules.
   * For example "VECTOR(3, BINARY_DOUBLE)" skips the binary, INT8 and FLOAT32 checks and returns
   * -108. The value -1 means no match.
   */
  private int refineVectorTypeFromTypeName(String typeName) {
    if (typeName == null) {
      return -1;
    }
    String upper = typeName.toUpperCase();
    if (upper.contains("VECTOR_BINARY")) {
      return -109;
    }
    if (upper.contains("VECTOR") && upper.contains("BINARY")
        && !upper.contains("BINARY_FLOAT") && !upper.contains("BINARY_DOUBLE")) {
      return -109;
    }
    if (upper.contains("VECTOR_INT8")) {
      return -106;
    }
    if (upper.contains("VECTOR") && upper.contains("INT8")) {
      return -106;
    }
    if (upper.contains("VECTOR_FLOAT32")) {
      return -107;
    }
    if (upper.contains("VECTOR")
        && (upper.contains("FLOAT32") || upper.contains("BINARY_FLOAT"))) {
      return -107;
    }
    if (upper.contains("VECTOR_FLOAT64")) {
      return -108;
    }
    if (upper.contains("VECTOR")
        && (upper.contains("FLOAT64") || upper.contains("BINARY_DOUBLE")
            || upper.contains("DOUBLE"))) {
      return -108;
    }
    return -1;
  }

  /**
   * Immutable result of the vector type lookup; unknown() returns a single shared instance.
   */
  private static final class VectorParameterMetadata {
    private static final VectorParameterMetadata UNKNOWN = new VectorParameterMetadata(0, null, false);

    private final int sqlType;
    private final String typeName;
    /**
     * Separates "resolved" from "could not resolve"; the retry check treats unknown metadata as
     * possibly vector.
     */
    private final boolean known;

    private VectorParameterMetadata(int sqlType, String typeName, boolean known) {
      this.sqlType = sqlType;
      this.typeName = typeName;
      this.known = known;
    }

    private static VectorParameterMetadata of(int sqlType, String typeName) {
      return new VectorParameterMetadata(sqlType, typeName, true);
    }

    private static VectorParameterMetadata unknown() {
      return UNKNOWN;
    }

    private int sqlType() {
      return sqlType;
    }

    private String typeName() {
      return typeName;
    }

    private boolean isKnown() {
      return known;
    }

    private boolean isVector() {
      // Only the base code -105 and the four codes produced by refineVectorTypeFromTypeName count,
      // and never when the metadata is unknown.
      return known && (sqlType == -105
          || sqlType == -109
          || sqlType == -106
          || sqlType == -107
          || sqlType == -108);
    }
  }

  /**
   * Maps a parsed or supplied payload to the object given to setObject for this type code. Values
   * not handled above, such as scalars, are returned unchanged.
   */
  private Object vectorBindValueOf(int typeCode, Object value) throws SQLException {
    if (value instanceof VECTOR) {
      // A dense VECTOR bound to the code assigned to binary names is sent as its byte array;
      // sparse vectors and other codes are sent as the VECTOR itself.
      if (typeCode == -109
          && !((VECTOR) value).isSparse()) {
        return ((VECTOR) value).toByteArray();
      }
      return value;
    }

    if (value instanceof List<?> list) {
      // The sparse triple is checked before the binary pair, and dense conversion is the fallback.
      if (isSparseVectorPayload(list)) {
        return sparseVectorOf(typeCode, list);
      }
      if (isSparseBinaryVectorPayload(typeCode, list)) {
        return sparseBinaryVectorOf(typeCode, list);
      }
      return denseVectorOf(typeCode, list);
    }

    if (value instanceof Object[]) {
      // List.of rejects null elements, so an Object[] containing null fails here with
      // NullPointerException.
      return vectorBindValueOf(typeCode, List.of((Object[]) value));
    }

    switch (typeCode) {
    case -109:
      return value;
    case -108:
      return value;
    case -107:
      return value;
    case -106:
      return value;
    default:
      return value;
    }
  }

  /**
   * Shape [length, [indices], [values]], for example [5, [0, 3], [1.5, 2.0]]; a flat list of three
   * numbers does not match because element 1 must be a List.
   */
  private boolean isSparseVectorPayload(List<?> list) {
    return list.size() == 3
        && list.get(0) instanceof Number
        && list.get(1) instanceof List
        && list.get(2) instanceof List;
  }

  /**
   * Shape [length, [indices]] with all indices numeric, for example [8, [1, 4]], accepted only for
   * -109 or -105.
   */
  private boolean isSparseBinaryVectorPayload(int typeCode, List<?> list) {
    if (list.size() != 2 || !(list.get(0) instanceof Number) || !(list.get(1) instanceof List)) {
      return false;
    }
    if (typeCode != -109
        && typeCode != -105) {
      return false;
    }
    List<?> indices = (List<?>) list.get(1);
    for (Object idx : indices) {
      if (!(idx instanceof Number)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Nested lists or maps are rejected because the sparse shapes were already ruled out. Only the
   * first element decides between boolean and numeric handling. For -109, [1.5, 2.4] rounds
   * half-up to the bytes 2 and 2, while [256] is rejected.
   */
  private Object denseVectorOf(int typeCode, List<?> values) throws SQLException {
    for (Object v : values) {
      if (v instanceof List || v instanceof Map<?, ?>) {
        throw new VectorBindException("Unsupported VECTOR payload");
      }
    }
    switch (typeCode) {
    case -109:
      if (!values.isEmpty() && values.get(0) instanceof Boolean) {
        return toBooleanArray(values);
      }
      return toRoundedUnsignedByteArray(values);
    case -108:
      return toDoubleArray(values);
    case -107:
      return toFloatArray(values);
    case -106:
      if (!values.isEmpty() && values.get(0) instanceof Boolean) {
        return VECTOR.ofBinaryValues(toBooleanArray(values));
      }
      return VECTOR.ofInt8Values(toInt8Array(values));
    default:
      if (!values.isEmpty() && values.get(0) instanceof Boolean) {
        return toBooleanArray(values);
      }
      return toDoubleArray(values);
    }
  }

  /**
   * The length and indices must be exact ints. For -109, and for boolean payloads, only the
   * indices are used and the values list is ignored; the other codes convert the values to double,
   * float or int8 arrays.
   */
  private Object sparseVectorOf(int typeCode, List<?> values) throws SQLException {
    int length = intValueExact(values.get(0));
    int[] indices = toIntArray((List<?>) values.get(1));
    List<?> sparseValues = (List<?>) values.get(2);
    switch (typeCode) {
    case -109:
      return VECTOR.SparseBooleanArray.of(length, indices);
    case -108:
      return VECTOR.SparseDoubleArray.of(length, indices, toDoubleArray(sparseValues));
    case -107:
      return VECTOR.SparseFloatArray.of(length, indices, toFloatArray(sparseValues));
    case -106:
      if (!sparseValues.isEmpty() && sparseValues.get(0) instanceof Boolean) {
        return VECTOR.ofBinaryValues(VECTOR.SparseBooleanArray.of(length, indices));
      }
      return VECTOR.ofInt8Values(VECTOR.SparseByteArray.of(length, indices, toInt8Array(sparseValues)));
    default:
      if (!sparseValues.isEmpty() && sparseValues.get(0) instanceof Boolean) {
        return VECTOR.SparseBooleanArray.of(length, indices);
      }
      return VECTOR.SparseDoubleArray.of(length, indices, toDoubleArray(sparseValues));
    }
  }

  /**
   * The length and indices are converted, and so validated, before the code check; for codes other
   * than -109 or -105 the list is returned unchanged.
   */
  private Object sparseBinaryVectorOf(int typeCode, List<?> values) {
    int length = intValueExact(values.get(0));
    int[] indices = toIntArray((List<?>) values.get(1));
    if (typeCode != -109
        && typeCode != -105) {
      return values;
    }
    return VECTOR.SparseBooleanArray.of(length, indices);
  }

  /**
   * Blank text gives an empty list, and non-bracketed text gives a one-element list from
   * parseScalarVectorValue. Bracketed text is read as a JSON array.
   */
  private List<?> parseVectorPayload(String text) {
    String trimmed = text == null ? "" : text.trim();
    if (trimmed.isEmpty()) {
      return List.of();
    }
    if (!trimmed.startsWith("[")) {
      return List.of(parseScalarVectorValue(trimmed));
    }
    try (JSONReader reader = JSON_STREAMS.jsonReader(text)) {
      if (!reader.hasNext()) {
        return List.of();
      }
      return readArray(reader, 1);
    } catch (IllegalArgumentException e) {
      // VectorBindException is itself an IllegalArgumentException, so it is rethrown as is; other
      // parse failures are wrapped with the same message.
      if (e instanceof VectorBindException) {
        throw e;
      }
      throw new VectorBindException("Unsupported VECTOR payload", e);
    } catch (Exception e) {
      throw new VectorBindException("Unsupported VECTOR payload", e);
    }
  }

  /**
   * "true" and "false" in any case become Booleans; anything else must parse as a BigDecimal or a
   * VectorBindException is thrown.
   */
  private Object parseScalarVectorValue(String text) {
    if ("true".equalsIgnoreCase(text)) {
      return Boolean.TRUE;
    }
    if ("false".equalsIgnoreCase(text)) {
      return Boolean.FALSE;
    }
    try {
      return new BigDecimal(text);
    } catch (Exception e) {
      throw new VectorBindException(
          "Invalid syntax for VECTOR value. The specified dimension value at position 0 could not be converted to a number",
          e);
    }
  }

  /**
   * Reads the outermost array, starting at depth 1, and rejects input whose first token is not
   * '['. Strings inside the array are parsed as scalars, so ["1.5", "TRUE"] yields [1.5, true].
   * JSON null, objects, or running out of tokens before ']' raise VectorBindException.
   */
  private List<Object> readArray(JSONReader reader, int depth) {
    List<Object> values = new ArrayList<>();
    JSONToken token = reader.next();
    if (token.type() != JSONToken.Type.START_ARRAY) {
      throw new VectorBindException("Unsupported VECTOR payload");
    }
    while (reader.hasNext()) {
      token = reader.next();
      switch (token.type()) {
      case START_ARRAY:
        // At depth 1 an inner array is allowed, and readNestedArray continues at depth 2, where a
        // further '[' is rejected. So [5, [0, 3], [1.0, 2.0]] parses but [[[1]]] does not.
        assertVectorPayloadDepth(depth);
        values.add(readNestedArray(reader, depth + 1));
        break;
      case NUMERIC_VALUE:
        values.add(token.numberValue());
        break;
      case STRING_VALUE:
        values.add(parseScalarVectorValue(token.stringValue()));
        break;
      case BOOLEAN_VALUE:
        values.add(token.booleanValue());
        break;
      case END_ARRAY:
        return values;
      default:
        throw new VectorBindException("Unsupported VECTOR payload");
      }
    }
    throw new VectorBindException("Unsupported VECTOR payload");
  }

  /**
   * The caller has already consumed this array's '[' token, so reading starts at the first
   * element.
   */
  private List<Object> readNestedArray(JSONReader reader, int depth) {
    List<Object> values = new ArrayList<>();
    while (reader.hasNext()) {
      JSONToken token = reader.next();
      switch (token.type()) {
      case START_ARRAY:
        assertVectorPayloadDepth(depth);
        values.add(readNestedArray(reader, depth + 1));
        break;
      case NUMERIC_VALUE:
        values.add(token.numberValue());
        break;
      case STRING_VALUE:
        values.add(parseScalarVectorValue(token.stringValue()));
        break;
      case BOOLEAN_VALUE:
        values.add(token.booleanValue());
        break;
      case END_ARRAY:
        return values;
      default:
        throw new VectorBindException("Unsupported VECTOR payload");
      }
    }
    throw new VectorBindException("Unsupported VECTOR payload");
  }

  private void assertVectorPayloadDepth(int depth) {
    // With the limit at 2, only one level of nesting below the top-level array is accepted.
    if (depth >= MAX_VECTOR_JSON_NESTING_DEPTH) {
      throw new VectorBindException("Unsupported VECTOR payload");
    }
  }

  /**
   * Each element must be a Number that fits an int exactly: 2.0 gives 2, while 2.5 or a String is
   * rejected.
   */
  private int[] toIntArray(List<?> values) {
    int[] result = new int[values.size()];
    for (int i = 0; i < values.size(); i++) {
      Object v = values.get(i);
      if (!(v instanceof Number)) {
        throw new VectorBindException("Unsupported VECTOR payload");
      }
      result[i] = intValueExact(v);
    }
    return result;
  }

  private byte[] toInt8Array(List<?> values) {
    byte[] result = new byte[values.size()];
    for (int i = 0; i < values.size(); i++) {
      try {
        Object rawValue = values.get(i);
        // Values that are not BigDecimal go through double, then round half-up away from zero: 2.5
        // gives 3 and -2.5 gives -3. 127.6 rounds to 128 and is rejected because it is outside
        // -128..127.
        BigDecimal number = rawValue instanceof BigDecimal
            ? (BigDecimal) rawValue
            : BigDecimal.valueOf(numberValue(rawValue).doubleValue());
        int rounded = number.setScale(0, RoundingMode.HALF_UP).intValueExact();
        if (rounded < Byte.MIN_VALUE || rounded > Byte.MAX_VALUE) {
          throw new VectorBindException("Unsupported VECTOR payload");
        }
        result[i] = (byte) rounded;
      } catch (ArithmeticException | NumberFormatException e) {
        throw new VectorBindException("Unsupported VECTOR payload", e);
      }
    }
    return result;
  }

  private byte[] toUnsignedByteArray(List<?> values) {
    byte[] result = new byte[values.size()];
    for (int i = 0; i < values.size(); i++) {
      // intValue truncates, so 3.9 gives 3. The range 0..255 is enforced, and 255 is stored as the
      // byte -1, which has the same bit pattern.
      int value = numberValue(values.get(i)).intValue();
      if (value < 0 || value > 255) {
        throw new VectorBindException("Unsupported VECTOR payload");
      }
      result[i] = (byte) value;
    }
    return result;
  }

  /**
   * Rounds half-up before the 0..255 range check: 254.5 gives 255, 255.5 gives 256 and is
   * rejected, and -0.4 gives 0. Values above 127 are stored as negative bytes with the same bits.
   */
  private byte[] toRoundedUnsignedByteArray(List<?> values) {
    byte[] result = new byte[values.size()];
    for (int i = 0; i < values.size(); i++) {
      Object value = values.get(i);
      BigDecimal number = value instanceof BigDecimal
          ? (BigDecimal) value
          : BigDecimal.valueOf(numberValue(value).doubleValue());
      int rounded;
      try {
        rounded = number.setScale(0, RoundingMode.HALF_UP).intValueExact();
      } catch (ArithmeticException e) {
        throw new VectorBindException("Unsupported VECTOR payload", e);
      }
      if (rounded < 0 || rounded > 255) {
        throw new VectorBindException("Unsupported VECTOR payload");
      }
      result[i] = (byte) rounded;
    }
    return result;
  }

  private float[] toFloatArray(List<?> values) throws SQLException {
    float[] result = new float[values.size()];
    for (int i = 0; i < values.size(); i++) {
      result[i] = numberValue(values.get(i)).floatValue();
      // Rejects NaN and infinity, including finite inputs that overflow float; for example
      // BigDecimal 1e39 becomes Infinity and raises the SQLException with vendor code 51805.
      if (!Float.isFinite(result[i])) {
        throw vectorFormatSQLException(51805);
      }
    }
    return result;
  }

  private double[] toDoubleArray(List<?> values) throws SQLException {
    double[] result = new double[values.size()];
    for (int i = 0; i < values.size(); i++) {
      result[i] = numberValue(values.get(i)).doubleValue();
      // The same finiteness rule as toFloatArray, applied in double precision.
      if (!Double.isFinite(result[i])) {
        throw vectorFormatSQLException(51805);
      }
    }
    return result;
  }

  private boolean[] toBooleanArray(List<?> values) {
    boolean[] result = new boolean[values.size()];
    for (int i = 0; i < values.size(); i++) {
      Object value = values.get(i);
      // A number counts as true when its intValue is non-zero, so 0.5 truncates to 0 and gives
      // false.
      result[i] = value instanceof Boolean
          ? (Boolean) value
          : numberValue(value).intValue() != 0;
    }
    return result;
  }

  private Number numberValue(Object value) {
    if (!(value instanceof Number)) {
      throw new VectorBindException("Unsupported VECTOR payload");
    }
    return (Number) value;
  }

  private int intValueExact(Object value) {
    try {
      // Integral boxed types go through BigInteger so a long such as 3000000000 is rejected
      // instead of wrapped. Other numbers go through BigDecimal: 3.0 gives 3 and 3.5 fails, and
      // NaN fails with NumberFormatException, which is mapped to VectorBindException.
      Number number = numberValue(value);
      if (number instanceof BigDecimal) {
        return ((BigDecimal) number).intValueExact();
      }
      if (number instanceof BigInteger) {
        return ((BigInteger) number).intValueExact();
      }
      if (number instanceof Byte || number instanceof Short
          || number instanceof Integer || number instanceof Long) {
        return BigInteger.valueOf(number.longValue()).intValueExact();
      }
      return BigDecimal.valueOf(number.doubleValue()).intValueExact();
    } catch (ArithmeticException | NumberFormatException e) {
      throw new VectorBindException("Unsupported VECTOR payload", e);
    }
  }

  /**
   * Unchecked and created only inside this class; parseVectorPayload relies on it subclassing
   * IllegalArgumentException to rethrow it unwrapped.
   */
  public static final class VectorBindException extends IllegalArgumentException {
    private static final long serialVersionUID = 1L;

    private VectorBindException(String message) {
      super(message);
    }

    private VectorBindException(String message, Throwable cause) {
      super(message, cause);
    }

  }

  private String className(Object value) {
    return value == null ? "null" : value.getClass().getName();
  }

  /**
   * Used only for the FINE log line; -1 marks forms without a countable length here, such as a
   * VECTOR object.
   */
  private int vectorPayloadSize(Object value) {
    if (value == null) {
      return 0;
    }
    if (value instanceof double[]) {
      return ((double[]) value).length;
    }
    if (value instanceof float[]) {
      return ((float[]) value).length;
    }
    if (value instanceof byte[]) {
      return ((byte[]) value).length;
    }
    if (value instanceof boolean[]) {
      return ((boolean[]) value).length;
    }
    if (value instanceof int[]) {
      return ((int[]) value).length;
    }
    if (value instanceof short[]) {
      return ((short[]) value).length;
    }
    if (value instanceof long[]) {
      return ((long[]) value).length;
    }
    if (value instanceof List) {
      return ((List<?>) value).size();
    }
    return -1;
  }

  private SQLException vectorFormatSQLException(int errorCode) {
    // The message is fixed whatever the offending dimension; the SQLState is "99999" and the
    // vendor code is the errorCode argument.
    return new SQLException(
        "ORA-51805: Vector is not properly formatted (dimension value 0 is either not a number or infinity).",
        "99999",
        errorCode);
  }

  @Override
  protected BindContext<? extends PreparedStatement> bindContext() {
    /*
     * Created lazily; released in close()
     */
    if (bindContext == null) {
      // Built from the raw preparedStatement field, then reused for every later context-based bind
      // until close().
      bindContext = JDBCDataTypeFactory.getInstance().getBindContext(PreparedStatement.class, preparedStatement);
    }
    return bindContext;
  }
  
  /**
   * Every setter call and close() go through this accessor.
   */
  protected PreparedStatement preparedStatement() {
    return preparedStatement;
  }

  @SuppressWarnings("unchecked")
  @Override
  protected Class<? extends PreparedStatement> preparedStatementClass() {
    // Returns the runtime class of the wrapped statement, which therefore must not be null.
    return (Class<? extends PreparedStatement>) preparedStatement.getClass();
  }

  protected int sqlType(Class<?> type, Object value) {
    // An UnknownParameterType resolves to the value's runtime class, so Integer 5 maps through the
    // numeric check; a null value maps to String and so to VARCHAR.
    if (type == UnknownParameterType.class) {
      if (value == null) {
        type = String.class;
      }
      else {
        type = value.getClass();
      }
    }
    return sqlType(type);
  }
  
  protected int sqlType(DataType datatype) {
    // Uses the datatype's SQL type for the DATUM value type.
    return datatype.getSqlDataType(ValueType.DATUM);
  }

  /**
   * String, Boolean, InputStream and Reader must match exactly, so a subclass such as
   * FileInputStream is rejected. Timestamp, RowId, ResultSet and byte[] also accept subtypes.
   * java.util.Date is rejected because only Timestamp and its subclasses match.
   */
  public static int sqlType(Class<?> type) throws IllegalArgumentException {
    if (type == String.class) {
      return Types.VARCHAR;
    }
    if (PrimitiveTypes.isNumeric(type)) {
      return Types.NUMERIC;
    }
    if (type == Boolean.class) {
      return Types.BOOLEAN;
    }
    if (type == InputStream.class) {
      return Types.BLOB;
    }
    if (type == Reader.class) {
      return Types.CLOB;
    }
    if (type == OracleBfile.class) {
      return -13;
    }
    if (Timestamp.class.isAssignableFrom(type)) {
      return Types.TIMESTAMP;
    }
    if (RowId.class.isAssignableFrom(type)) {
      return -8;
    }
    if (ResultSet.class.isAssignableFrom(type)) {
      return -10;
    }
    if (byte[].class.isAssignableFrom(type)) {
      return -2;
    }
    throw new IllegalArgumentException(type.getName() + " is not supported");
  }

  /**
   * Only String[] is bound, through the JDBCArrays helper; an int[] fails with "int[] is not
   * supported".
   */
  private void setArray(int index, Object value) throws SQLException {
    if (value != null) {
      Class<?> type = value.getClass().getComponentType();
      if (type == String.class) {
        arrays.setStringArray(index, (String[]) value);
      }
      else {
        throw new IllegalArgumentException(type.getName() + "[] is not supported");
      }
    }
  }
  
  private void setNull(int index, Parameter param) throws SQLException {
    // The SQL type comes from the declared parameter type, so a parameter type the mapping does
    // not know fails with IllegalArgumentException even for a null value.
    preparedStatement().setNull(index, sqlType(param.type(), null));
  }

  private void setVectorNull(int index, VectorParameterMetadata vectorMetadata) throws SQLException {
    // Uses the refined vector code when the metadata is known to be vector; otherwise it uses
    // -105.
    int sqlType = vectorMetadata != null && vectorMetadata.isVector()
        ? vectorMetadata.sqlType()
        : -105;
    preparedStatement().setNull(index, sqlType);
  }
  
  private void setReader(int index, Reader in) throws SQLException {
    // fall back to a character stream when setClob is not available
    try {
      preparedStatement().setClob(index, in);
    }
    catch (IllegalStateException e) {
      preparedStatement().setCharacterStream(index, in);
    }
    catch (AbstractMethodError e) {
      // AbstractMethodError is thrown when the driver's statement class does not implement
      // setClob(int, Reader), so it gets the same fallback as IllegalStateException.
      preparedStatement().setCharacterStream(index, in);
    }
  }

  private void setStream(int index, InputStream in) throws SQLException {
    preparedStatement().setBlob(index, in);
  }

  private void setAutoBindValue(int index, AutoBindValue value) throws SQLException{
    // The AutoBindValue performs its own setter call on the statement.
    value.set(preparedStatement(),index);
  }
  
  private static JDBCArrays arrays(PreparedStatement stmt) {
    if (stmt == null) {
      return null;
    }
    try {
      return JDBCArrays.arrays(stmt);
    }
    catch (SQLException e) {
      throw new IllegalStateException(e);
    }
  }

  /* values bound so far, by parameter index */
  protected final Map<Integer, Object> boundValues = new LinkedHashMap<Integer, Object>();

  /**
   * Null when the statement given to the constructor was null.
   */
  private final JDBCArrays arrays;
  private final PreparedStatement preparedStatement;

  /**
   * Depth counts the top-level array as 1, so one nested level is allowed.
   */
  private static final int MAX_VECTOR_JSON_NESTING_DEPTH = 2;
  /**
   * One JSON provider shared by all instances and used only for parsing bracketed vector text.
   */
  private static final JSONStreamsProvider JSON_STREAMS = new JSONStreamsProvider();

  private static final Log LOG = Log.get(BindableBase.class);

  /**
   * Raw-typed and mutable: null until bindContext() builds it, and closed by close() when present.
   */
  private BindContext bindContext = null;
}
