/*
 * Translates a Mongo validator schema held in BSON into an Oracle JSON schema and applies it to a
 * collection through DBMS_SODA_ADMIN PL/SQL calls. setSchema converts the BSON with the recursive
 * transferOf and keeps the result in jschema; transferOf maps bsonType values with
 * getExtendedTypeValue, addDate, addNumber and addStringIfAbsent. create then builds a new
 * collection with that schema, while modifyOrDropSchema replaces the schema when one is held and
 * drops it otherwise. Every database call takes its connection from sodaHandler, so a handler must
 * be set before any of them runs.
 */
package oracle.ml;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.jdbc.OracleType;
import oracle.sql.json.OracleJsonArray;
import oracle.sql.json.OracleJsonFactory;
import oracle.sql.json.OracleJsonObject;
import oracle.sql.json.OracleJsonValue;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonType;
import org.bson.BsonValue;

/**
 * 
 * JSON CHECK Constraints corresponding to BSON SCHEMA
 * 
 */
public class MongoSchema {

	/**
	 * Binds, in order, the collection name, a null second argument and the JSON schema.
	 */
	private final static String CREATE_COLLECTION_SCH = 
	    "DECLARE\n" +
	    "CTIME varchar2(255);\n" +
	    "BEGIN\n" +
	    "dbms_soda_admin.create_Collection(?, 'DDL', ?, CTIME,false, true, ?);\n" +
	    "END;\n";

    private final static String DROP_COLLECTION_SCH = 
    	"DECLARE\n" +
    	"BEGIN\n" +
    	"dbms_soda_admin.drop_validation_schema(?);\n" +
    	"END;\n";
    
    private final static String MODIFY_COLLECTION_SCH = 
        "DECLARE\n" +
        "BEGIN\n" +
        "dbms_soda_admin.modify_validation_schema(?, ?);\n" +
        "END;\n";
    
	private static final Logger LOG = Logger.getLogger(MongoSchema.class.getName());
	
	private static final String BSONTYPE     = "bsonType";
	private static final String ADDITIONALITEMS = "additionalItems";
	private static final String DEPENDENCIES = "dependencies";
	
	private final OracleJsonFactory jsonFactory;

	private MongoSodaHandler sodaHandler;

    /**
     * Stays null until setSchema converts a document; whether it is null is all that makes
     * modifyOrDropSchema choose between modify and drop.
     */
    private OracleJsonObject jschema;
    
	/**
	 * Initialize MongoSchema object
	 * @param jsonFactory
	 */

	public MongoSchema(OracleJsonFactory jsonFactory) {
		// Leaves sodaHandler null, so setSchema must be called with a handler before create or
		// modifyOrDropSchema.
		this(null, jsonFactory);
	}

	public MongoSchema(MongoSodaHandler handler, OracleJsonFactory jsonFactory) {
		sodaHandler = handler;
		jschema = null;
		this.jsonFactory = jsonFactory;
	}
		
	/**
	 * Execute DBMS_SODA_ADMIN.create_Collection with JSON SCHEMA
	 * @param coll
	 */
	
	public void create( String coll ) throws MongoSodaException {

		Connection con = sodaHandler.getConnection();
		
		if (LOG.isLoggable(Level.FINE)) {
			LOG.fine("CREATE COLLECTION with JSON SCHEMA \n");
		}	
	
		try (CallableStatement stmt= con.prepareCall( CREATE_COLLECTION_SCH) ) {
			stmt.setNString(1,coll); 
			stmt.setString(2, null);  
			stmt.setObject(3, jschema, OracleType.JSON); 
			stmt.execute();
		} catch (SQLException e) {
	    	throw new MongoSodaException(e);
		}
	}
	
	/**
	 * A null document returns early and keeps both the old handler and any schema converted
	 * earlier; if transferOf throws, jschema is left unchanged but the new handler is already set.
	 */
	public void setSchema(MongoSodaHandler handler, BsonDocument sch) throws MongoSodaException {
		
		if (sch == null) return;
		sodaHandler = handler;
		this.jschema = transferOf(sch);
		
	}
	
	/**
	 * Execute DBMS_SODA_ADMIN.drop_validation_schema
	 * @param coll
	 */
	
