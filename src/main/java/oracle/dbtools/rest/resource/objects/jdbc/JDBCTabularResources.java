/*
 * Builds generator metadata for a table, view or JSON duality view from the data dictionary, using
 * an injected connection. The constructor prepares four parameterized statements: a column query
 * whose select list depends on the database major version, a type-code lookup, and two
 * duality-view key queries. generatorMetadata runs the column query for the chosen name and turns
 * each kept row into a Column through JDBCDataTypeFactory. When the rows match the duality-view
 * pattern, it rebuilds the result as duality-view metadata with added resid, etag and key columns.
 * SQL failures become servlet response exceptions, and each object-generator call is timed.
 */
package oracle.dbtools.rest.resource.objects.jdbc;

import static oracle.dbtools.rest.resource.objects.jdbc.JDBCTabularGeneratorMetadata.columnBuilder;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.jdbc.JDBCDataTypeFactory;
import oracle.dbtools.common.jdbc.JDBCType;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.common.timing.ExecutionTimer;
import oracle.dbtools.common.timing.ExecutionTimers;
import oracle.dbtools.common.timing.ExecutionTiming;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.servlet.EntityTags;
import oracle.dbtools.rest.resource.generator.BuiltInResourceGenerators;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.jdbc.JDBCChosenResource;
import oracle.dbtools.rest.resource.jdbc.JDBCResource;
import oracle.dbtools.rest.resource.jdbc.JDBCTimingPoints;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCTabularGeneratorMetadata.Column;

/**
 * The JDBCTabularResources class implements JDBCResource intended to support generation of tabular resources.
 * <p>
 *   The {@code generatorMetadata} method is invoked with a {@link JDBCChosenResource} which is then analyzed to produce
 *   a JDBCTabularGeneratorMetadata instance. Three possible outcomes may occur:
 *   <ul>
 *     <li>
 *   The underlying {@link JDBCChosenResource} indicates that the source is a native JDBC resource. In this case, the
 *   chosen resource is ignored by this class and null is returned.
 *     </li>
 *     <li>
 *   The underlying {@link JDBCChosenResource} indicates an execute object. This is not handled by this class and
 *   null is returned.
 *     </li>
 *     <li>
 *   The underlying {@link JDBCChosenResource} indicates a generated object and if so, this method analyzes the
 *   structure of the underlying resource to generate an output form. The output form is then utilized to return,
 *   update, and delete from the underlying relation.
 *     </li>
 *   </ul>
 * </p>
 */
@Provides
@Priority(Integer.MAX_VALUE)
public class JDBCTabularResources implements JDBCResource
{
  /**
   * Column query, built once in the constructor with its version-dependent select list and bound
   * by table_name on each call.
   */
  private final Statement chosenObject;
  private final Statement typeCodeStmt;
  /**
   * Preferred duality-view key query; executeDVKeyQuery runs it first and falls back to
   * dvKeyStmtBeta2 only on error code 904.
   */
  private final Statement dvKeyStmt;
  private final Statement dvKeyStmtBeta2;
  /**
   * Shared by every query and by each database version lookup.
   */
  private final Connection conn;
  private final JDBCStatements jdbc;
  /**
   * Started once per object-generator call and stopped in a finally block, so failed lookups are
   * also timed.
   */
  private final ExecutionTimer timer;
  
  /**
   * The two %s slots are filled by getChosenObject, vector info first and identity columns second.
   * Each fragment ends in a comma so the select list stays valid before is_pk_field. The outer
   * join yields 1 for primary key columns and nvl turns the missing match into 0. ORDER BY
   * column_id keeps columns in table order.
   */
  private static final String CHOSEN_OBJECT_TEMPLATE =
		  "SELECT /*+ opt_param('container_data', 'CURRENT_DICTIONARY') */ t.table_name, "+
		  "       t.column_name, "+
		  "       t.hidden_column, "+
		  "       t.virtual_column, "+
		  "       t.data_type, "+
		  "       t.data_type_owner, "+
		  "       t.data_precision, "+
		  "       t.data_scale, "+
		  "       t.char_length, "+
		  "       t.char_used, "+
		  "       %s"+
		  "       %s"+
		  "       nvl(ccc.is_pk_field, 0) is_pk_field "+
		  "FROM user_tab_cols t "+
		  "LEFT OUTER JOIN ( "+
		  "        SELECT /*+ opt_param('container_data', 'CURRENT_DICTIONARY') */ cc.table_name    tname, "+
		  "               cc.column_name   cname, "+
		  "               1 is_pk_field "+
		  "        FROM user_cons_columns   cc, "+
		  "             user_constraints     c "+
		  "        WHERE c.constraint_type = 'P' "+
		  "          AND c.constraint_name = cc.constraint_name "+
		  "          AND c.table_name = cc.table_name "+
		  "    )                                   ccc ON (ccc.tname = t.table_name AND ccc.cname = t.column_name) "+
		  "WHERE t.table_name = :table_name "+
		  "ORDER BY t.column_id";
  
