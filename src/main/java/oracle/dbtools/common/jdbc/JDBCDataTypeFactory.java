/*
 * Resolves database data types for JDBC connections and turns dictionary-style column descriptions
 * into the type set on a DataIdentifier builder. Each lookup first asks the generic JDBC factory
 * whether it handles the connection or metadata, and otherwise falls back to the local
 * DataTypeFactory. applyColumnDataType decides between a plain Java class and a DataType built
 * from a TypeMetadata attribute map. For vector columns, it first parses the subtype text into a
 * map that becomes extra attributes. One shared instance, created lazily by a holder class, serves
 * all callers.
 */
package oracle.dbtools.common.jdbc;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.common.jdbc.datatype.GenericJDBCDataTypeFactory;
import oracle.dbtools.common.stmt.DataIdentifier;
import oracle.dbtools.common.stmt.jdbc.BindableBase;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.raptor.datatypes.BindContext;
import oracle.dbtools.raptor.datatypes.BindingMode;
import oracle.dbtools.raptor.datatypes.DataParameter;
import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.raptor.datatypes.DataTypeConnectionProvider;
import oracle.dbtools.raptor.datatypes.DataTypeFactory;
import oracle.dbtools.raptor.datatypes.NamedValue;
import oracle.dbtools.raptor.datatypes.TypeMetadata;
import oracle.dbtools.raptor.datatypes.metadata.ArgMetadata;
import oracle.dbtools.raptor.utils.DataTypesUtil;

public class JDBCDataTypeFactory {
  
	private final static Log LOG = Log.get(JDBCDataTypeFactory.class);
    
    /**
     * Keys of the map built by extractVectorMetadata; the storage type is written under both the
     * upper-case and the mixed-case key with the same value.
     */
    private static final String VECTOR_DIMENSION_KEY = "DIMENSION";
    private static final String VECTOR_FORMAT_KEY = "FORMAT";
    private static final String VECTOR_STORAGE_TYPE_KEY = "STORAGE_TYPE";
    private static final String LEGACY_VECTOR_STORAGE_TYPE_KEY = "Storage_type";
    private static final String VECTOR_DEFAULT_STORAGE_TYPE = "DENSE";
  
  /**
   * Holder class: the instance is built when getInstance first touches this class, and JVM class
   * initialization makes that creation happen once even under concurrent calls.
   */
  private static class JDBCDataTypeFactoryInit {
    public static final JDBCDataTypeFactory instance = new JDBCDataTypeFactory();
  }
  
  private final DataTypeFactory datatypeFactory = DataTypeFactory.getLocalInstance();
  // generic handler
  private final GenericJDBCDataTypeFactory genericDatatypeFactory = GenericJDBCDataTypeFactory.getInstance();


  /** Do not call unless you know what you are doing **/
  private JDBCDataTypeFactory readResolve() {
    return JDBCDataTypeFactoryInit.instance;
  }

  private JDBCDataTypeFactory() {
  }

  public static JDBCDataTypeFactory getInstance() {
    return JDBCDataTypeFactoryInit.instance;
  }
  
  public void release(Connection conn) {
      datatypeFactory.release(conn);
  }

  
  /**
   * The generic factory is consulted with both connection and metadata, so it can decline
   * individual types and leave them to the local factory.
   */
  public DataType getDataType(Connection connection, TypeMetadata typeMetaData) {
      if( genericDatatypeFactory.isSupported(connection, typeMetaData)) {
          return genericDatatypeFactory.getDataType(connection, typeMetaData);
      }
      return  datatypeFactory.getDataType(connection, typeMetaData);
  }

    /**
     * Unlike the TypeMetadata overload, support is decided by the connection alone; on fallback
     * the result-set column is first converted to TypeMetadata by the local factory.
     */
    public DataType getDataType(Connection connection, ResultSetMetaData metadata, int column/*one based*/)
    {
        if( genericDatatypeFactory.isSupported(connection)){
            return genericDatatypeFactory.getDataType(connection, metadata, column);
        }
        return datatypeFactory.getDataType(connection, datatypeFactory.getTypeMetadata(metadata, column));
    }
  
    /**
     * Always resolved by the local factory; the generic handler is not consulted for type names.
     */
    public DataType getDataType(Connection connection, String dataType)
    {
        return datatypeFactory.getDataType(connection, datatypeFactory.getTypeMetadata(connection, dataType));
    }

    
  /**
   * Callers must treat null as "no override", which is also the result for every connection the
   * generic handler does not support.
   */
  public DataType getDataTypeOverride(Connection connection, ResultSetMetaData metadata, int column/*one based*/) {
      if( genericDatatypeFactory.isSupported(connection)){
          return genericDatatypeFactory.getDataTypeOverride(connection, metadata, column);
      }
      // return the override or null
      return null;
  }
  
  public TypeMetadata getTypeMetadata(Map<TypeMetadata.Attribute,Object> attributeMap )
  {
      return datatypeFactory.getTypeMetadata(attributeMap);
  }
  