	private void dropSchema( String coll ) throws MongoSodaException {

		Connection con = sodaHandler.getConnection();

		if (LOG.isLoggable(Level.FINE)) {
			LOG.fine("DROP JSON SCHEMA FROM THE COLLECTION \n");
		}
		
		try (CallableStatement stmt= con.prepareCall( DROP_COLLECTION_SCH) ) {
			stmt.setNString(1,coll); 
			stmt.execute();
        } catch (SQLException e) {
        	// SQL error code 61759 is ignored, so the drop ends quietly in that case; every other
        	// SQL error is rethrown through fromSqlException.
        	if (e.getErrorCode() != 61759) throw MongoSodaException.fromSqlException(e);
        }
	}
	
	/**
	 * Execute DBMS_SODA_ADMIN.modify_validation_schema
	 * @param coll
	 */
	
	private void modifySchema( String coll ) throws MongoSodaException {
		
		Connection con = sodaHandler.getConnection();
		
		if (LOG.isLoggable(Level.FINE)) {
			LOG.fine("MODIFY JSON SCHEMA AGAINST THE COLLECTION \n");
		}
		
		
	   try (CallableStatement stmt= con.prepareCall( MODIFY_COLLECTION_SCH)) {
			stmt.setNString(1,coll); 
			stmt.setObject(2, jschema, OracleType.JSON); 
			stmt.execute();	   
		} catch (SQLException e) {
	    	throw new MongoSodaException(e);
		} 
			
	}
	
	public void modifyOrDropSchema(String coll) throws MongoSodaException {
		if (LOG.isLoggable(Level.FINE)) {
			LOG.fine("MODIFY OR DROP COLLECTION with JSON SCHEMA \n");
		}
		if (jschema != null) {
			modifySchema(coll);
		} else {
			dropSchema(coll);
		}
	}
	
	/**
	 * With extType true, one object per type is appended without a duplicate check, giving anyOf
	 * alternatives such as
	 * [{extendedType:date},{extendedType:timestamp},{extendedType:timestampTz}]. With false, the
	 * bare type names are appended only if they are absent, building an extendedType list.
	 */
	private void addDate(OracleJsonArray anyOf,  boolean extType) {
		OracleJsonObject item;
		if (extType) {
			item = jsonFactory.createObject();
			item.put("extendedType", "date");
			anyOf.add(item);
			item = jsonFactory.createObject();
			item.put("extendedType", "timestamp");
			anyOf.add(item);
			item = jsonFactory.createObject();
			item.put("extendedType", "timestampTz");
			anyOf.add(item);
		} else {
			addStringIfAbsent(anyOf, "date");
			addStringIfAbsent(anyOf, "timestamp");
			addStringIfAbsent(anyOf, "timestampTz");
		}
	}


	/**
	 * Follows the same two shapes as addDate, covering number, decimal, double and float.
	 */
	private void addNumber(OracleJsonArray anyOf,  boolean extType) {
		OracleJsonObject item;
		if (extType) {
			item = jsonFactory.createObject();
			item.put("extendedType", "number");
			anyOf.add(item);
			item = jsonFactory.createObject();
			item.put("extendedType", "decimal");
			anyOf.add(item);
			item = jsonFactory.createObject();
			item.put("extendedType", "double");
			anyOf.add(item);
			item = jsonFactory.createObject();
			item.put("extendedType", "float");
			anyOf.add(item);
		} else {
			addStringIfAbsent(anyOf, "number");
			addStringIfAbsent(anyOf, "decimal");
			addStringIfAbsent(anyOf, "double");
			addStringIfAbsent(anyOf, "float");
		}
	}

	
	// Translate Bson Validator document to JSON validator.
	
