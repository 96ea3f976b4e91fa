/*
 * Maps database parameter type names to OpenAPI schema fragments written through a JSONWriter.
 * Predicates classify a Parameter by its paramType as simple, cursor, vector or excluded. Simple
 * types go through getOpenAPIType and getSimpleTypePattern. Other types are collapsed by
 * normalizeComplexType and written by handleComplexOutType, one schema object per call. For a
 * cursor, writeCursorInJSON makes the same simple-or-complex choice for each cursor column and
 * calls handleComplexOutType again, so nested cursors produce nested array schemas.
 */
package oracle.dbtools.rest.metadata.catalog.swagger.types;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.rest.metadata.catalog.swagger.model.Parameter;
import oracle.dbtools.rest.metadata.catalog.swagger.utilities.JSONUtilities;

@Provides
public class ORDSTypes {
	
	public boolean isExcludedComplexType(String paramType) {
		return "BFILE".equalsIgnoreCase(paramType) || "NBLOB".equalsIgnoreCase(paramType);
	}
	
	/**
	 * The parameter must be non-null because its paramType is read directly.
	 */
	public boolean isExcludedComplexType(Parameter parameter) {
		return isExcludedComplexType(parameter.paramType);
	}
	
	/**
	 * A null paramType also counts as simple.
	 */
	public boolean isSimpleType(Parameter parameter) {
		return "INT".equalsIgnoreCase(parameter.paramType) ||
				"DOUBLE".equalsIgnoreCase(parameter.paramType) ||
				"STRING".equalsIgnoreCase(parameter.paramType) || 
				"BOOLEAN".equalsIgnoreCase(parameter.paramType) ||
				parameter.paramType == null;
				
	}
	
	public boolean isCursorType(Parameter parameter) {
		return "CURSOR".equalsIgnoreCase(parameter.paramType);
	}
	
	public boolean isVectorType(Parameter parameter) {
		return parameter != null && isVectorType(parameter.paramType);
	}
	
	/**
	 * The type is trimmed and uppercased first, so " vector(3, float32) " matches on the VECTOR(
	 * prefix while "VECTORS" does not.
	 */
	public boolean isVectorType(String type) {
		if (type == null) return false;
		String normalized = type.trim().toUpperCase();
		return "VECTOR".equals(normalized) || normalized.startsWith("VECTOR_") || normalized.startsWith("VECTOR(");
	}
	
	/**
	 * Applies to names starting with TIMESTAMP in any case, or equal to date, and gives a regex
	 * for date-times: a four-digit year, month and day, then 'T', then hours, minutes and seconds
	 * with an optional fraction, then Z or a +hh:mm/-hh:mm offset. All other names, and null, give
	 * null.
	 */
	public String getSimpleTypePattern(String propertyJdbcType) {
		if (propertyJdbcType == null) {
			return null;
		}
		if (propertyJdbcType.toUpperCase().startsWith("TIMESTAMP") || "date".equalsIgnoreCase(propertyJdbcType) ) {
			return "^\\d{4}-[01]\\d-[0123]\\dT[012]\\d:[0-5]\\d:[0-5]\\d(.\\d+)?(Z|([-+][012]\\d:[0-5]\\d))$";
		} else {
			return null;
		}
	}
	