  public TypeMetadata getTypeMetadata(Connection connection, String typeName )
  {
      return datatypeFactory.getTypeMetadata(connection, typeName);
  }


  public <S extends Statement> BindContext<S> getBindContext(Class<? extends S> stmtclass, DataTypeConnectionProvider connectionProvider) {
      return datatypeFactory.getBindContext(stmtclass, connectionProvider);
  }

  /**
   * Returns null when the statement cannot report its connection; otherwise the context is built
   * for that connection and only then bound to the statement.
   */
  public <S extends Statement> BindContext<S> getBindContext(Class<? extends S> stmtclass, S statement) {
      Connection connection;
      try {
          connection = statement.getConnection();
      } catch (SQLException e) {
          LOG.finer(String.format("Cannot get connection from statement: %s", e.toString()));
          return null;
      }
      BindContext<S> bindContext = getBindContext(stmtclass,
              datatypeFactory.getDataTypeConnectionProvider(connection)
      );
      bindContext.setStatement(statement);
      return bindContext;
  }
  
  public DataParameter getDataParameter(String name, DataType dataType, BindingMode mode) {
      return datatypeFactory.getDataParameter(name, dataType, mode);
  }
  
  public void applyColumnDataType(Connection conn, DataIdentifier.Builder identifierBuilder, String datatype, String dataTypeOwner, String dataTypeCode, Integer dataPrecision, Integer dataScale, Integer dataCharLength, String dataCharUsed) {
	  // Passing null for vectorSubType means no vector attributes are added.
	  applyColumnDataType(conn, identifierBuilder, datatype, dataTypeOwner, dataTypeCode, dataPrecision, dataScale, dataCharLength, dataCharUsed, null);
  }

  public void applyColumnDataType(Connection conn, DataIdentifier.Builder identifierBuilder, String datatype, String dataTypeOwner, String dataTypeCode, Integer dataPrecision, Integer dataScale, Integer dataCharLength, String dataCharUsed,
		String vectorSubType) {
      // Without an owner, the name is mapped to a Java class, which may be null for unknown names;
      // owned (user-defined) types start as String.
      Class<?> type = dataTypeOwner == null? JDBCType.javaType(datatype) : String.class;
      // we allow data types for owner and names
      DataType dt = null;
      // Bindable built-in types keep their Java class; only those mapping to InputStream are also
      // resolved to a DataType by name. Everything else goes through the TypeMetadata path.
      if (dataTypeOwner == null && type != null && isBindableType(type)) {
          if (type == InputStream.class) {
              dt = getDataType(conn, datatype);
          }
      } else {
          try {
              final String _data_type;
              // Collection and object codes replace the base type with VARRAY or STRUCT, and the
              // original name then travels as TYPE_NAME together with its owner.
              if ("COLLECTION".equals(dataTypeCode)) {
                  _data_type = "VARRAY";
              } else if ("OBJECT".equals(dataTypeCode)) {
                  _data_type = "STRUCT";
              } else {
                  _data_type = datatype;
              }
              HashMap<TypeMetadata.Attribute, Object> attributes = new HashMap<>();
            // Vector attributes go in first; the keys added afterwards are different attributes,
            // so they do not overwrite them.
            if (vectorSubType != null) {
                Map<String, Object> vectorMetadata = extractVectorMetadata(vectorSubType);
                addVectorAttributes(attributes, vectorMetadata);
            }
              addAttribute(attributes, TypeMetadata.Attribute.BASE_TYPE, DataTypesUtil.reformatDataTypeString(_data_type));
              addAttribute(attributes, TypeMetadata.Attribute.DATA_PRECISION, dataPrecision);
              addAttribute(attributes, TypeMetadata.Attribute.DATA_SCALE, dataScale);
              // Reference comparison: this is true when one of the two literals above replaced
              // datatype, so owner and name are recorded only for collection and object types.
              if (_data_type != datatype) {
                  addAttribute(attributes, TypeMetadata.Attribute.TYPE_OWNER, dataTypeOwner);
                  addAttribute(attributes, TypeMetadata.Attribute.TYPE_NAME, datatype);
              }
              // A character length of zero counts as absent, and CHAR_USED is recorded only
              // together with a non-zero length.
              if (dataCharLength != null && dataCharLength != 0) {
                  addAttribute(attributes, TypeMetadata.Attribute.CHAR_LENGTH, dataCharLength);
                  addAttribute(attributes, TypeMetadata.Attribute.CHAR_USED, dataCharUsed);
              }
              TypeMetadata typeMetadata = getTypeMetadata(attributes);
              if (typeMetadata != null) {
                  dt = getDataType(conn, typeMetadata);
              }
          } catch (Exception e) {
              // fall back to the plain Java type below
          }
      }
      // A resolved DataType takes precedence, so the Java class is dropped and only the DataType
      // is applied.
      if( dt != null ) type = null;
      // This throws only when neither path produced anything, for example an unowned name with no
      // Java mapping whose metadata lookup also failed.
      if (null == type && dt == null ) {
          throw new IllegalArgumentException(datatype);
      }
      if( dt != null) identifierBuilder.type(dt);
      else                identifierBuilder.type(type);
  }