  /**
   * Lists the root table's primary key columns of a duality view, highest key position first, so
   * the first row read already reveals whether the key is composite.
   */
  private static final String DUALITY_VIEW_KEYS =
		  " SELECT " + 
		  "   column_name " + 
		  " ,data_type " +
		  " ,length " +
		  " ,json_key_name " + 
		  " ,primary_key_pos " + 
		  "FROM " + 
		  "  sys.user_json_duality_view_tab_cols " + 
		  "WHERE view_name = :view_name " + 
		  "  AND root_table = 1 " + 
		  "  AND primary_key_pos > 0 " +
		  "ORDER BY primary_key_pos DESC";
  
  /**
   * Fallback key query. It finds the root table through the views dictionary and has no ORDER BY,
   * so key rows can arrive in any position order.
   */
  private static final String DUALITY_VIEW_KEYS_BETA2 =
		  " SELECT " + 
		  "   c.column_name " + 
		  " ,c.data_type " +
		  " ,c.length " +
		  " ,c.json_key_name " + 
		  " ,c.primary_key_pos " + 
		  "FROM " + 
		  "    sys.user_json_duality_views v " +
		  " ,sys.user_json_duality_view_tab_cols c " +
		  "WHERE v.view_name = :view_name " + 
		  "  AND v.view_name = c.view_name " + 
		  "  AND v.root_table_name = c.table_name " +
		  "  AND c.primary_key_pos > 0";
  
  /**
   * Selected only from major version 12 on. generatorMetadata reads these columns behind the same
   * version test, and short-circuit evaluation keeps them unread on older versions.
   */
  private static final String IDENTITY_COLUMN_METADATA = "t.identity_column, t.default_on_null, nvl2(t.data_default,1,0) has_default,";
  
  private static final String VECTOR_INFO_METADATA = "t.VECTOR_INFO, ";
  /**
   * Keeps a VECTOR_INFO column in the result on older versions, so the read for VECTOR columns
   * still resolves and yields null.
   */
  private static final String VECTOR_INFO_METADATA_FALLBACK = "CAST(NULL AS VARCHAR2(4000)) AS VECTOR_INFO, ";
  
  /**
   * Looks up the typecode of a user-defined column type; getTypeCode reads only the first row.
   */
  private static final String TYPECODE_STMT = "select /*+ opt_param('container_data',  'CURRENT_DICTIONARY') */ typecode from sys.all_types where owner = :owner AND type_name = :type_name";
  
  private static final String ROWID = "ROWID";
  /**
   * Compared against getDatabaseMajorVersion, which returns 0 on failure, so a failed lookup
   * disables both version features.
   */
  private static final int DB_VERSION_WITH_IDENTITY_COLUMN = 12;

  private static final int DB_VERSION_WITH_VECTOR_INFO_COLUMN = 23;