	/**
	 * Branch order decides the result: exact names come first, then case-sensitive prefix and
	 * suffix tests, and anything unmatched is written as a plain string schema. Every branch
	 * writes exactly one schema object and returns. The type must be non-null by the time the
	 * TIMESTAMP prefix test runs.
	 */
	public void handleComplexOutType(JSONWriter json, String type, Parameter originalParameter) {
		if ("INTERVALDS".equalsIgnoreCase(type) || "DSINTERVAL".equalsIgnoreCase(type)) { //DS interval as object
			json.startObject();
			json.propertyName("properties");
			json.startObject();
			
			json.propertyName("HOURS");
			json.startObject();
			json.property("type", "integer");
			json.endObject();
			
			json.propertyName("MINUTES");
			json.startObject();
			json.property("type", "integer");
			json.endObject();
			
			json.propertyName("SECONDS");
			json.startObject();
			json.property("type", "integer");
			json.endObject();
			
			json.propertyName("NANOS");
			json.startObject();
			json.property("type", "integer");
			json.endObject();
			
			json.endObject();
			json.endObject();
			return;
		} else if ("INTERVALYM".equalsIgnoreCase(type) || "YMINTERVAL".equalsIgnoreCase(type)) {
			json.startObject();
			json.propertyName("properties");
			json.startObject();
			
			json.propertyName("YEARS");
			json.startObject();
			json.property("type", "integer");
			json.endObject();
			
			json.propertyName("MONTHS");
			json.startObject();
			json.property("type", "integer");
			json.endObject();
			
			json.endObject();
			json.endObject();
			return;
		} else if ("NUMBER".equalsIgnoreCase(type)) {
			json.startObject();
			json.property("type", "number");
			json.endObject();
			return;
		} else if ("LONG".equalsIgnoreCase(type)) {
			json.startObject();
			json.property("type", "integer");
			json.property("format", "int64");
			json.endObject();
			return;
		} else if ("DATE".equalsIgnoreCase(type) || 
				type.startsWith("TIMESTAMP")) {
			json.startObject();
			json.property("type", "string");
			json.property("format", "date-time");
			json.property("pattern", getSimpleTypePattern(type));
			getSimpleTypePattern(type);
			json.endObject();
			return;
		} else if ("VARCHAR2".equalsIgnoreCase(type)) {
			json.startObject();
			json.property("type", "string");
			json.endObject();
			return;
		}  else if ("VARCHAR".equalsIgnoreCase(type)) {
			json.startObject();
			json.property("type", "string");
			json.endObject();
			return;
		} else if (type.startsWith("ANY")) {
			json.startObject();
			json.property("type", "string");
			json.endObject();
			return;
		} else if (type.endsWith("BLOB")) {
			json.startObject();
			json.property("type", "string");
			json.property("format", "byte");
			json.endObject();
			return;
		} else if (type.endsWith("CLOB")) {
			json.startObject();
			json.property("type", "string");
			json.endObject();
			return;
		} else if (type.endsWith("LOB")) {
			json.startObject();
			json.property("type", "string");
			json.endObject();
			return;
		}  else if (type.endsWith("BFILE")) {
			json.startObject();
			json.property("type", "string");
			json.endObject();
			return;
		} else if (type.endsWith("RAW")) {
			json.startObject();
			json.property("type", "string");
			json.property("format", "byte");
			json.endObject();
			return;
		} else if (type.endsWith("DOUBLE") || type.endsWith("FLOAT")) {
			json.startObject();
			json.property("type", "number");
			json.endObject();
			return;
		} else if ("CHAR".equalsIgnoreCase(type)) {
			json.startObject();
			json.property("type", "string");
			json.endObject();
			return;
		}  else if ("JSON".equalsIgnoreCase(type)) {
			// An empty schema object places no constraint on the JSON value.
			json.startObject();
			json.endObject();
			return;
		} else if ("CURSOR".equalsIgnoreCase(type)) {
			writeCursorInJSON(json, type, originalParameter);
			return;
		} else if (isVectorType(type)) {
			writeVectorInJSON(json, type);
			return;
		} else if ("ARRAY".equalsIgnoreCase(type)) {
			json.startObject();
			json.property("type", "array");
			json.propertyName("items");
			json.startObject();
			json.property("type", "string");
			json.endObject();
			json.endObject();
			return;
		} else {
			json.startObject();
			json.property("type", "string");
			json.endObject();
			return;
		}
	}
	