	private OracleJsonObject transferOf(BsonDocument in) throws MongoSodaException {
		// Document values recurse under the same key whatever that key is, so nested properties
		// keep their structure. Only non-document values are checked against bsonType,
		// additionalItems and dependencies, and every other key is copied through transferValue.
		OracleJsonObject out = jsonFactory.createObject();
		for(Map.Entry<String, BsonValue> entry : in.entrySet()) {
			String key = entry.getKey();
			BsonValue value = entry.getValue();
			BsonType bt = value.getBsonType();
			switch(bt) {
				case DOCUMENT:
					out.put(key, transferOf(value.asDocument()));
					break;
				default:			
					switch (key) {
					case BSONTYPE:
						switch(bt) {
							case ARRAY:
								// An array of type names becomes one deduplicated extendedType
								// list, not anyOf alternatives.
								out.put("extendedType", getExtendedTypeValue(value.asArray()));
								break;
							case STRING:
								String val = value.asString().getValue();
								switch(val) {
								// The names null, string, object and array are copied unchanged
								// into type, while bool becomes type boolean.
								case "null":
									out.put("type", BsonJsonUtils.transferValue( value,jsonFactory  ));
									break;
								case "bool":
									out.put("type", "boolean");
									break;
								case "int":
									out.put("extendedType", "integer32");
									break;
								case "long":
									out.put("extendedType", "integer64");
									break;
								case "double":
									out.put("extendedType", "double");
									break;
								case "decimal":
									out.put("extendedType", "decimal");
									break;
								// Number and date each expand to several types, so each is written
								// as an anyOf array of alternatives instead of a single
								// extendedType.
								case "number":
									OracleJsonArray anyOf = jsonFactory.createArray();
									addNumber(anyOf, Boolean.TRUE);
									out.put("anyOf",anyOf);
									break;
								case "date":
									anyOf = jsonFactory.createArray();
									addDate(anyOf, Boolean.TRUE);
									out.put("anyOf",anyOf);
									break;
								case "string":
									out.put("type", BsonJsonUtils.transferValue( value,jsonFactory  ));
									break;
								case "binData":
									out.put("extendedType", "binary");	
									break;
								// An objectId becomes binary limited to exactly 12 bytes, because
								// the minimum and maximum lengths are equal.
								case  "objectId":
									out.put("extendedType", "binary");
									out.put("maxLength", jsonFactory.createDecimal(12));
									out.put("minLength", jsonFactory.createDecimal(12));									
									break;
								case "object":
									out.put("type", BsonJsonUtils.transferValue( value,jsonFactory  ));
									break;
								case "array":
									out.put("type", BsonJsonUtils.transferValue( value,jsonFactory  ));
									break;
								default:
									throw new MongoSodaException(MongoMessage.JSCHEMA_UNSUPPORTED_TYPE.get());
								}
								break;
							// Any bsonType that is neither a string nor an array is rejected.
							default:
								throw new MongoSodaException(MongoMessage.JSCHEMA_UNSUPPORTED_TYPE.get());
						}
						break;
					// These two keywords are rejected whatever their value.
					case ADDITIONALITEMS:
						throw new MongoSodaException(MongoMessage.JSCHEMA_UNSUPPORTED_TYPE.get());
					case DEPENDENCIES:
						throw new MongoSodaException(MongoMessage.JSCHEMA_UNSUPPORTED_TYPE.get());
					default:
						out.put(key, BsonJsonUtils.transferValue( value,jsonFactory  ));	
				}
			}
		}
		return out;
	}
	
	/**
	 * Each element must be a string that names a supported type, or the whole translation fails.
	 * Mapped names are deduplicated, so ["int","long","objectId","binData"] gives
	 * ["integer32","integer64","binary"]. Unlike the single-string case, objectId here adds no
	 * 12-byte length bounds.
	 */
	private OracleJsonArray getExtendedTypeValue(BsonArray value) throws MongoSodaException {
		OracleJsonArray res = jsonFactory.createArray();
		BsonArray array = value.asArray();
		int size =  array.size();
		for (int i = 0; i < size; i++) {
			BsonValue item = array.get(i);
			if (!item.isString()) {
				throw new MongoSodaException(MongoMessage.JSCHEMA_INVALID_ARRAY_TYPE.get());
			}
			String val = item.asString().getValue();
			switch(val) {
			case "date":
				addDate(res, Boolean.FALSE);
				break;
			case "int":
				addStringIfAbsent(res, "integer32");
				break;
			case "long":
				addStringIfAbsent(res, "integer64");
				break;
			case "binData":
				addStringIfAbsent(res, "binary");
				break;
			case "objectId":
				addStringIfAbsent(res, "binary");
				break;
			case "bool":
				addStringIfAbsent(res, "boolean");
				break;
			case "number":
				addNumber(res, Boolean.FALSE);
				break;
			case "double":
			case "decimal":
			case "string":
			case "object":
			case "array":
			case "null":
				addStringIfAbsent(res, val);
				break;
			default:
				throw new MongoSodaException(MongoMessage.JSCHEMA_INVALID_ARRAY_TYPE.get());
			}		
		}
		return res;	
	}
	
	/**
	 * Membership is a linear contains check over the array's JSON values, so a name produced by
	 * both a date or number expansion and a single type is added only once.
	 */
	private void addStringIfAbsent(OracleJsonArray array, String value) {
		OracleJsonValue jsonValue = jsonFactory.createString(value);
		if (!array.contains(jsonValue)) {
			array.add(jsonValue);
		}
	}
	
}