  /**
   * Extract the TypeMetadata from a ArgMetadata.
   * @param argMetadata Metadata for a function argument
   * @return Extracted TypeMetadata
   */
  public NamedValue<TypeMetadata> extractTypeMetadata(ArgMetadata argMetadata) {
    return argMetadata.extractTypeMetadata(datatypeFactory);
  }

  /**
   * Get the JDBCTypes names that can be used to create TypeMetadata.
   * @param connectionClass Connection class
   * @return set of supported type names
   */
  public Set<String> getSupportedTypes(Class<? extends Connection> connectionClass) {
    return datatypeFactory.getSupportedTypes(connectionClass);
  }
  
  /**
   * Null values are skipped, so the map holds only known attributes and never contains null
   * entries.
   */
  private static void addAttribute(HashMap<TypeMetadata.Attribute,Object> attributes, TypeMetadata.Attribute attribute, Object value) {
	    if(value != null) {
	      attributes.put(attribute,value);
	    }
	  }

    /**
     * The FORMAT entry holds the integer code from vectorSubType and becomes TYPE_CODE. The whole
     * map is attached only if the VECTOR_INFO constant exists, because valueOf throws
     * IllegalArgumentException for an unknown name.
     */
    private static void addVectorAttributes(HashMap<TypeMetadata.Attribute, Object> attributes,
                                            Map<String, Object> vectorMetadata) {
        if (vectorMetadata.isEmpty()) {
            return;
        }
        
    addAttribute(attributes, TypeMetadata.Attribute.TYPE_CODE, vectorMetadata.get("FORMAT"));
    
        try {
            addAttribute(attributes, TypeMetadata.Attribute.valueOf("VECTOR_INFO"), vectorMetadata);
        } catch (IllegalArgumentException ignored) {
            // attribute not available in this version
        }
        
  }
  
  /**
   * Bindability is probed by whether BindableBase.sqlType accepts the class without throwing
   * IllegalArgumentException.
   */
  private boolean isBindableType(Class<?> type) {
      try  {
          BindableBase.sqlType(type);
      } catch( IllegalArgumentException exp) {
          return false;
      }
      return true;
  }
  
  private static Integer getIntegerResult(ResultSet rset, String name) throws SQLException {
      // getInt returns 0 for SQL NULL, so the column is checked with getObject first to give null
      // instead.
      return  rset.getObject(name)!=null?rset.getInt(name):null;
  }
  
    /**
     * Parses the text between the first '(' and the last ')'. For example, "VECTOR(3, float32)"
     * yields dimension "3", format code for "FLOAT32" and storage "DENSE". Any malformed input
     * returns an empty map, which addVectorAttributes ignores.
     */
    private Map<String, Object> extractVectorMetadata(String vectorSubType) {
        Map<String, Object> vectorInfo = new HashMap<>();
        
        if (vectorSubType == null) {
            return vectorInfo;
        }
    
        int start = vectorSubType.indexOf('(');
        int end = vectorSubType.lastIndexOf(')');
        
        // Rejects text with no '(' or with no ')' after it.
        if (start < 0 || end <= start) {
            return vectorInfo;
        }
    
        String[] values = vectorSubType.substring(start + 1, end).split(",");
    
        // A single value such as "VECTOR(3)" lacks a format, so nothing is extracted.
        if (values.length < 2) {
            return vectorInfo;
        }
        
        String dimension = values[0].trim();
        // Locale.ROOT keeps upper-casing independent of the default locale, so format names match
        // the switch cases.
        String format = values[1].trim().toUpperCase(Locale.ROOT);
        String storageType = values.length >= 3
                ? values[2].trim().toUpperCase(Locale.ROOT)
                : VECTOR_DEFAULT_STORAGE_TYPE;

        // Blank parts, as in "VECTOR(,INT8)", also yield an empty map rather than partial
        // metadata.
        if (dimension.isEmpty() || format.isEmpty()) {
            return vectorInfo;
        }

        vectorInfo.put(VECTOR_DIMENSION_KEY, dimension);
        vectorInfo.put(VECTOR_FORMAT_KEY, vectorSubType(format));
        vectorInfo.put(VECTOR_STORAGE_TYPE_KEY, storageType);
        vectorInfo.put(LEGACY_VECTOR_STORAGE_TYPE_KEY, storageType);
        return vectorInfo;
    }

  // maps a vector format name to its JDBC type code
  private int vectorSubType(String type) {
        // Matching is exact on the upper-cased name; any name not listed, for example "FLOAT16",
        // gets the default branch value.
        switch (type) {
            case "INT8":
                return -106;
            case "FLOAT32":
                return -107;
            case "FLOAT64":
                return -108;
            case "BINARY":
                return -109;
            default:
                return -105;
        }
  }
}