  /**
   * Constructs an instance of this class.
   * 
   * @param conn Underlying connection.
   * @param jdbc The JDBCStatements collection of services.
   * @param stmts Generic Statements instance.
   * @param timers The {@link ExecutionTimers} instance
   */
  @Inject
  public JDBCTabularResources(final @Named("ords") Connection conn, final JDBCStatements jdbc,
                              final Statements stmts, final ExecutionTimers timers)
  {
    this.conn = conn;
    this.jdbc = jdbc;
    // getChosenObject reads the version through this.conn, so conn must be assigned before this
    // statement is built.
    this.chosenObject = stmts.query().append(getChosenObject())
                                     .parameter("table_name", String.class)
                                     .build();
    this.typeCodeStmt = 
    		stmts.query()
               .append(TYPECODE_STMT)
               .parameter("owner", String.class)
               .parameter("type_name", String.class)
               .build();
    this.dvKeyStmt = 
        	stmts.query()
               .append(DUALITY_VIEW_KEYS)
               .parameter("view_name", String.class)
               .build();
    this.dvKeyStmtBeta2 = 
        	stmts.query()
               .append(DUALITY_VIEW_KEYS_BETA2)
               .parameter("view_name", String.class)
               .build();
    this.timer = timers.timer(JDBCTimingPoints.OBJECT_METADATA);
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public ResourceGeneratorMetadata generatorMetadata(final JDBCChosenResource chosen)
  {
    // Execute sources return null before any timing starts.
    if (chosen.sourceType().equals("object/execute"))
    {
      return null;
    }
    else if (BuiltInResourceGenerators.isObjectGenerator(chosen.sourceType()))
    {
      // Everything after this point, including NotFoundException and mapped SQL errors, passes
      // through the finally block that stops the timing.
      final ExecutionTiming timing = this.timer.start();
      try
      {
        final JDBCDataTypeFactory factory = JDBCDataTypeFactory.getInstance();
        final String resourceName = chosen.name();
        // The chosen name is bound as is, and the dictionary query compares it with plain
        // equality, so it must match the stored table name exactly.
        final Map<String, Object> parameters = Immutables.maps().builder()
                                                  .add("table_name", resourceName)
                                                  .build();
        // Determine target for the output resource
        JDBCTabularGeneratorMetadata.Builder<?> metadata;
        try (final BindableQuery query = this.jdbc.query(this.conn, this.chosenObject).bind(parameters);
             final ResultSet rs = query.executeQuery())
        {
          // An empty result means no such relation in the user's schema, which is reported as
          // NotFoundException.
          boolean finished = !rs.next();
          if (finished)
          {
            throw new NotFoundException();
          }
          metadata = JDBCTabularGeneratorMetadata.builderForTabular();
          
          // Supplies the duality-view column names and the key field name that apply to this
          // connection's database.
          JDBCDualityViewGeneratorMetadata.CompatibilityHelper dvCompatibilityHelper =
          		JDBCDualityViewGeneratorMetadata.CompatibilityHelper.getCompatibilityHelper(this.conn);
          
          metadata.pattern(chosen.pattern());
          metadata.sourceType(chosen.sourceType());
          metadata.pagination(chosen.pagination());
          metadata.editable(chosen.editable());
          metadata.hasMetadata(true);

          // Stays null until the first kept row; it is later bound as view_name for the key
          // queries.
          String table = null;
          // Counts rows matching the duality shape: hidden resid and etag columns plus a visible
          // JSON data column.
          int dvColumnCount = 0;
          int i = 0;
          // every row, including skipped ones, advances the cursor and the row count
          for (; !finished; finished = !rs.next(), i++)
          {
            final String name = rs.getString("column_name");
            final String datatype = rs.getString("data_type");
            final boolean isPrimaryKey = rs.getBoolean("is_pk_field");
            // True only for a primary key column of a supported Java type, on version 12 or later,
            // that is an identity column or has a default without DEFAULT ON NULL. Such columns
            // are marked as generated.
            final boolean generatedIdentity = this.getDatabaseMajorVersion() >= DB_VERSION_WITH_IDENTITY_COLUMN
                                              && isPrimaryKey
                                              && isSupportedDefaultKeyType(datatype)
                                              && (rs.getBoolean("identity_column") || rs.getBoolean("has_default"))
                                              && !rs.getBoolean("default_on_null");
            final boolean hidden = rs.getBoolean("hidden_column");
            // Hidden resid and etag columns are counted and dropped. Other hidden columns are
            // dropped unless they are primary keys, which are kept but listed as ignored fields.
            if (hidden)
            {
            	if (dvCompatibilityHelper.matchesColumnName(JDBCDualityViewGeneratorMetadata.RelationalColumn.RESID, name) ||
                		dvCompatibilityHelper.matchesColumnName(JDBCDualityViewGeneratorMetadata.RelationalColumn.ETAG, name))
            	{
            		dvColumnCount += 1;
            		continue;
            	}
            	else if (!isPrimaryKey)
            	{
              	continue;
            	}
            } else if(dvCompatibilityHelper.matchesColumnName(JDBCDualityViewGeneratorMetadata.RelationalColumn.DATA, name) &&
                "JSON".equals(datatype)) {
            	dvColumnCount += 1;
            }
            final boolean virtual = rs.getBoolean("virtual_column");
            // on first entry, set identification for the table and path pattern
            if (table == null)
            {
              // Table identity, alias and object type are set from the first kept row only.
              table = rs.getString("table_name");
              final String aliasing = chosen.alias();
              final String objectType = chosen.objectType();
              metadata.objectName(table);
              metadata.aliasing(aliasing);
              metadata.objectType(JDBCObjectType.valueOf(objectType));
            }
            //
            // Process result set on each iteration but ask for key fields
            if (isPrimaryKey)
            {
            	// Called once per primary key column, in column order.
            	metadata.keyFields(Iterables.iterable(name));
            }
            if (hidden)
            {
            	metadata.ignoredFields(Iterables.iterable(name));
            }
            Column.Builder fieldBuilder = columnBuilder().name(name)
                                                         .generatedIdentity(generatedIdentity)
                                                         .virtual(virtual);
            final String owner = rs.getString("data_type_owner");
            // Issues a dictionary query for each column whose type has an owner; built-in types
            // skip it.
            final String typeCode = this.getTypeCode(owner, datatype);
            // Null precision, scale or length stay null rather than becoming 0.
            final Integer precision = getIntegerResult(rs, "data_precision");
            final Integer scale = getIntegerResult(rs, "data_scale");
            final Integer charLength = getIntegerResult(rs, "char_length");
            final String charUsed = rs.getString("char_used");

            // Only VECTOR columns pass VECTOR_INFO to the factory; other types use the overload
            // without it.
            if ("VECTOR".equalsIgnoreCase(datatype)) {
              String vectorInfo = rs.getString("VECTOR_INFO");
              factory.applyColumnDataType(this.conn, fieldBuilder, datatype, owner, typeCode, precision, scale, charLength, charUsed, vectorInfo);
            } else {
              factory.applyColumnDataType(this.conn, fieldBuilder, datatype, owner, typeCode, precision, scale, charLength, charUsed);
            }
            metadata.column(fieldBuilder.build());
          }
          
          // load any additional metadata for the duality view
          boolean isDualityView = i == 3 && dvColumnCount == 3;
          // Every row counts toward i, so three matching rows only qualify with no other columns.
          // For example, resid, etag and data plus one extra column give i = 4, and the metadata
          // stays tabular.
          if (isDualityView)
          {
          	// Built from the finished tabular metadata so the columns read so far carry over;
          	// later calls add to the duality builder.
          	JDBCDualityViewGeneratorMetadata.Builder<?> dvMetadata = 
          		JDBCDualityViewGeneratorMetadata.builderForDualityView(
          				(JDBCTabularGeneratorMetadata)metadata.build());
          	
          	dvMetadata.setCompatibilityHelper(dvCompatibilityHelper);
          	
          	metadata = dvMetadata;
          	
          	// add the resid virtual field
          	final String residColumnName = dvCompatibilityHelper.getColumnName(JDBCDualityViewGeneratorMetadata.RelationalColumn.RESID);
            // The resid column is typed as a virtual VARCHAR2 of 4000 bytes and listed as ignored;
            // the etag column below reuses the same type values.
            final String datatype = "VARCHAR2";
            final String owner = null;
            final String typeCode = null;
            final Integer precision = null;
            final Integer scale = null;
            final Integer charLength = 4000;
            final String charUsed = "B";
            final boolean virtual = true;
            Column.Builder fieldBuilder = columnBuilder().name(residColumnName)
                                                         .virtual(virtual);
            factory.applyColumnDataType(this.conn, fieldBuilder, datatype, owner, typeCode, precision, scale, charLength, charUsed);
            metadata.column(fieldBuilder.build());
            metadata.ignoredFields(Iterables.iterable(residColumnName));
            
            // add the etag virtual field
            final String etagName = "$.etag";
            final boolean isEtagVirtual = true;
            
            Column.Builder fieldBuilder2 = columnBuilder().name(etagName)
                    .virtual(isEtagVirtual);
            factory.applyColumnDataType(this.conn, fieldBuilder2, datatype, owner, typeCode, precision, scale, charLength, charUsed);
            metadata.column(fieldBuilder2.build());
            metadata.ignoredFields(Iterables.iterable(etagName));
            
            // add the key fields
            String pkFieldName = dvCompatibilityHelper.pkFieldName();
            // Once set it stays true, so every later key name also gets the key-field prefix.
            boolean multiPK = false;
            // Counts every returned key row, including rows whose position is null.
            int keyFields = 0;
            
            // Indexed by primary_key_pos - 1, with null placeholders for positions not yet seen.
            ArrayList<Column.Builder> keyFieldList = new ArrayList<Column.Builder>();
            
            final Map<String, Object> dvKeysParameters = 
            		Immutables.maps().builder().add("view_name", table).build();
            
            
            // Both queries are bound up front, but executeDVKeyQuery executes only one, and
            // try-with-resources closes both.
            try (final BindableQuery dvKeyQuery = this.jdbc.query(this.conn, this.dvKeyStmt)
            		.bind(dvKeysParameters); 
            		final BindableQuery dvKeyQueryBeta2 = this.jdbc.query(this.conn, this.dvKeyStmtBeta2).bind(dvKeysParameters);
            		final ResultSet rsDVKeys = executeDVKeyQuery(dvKeyQuery, dvKeyQueryBeta2))
            {
            	while (rsDVKeys.next()) 
            	{
            		Integer primaryKeyPos = getIntegerResult(rsDVKeys, "primary_key_pos");
            		if (primaryKeyPos != null)
            		{
	            		String keyFieldName = rsDVKeys.getString("json_key_name");
	            		String keyFieldDatatype = rsDVKeys.getString("data_type");
	            		Integer keyFieldLength =  rsDVKeys.getObject("length", Integer.class);
	            		
	            		// Pads the list up to the index. For example, position 2 arriving first
	            		// gives index 1 against size 0: one null is added and the builder is
	            		// appended at slot 1. Position 1 then fills slot 0.
	            		int index = primaryKeyPos - 1;
	            		while (index > keyFieldList.size())
	            		{
	            			keyFieldList.add(null);
	            		}
	            		// Marks a composite key when any position beyond the first appears, or
	            		// when the single key name differs from the helper's key field name.
	            		multiPK = multiPK || (index) > 0 || (pkFieldName != null && !pkFieldName.equals(keyFieldName));
	            		// With a key field name k, a single key named k becomes "$.id.k", while
	            		// composite keys a and b become "$.id.k.a" and "$.id.k.b". With no key
	            		// field name, the prefix is omitted.
	            		final String name = "$.id" + ((multiPK && pkFieldName != null)? 
                                       ("." + dvCompatibilityHelper.pkFieldName()) : 
                                       "") +
	            		       "." + keyFieldName;
	                  Column.Builder keyFieldBuilder = columnBuilder().name(name)
	                                                               .virtual(virtual);
	                  // The reported length is passed as a byte-semantics character length, and
	                  // without a length no char-used flag is given.
	                  factory.applyColumnDataType(this.conn, keyFieldBuilder, keyFieldDatatype, owner, typeCode, precision, scale, keyFieldLength, keyFieldLength != null? "B" : null);
	                  // For a duplicate position the first builder wins; later rows only fill a
	                  // null slot.
	                  if (index == keyFieldList.size())
	                  	keyFieldList.add(keyFieldBuilder);
	                  else
	                  {
	                  	Column.Builder previousBuilder = keyFieldList.get(index);
	                  	if (previousBuilder == null)
	                  	{
	                  		keyFieldList.set(index, keyFieldBuilder);
	                  	}
	                  }
            		}
            		keyFields++;
            	}
            	
            	// Adds key columns in key position order, skipping positions that never appeared.
            	for (Column.Builder keyFieldBuilder : keyFieldList)
            	{
            		if (keyFieldBuilder == null) 
            		{
            			continue;
            		}

            		Column column = keyFieldBuilder.build();
	                metadata.column(column);
	                metadata.keyFields(Iterables.iterable(column.name()));
            		metadata.ignoredFields(Iterables.iterable(column.name()));
            	}
            }
            
            // if the duality view doesn't have PKs the resid field act as the key
            if (keyFields == 0)
            {
            	// Without dictionary key rows, the resid column serves as the resource key.
            	metadata.keyFields(Iterables.iterable(residColumnName));
            }
           
            // no etag for items
            if ("object/item".equalsIgnoreCase(chosen.sourceType()))
            {
            	// Item sources of a duality view carry no entity tag.
            	metadata.etagType(EntityTags.EntityTagType.NONE);
            }
          }
          
          // Applied to whichever builder ended up in use, tabular or duality view.
          JDBCTabularGeneratorMetadata md = metadata.build();
          
          md = JDBCTabularGeneratorMetadata.itemParameters(md);
          
          return md;
        }
        catch (final SQLException e)
        {
          // The mapped exception is rethrown, so callers see a servlet response error instead of
          // SQLException.
          throw JDBCServletResponseExceptions.handle(e);
        }
      }
      finally
      {
        timing.stop();
      }
    }
    // Source types that are neither execute nor object generators are left to other resources.
    return null;
  }
  
  private String getTypeCode(final String owner, final String typeName) throws SQLException
  {
    // Built-in types have no owner, so no lookup is made and the factory receives a null type
    // code.
    if (owner == null || typeName == null) {
      return null;
    }
    final Map<String, Object> parameters = 
           Immutables.maps().builder()
             .add("owner", owner)
             .add("type_name", typeName)
             .build();
    try (final BindableQuery query = this.jdbc.query(this.conn, this.typeCodeStmt).bind(parameters);
         final ResultSet rs = query.executeQuery())
    {
      if (rs.next())
      {
        return rs.getString("typecode");
      }
    }
    return null;
  }

  private boolean isSupportedDefaultKeyType(final String type)
  {
    // Maps the dictionary type name to a Java class and checks it against the key types that may
    // carry database defaults.
    return SUPPORTED_DEFAULT_KEY_TYPE.contains(JDBCType.javaType(type));
  }

  /**
   * Extracts from the result set the Integer value of the named column.
   * @param rset ResultSet to inspect
   * @param name Result column name
   * @return Integer value or null if not specified.
   * @throws SQLException if data access error occurs
   */
  private static Integer getIntegerResult(final ResultSet rset, final String name) throws SQLException
  {
    // getInt returns 0 for SQL NULL, so a prior getObject check is needed to keep NULL distinct
    // from zero.
    return rset.getObject(name) != null? rset.getInt(name) : null;
  }
  
  /**
   * Returns the query to get the columns.
   * @return the query
   */
  private String getChosenObject()
  {
    // Runs once from the constructor; the query text is fixed for the instance's lifetime.
    final int dbMajorVersion = this.getDatabaseMajorVersion();
    final String vectorInfoMetadata = dbMajorVersion >= DB_VERSION_WITH_VECTOR_INFO_COLUMN ?
                                      VECTOR_INFO_METADATA :
                                      VECTOR_INFO_METADATA_FALLBACK;
    final String identityColumnMetadata = dbMajorVersion >= DB_VERSION_WITH_IDENTITY_COLUMN ?
                                          IDENTITY_COLUMN_METADATA :
                                          "";
    return String.format(CHOSEN_OBJECT_TEMPLATE, vectorInfoMetadata, identityColumnMetadata);
  }
  
  /**
   * Returns the major database version, like 12 for 12cR1.
   * @return the database major version
   */
  private int getDatabaseMajorVersion()
  {
    try {
      // Reads connection metadata on each call, which happens once per column row in
      // generatorMetadata.
      return this.conn.getMetaData().getDatabaseMajorVersion();
    } catch (SQLException ex) {
      // Failure yields 0, so the version features are treated as unavailable.
      return 0;
    }
  }
  
  private ResultSet executeDVKeyQuery(BindableQuery dvKeyQuery, BindableQuery dvKeyQueryBeta2) throws SQLException
  {
  	// Any error other than code 904 propagates unchanged, as does any failure of the fallback
  	// query.
  	try
  	{
  		// try latest version
  		return dvKeyQuery.executeQuery();
  	}
  	catch (SQLException e1)
  	{
  		// on error 904 fall back to the beta 2 version of the query
  		if (e1.getErrorCode() == 904)
  		{
  			try
  			{
  				return dvKeyQueryBeta2.executeQuery();
  			}
  			catch (SQLException e2)
  			{
  				throw e2;
  			}
  		}
  		
  		throw e1;
  	}
  }
  
	/**
	 * Java classes whose primary key columns may be treated as generated identities.
	 */
	private static final Set<Class<?>> SUPPORTED_DEFAULT_KEY_TYPE = Set.of(BigDecimal.class,
                                                                       BigInteger.class,
                                                                       Timestamp.class,
                                                                       String.class);
  
}