	/**
	 * With no parameter or no cursor columns, it writes a generic array of objects. Otherwise
	 * cursorColumns must be non-null.
	 */
	private void writeCursorInJSON(JSONWriter json, String type, Parameter originalParameter) {
		if (originalParameter == null || originalParameter.cursorColumns.size() < 1) {
			json.startObject();
			json.property("type", "array");
			json.propertyName("items");
			json.startObject();
			json.property("type", "object");
			json.endObject();
			json.endObject();
			return;
		}
		
		//Handle cursor array
		json.startObject();
		json.property("type", "array");
		json.propertyName("items");
		
		//Array of objects, one property per cursor column
		json.startObject();
		json.property("type", "object");
		json.propertyName("properties");
		json.startObject();
		
		// Each column becomes a property named after it. Complex columns go back through
		// handleComplexOutType, so a CURSOR column yields a nested array schema.
		for (Parameter param: originalParameter.cursorColumns) {
			json.propertyName(param.name);
			if (isSimpleType(param)) {
				json.startObject();
				JSONUtilities.includeIfExists(json, "type", getOpenAPIType(param.paramType));
				JSONUtilities.includeIfExists(json, "pattern", getSimpleTypePattern(param.paramType));
				json.endObject();
			} else {
				handleComplexOutType(json, normalizeComplexType(param.paramType), param);
			}
		}
		
		json.endObject(); //properties
		json.endObject(); //items
		json.endObject(); //obj with array as items
	}
	
	/**
	 * Element constraints come from substring tests in order: BINARY gives integers 0 to 255, INT8
	 * gives -128 to 127, FLOAT32 gives float, and anything else gives double. For example
	 * "VECTOR_INT8" gives integer items between -128 and 127.
	 */
	private void writeVectorInJSON(JSONWriter json, String type) {
		json.startObject();
		json.property("type", "array");
		json.propertyName("items");
		json.startObject();
		
		String normalized = type.trim().toUpperCase();
		if (normalized.contains("BINARY")) {
			json.property("type", "integer");
			json.propertyName("minimum");
			json.value(0);
			json.propertyName("maximum");
			json.value(255);
		} else if (normalized.contains("INT8")) {
			json.property("type", "integer");
			json.propertyName("minimum");
			json.value(-128);
			json.propertyName("maximum");
			json.value(127);
		} else if (normalized.contains("FLOAT32")) {
			json.property("type", "number");
			json.property("format", "float");
		} else {
			json.property("type", "number");
			json.property("format", "double");
		}
		
		json.endObject(); //items
		json.endObject(); //vector array
	}
	
	/**
	 * Case-sensitive prefixes collapse detailed names, so "INTERVAL YEAR(2) TO MONTH" becomes
	 * INTERVALYM, "INTERVAL DAY(2) TO SECOND(6)" becomes INTERVALDS, and "TIMESTAMP(6) WITH TIME
	 * ZONE" becomes TIMESTAMP. YEAR is tested before DAY.
	 */
	public String normalizeComplexType(String paramType) {
		if (paramType == null) {
			return null;
		}
		if (paramType.startsWith("INTERVAL") && paramType.contains("YEAR")) {
			return "INTERVALYM";
		}
		if (paramType.startsWith("INTERVAL") && paramType.contains("DAY")) {
			return "INTERVALDS";
		}
		if (paramType.startsWith("TIMESTAMP")) {
			return "TIMESTAMP";
		}
		return paramType;
	}
	
	/**
	 * The simple names and timestamp are matched case-insensitively, and every other name becomes
	 * object. So "INT" gives integer, "TIMESTAMP" gives string and "date" gives object.
	 */
	public String getOpenAPIType(String paramType) {
		if (paramType == null) {
			return null;
		}
		String convertedParamType = paramType.toLowerCase();
		if ("timestamp".equalsIgnoreCase(paramType)) {
			convertedParamType = "string";
		} else if ("double".equalsIgnoreCase(paramType)) {
			convertedParamType = "number";
		} else if ("int".equalsIgnoreCase(paramType)) {
			convertedParamType = "integer";
		} else if ("string".equalsIgnoreCase(paramType)) {
			convertedParamType = "string";
		} else if ("boolean".equalsIgnoreCase(paramType)) {
			convertedParamType = "boolean";
		} else {
			convertedParamType = "object";
		}
		return convertedParamType;
	}
}
