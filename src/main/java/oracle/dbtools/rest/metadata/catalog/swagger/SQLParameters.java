/*
 * Describes the result columns of a SQL query as OUT "RESPONSE" parameters for the OpenAPI
 * catalog. getSQLParameters sends the query text to a PL/SQL block that parses it with DBMS_SQL,
 * describes its columns and returns them as one JSON string. buildParametersFromJSON turns each
 * JSON column into a Parameter. Cursor-typed columns are matched by name to cursor subqueries that
 * CursorParser extracts from the same source. Those subqueries are described recursively, down to
 * a fixed depth. Every describe call runs on the single injected Connection.
 */
package oracle.dbtools.rest.metadata.catalog.swagger;

import jakarta.inject.Inject;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.common.stmt.jdbc.BindableCall;
import oracle.dbtools.common.stmt.jdbc.BindableCallResults;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.objects.JSONArray;
import oracle.dbtools.plugin.api.json.objects.JSONObject;
import oracle.dbtools.plugin.api.json.objects.JSONObjects;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.rest.metadata.catalog.swagger.model.Parameter;
import oracle.dbtools.rest.metadata.catalog.swagger.parsers.CursorParser;
import oracle.dbtools.rest.metadata.catalog.swagger.parsers.CursorQuery;
import oracle.dbtools.rest.metadata.catalog.swagger.types.ORDSTypes;

@Provides
public class SQLParameters {
   private final JDBCStatements jdbc;

   /**
    * Built once in the constructor from QUERY_COLUMNS_META and reused for every describe call. Its
    * bind names must match the ":query" and ":json_columns" placeholders in the PL/SQL text.
    */
   private final Statement querycolumnsMeta;
   private final JSONObjects jsonObjects;
   private final Log log;
   private final ORDSTypes types;
   private final Connection conn;

   /**
    * Compared with the depth passed to the private getSQLParameters. Top-level columns build at
    * depth 0, so a first-level cursor arrives with depth 1 and is described. Its own cursors
    * arrive with depth 3 and get an empty list.
    */
   private static final int MAX_CURSOR_INTROSPECTION = 1;
   private static final String CURSOR_TYPE = "CURSOR";
   
   /* get the oracle generic describe */
   private final static String QUERY_COLUMNS_META = 
         "DECLARE\n" + 
         " c           NUMBER;\n" + 
         " d           NUMBER;\n" + 
         " col_cnt     INTEGER;\n" + 
         " f           BOOLEAN;\n" + 
         " rec_tab     DBMS_SQL.DESC_TAB3;\n" + 
         " col_num    NUMBER;\n" + 
         " l_json     varchar2(32000) :='{\"cols\":[';\n" + 
         
         " function print_rec(rec in DBMS_SQL.DESC_REC3) return varchar2 as\n" + 
         " BEGIN\n" +
         "   return '{'||\n" + 
         "   '\"col_name\" : \"'||REPLACE(rec.col_name, '\"', '\\\"')||'\",'\n" + 
         "   || '\"col_type_name\" : \"'||rec.col_type_name||'\",'\n" + 
         "   ||'\"col_type_name_len\" : \"'|| rec.col_type_name_len||'\",'\n" + 
         "   ||'\"col_type\" : \"'||rec.col_type||'\",'\n" + 
         "   ||'\"col_type_gen_name\" : \"'||case\n" + 
         "   when rec.col_type = 1 then 'VARCHAR2'\n" + 
         "   when rec.col_type = 2 then 'NUMBER'\n" + 
          "   when rec.col_type = 8 then 'LONG'\n" +
          "   when rec.col_type =  9 then 'VARCHAR'\n" +
          "   when rec.col_type =  11 then 'ROWID'\n" +
          "   when rec.col_type =  12 then 'DATE'\n" +
          "   when rec.col_type =  23 then 'RAW'\n" +
          "   when rec.col_type =  69 then 'ROWID'\n" +
          "   when rec.col_type =  96 then 'CHAR'\n" +
          "   when rec.col_type =  100 then 'BINARY_FLOAT'\n" +
          "   when rec.col_type =  101 then 'BINARY_DOUBLE'\n" +
          "   when rec.col_type =  102 then 'CURSOR'\n" +
          "   when rec.col_type =  105 then 'MLSLABEL'\n" +
          "   when rec.col_type =  106 then 'MLSLABEL'\n" +
          "   when rec.col_type =  112 then  'CLOB'\n" +
          "   when rec.col_type =  113 then 'BLOB'\n" +
          "   when rec.col_type =  114 then 'BFILE'\n" +
          "   when rec.col_type =  115 then 'CFILE'\n" +
          "   when rec.col_type =  178 then 'TIME'\n" +
          "   when rec.col_type =  179 then 'TIME WITH TIME ZONE'\n" +
          "   when rec.col_type =  180 then 'TIMESTAMP'\n" +
          "   when rec.col_type =  181 then 'TIMESTAMP WITH TIME ZONE'\n" +
          "   when rec.col_type =  208 then 'UROWID'\n" +
          "   when rec.col_type =  231 then 'TIMESTAMP WITH LOCAL TIME ZONE'\n" +
          "   when rec.col_type =  182 then 'INTERVAL YEAR TO MONTH'\n" +
          "   when rec.col_type =  183 then 'INTERVAL DAY TO SECOND'\n" +
          "   when rec.col_type =  119 then 'JSON'\n" +

         "   else 'OTHER'\n" + 
         "end||'\",'\n" + 
         "   ||'\"col_null_ok\" : \"'|| case when rec.col_null_ok then 'true' else'false' end || '\"'\n" + 
         
         "   ||'},';\n" + 
         " END;\n" + 
         
         "BEGIN\n" + 
         " c := DBMS_SQL.OPEN_CURSOR;\n" + 
         " DBMS_SQL.PARSE(c, :query, DBMS_SQL.NATIVE);\n" + 
         " --d := DBMS_SQL.EXECUTE(c);\n" + 
         " DBMS_SQL.DESCRIBE_COLUMNS3(c, col_cnt, rec_tab);\n" + 
         "/*\n" + 
         "* Following loop could simply be for j in 1..col_cnt loop.\n" + 
         "* Here we are simply illustrating some PL/SQL table\n" + 
         "* features.\n" + 
         "*/\n" + 
         " col_num := rec_tab.first;\n" + 
         " IF (col_num IS NOT NULL) THEN\n" + 
         "   LOOP\n" + 
         "     l_json := l_json || print_rec(rec_tab(col_num));\n" + 
         "     col_num := rec_tab.next(col_num);\n" + 
         "     EXIT WHEN (col_num IS NULL);\n" + 
         "   END LOOP;\n" + 
         " END IF;\n" + 
         "l_json := substr(l_json,0,length(l_json)-1) || ']}';\n" + 
         " DBMS_SQL.CLOSE_CURSOR(c);\n" + 
         " :json_columns := l_json;\n" + 
         " EXCEPTION\n" +
         "  WHEN OTHERS THEN\n" +
         "   IF DBMS_SQL.IS_OPEN(c) THEN\n" +
         "     DBMS_SQL.CLOSE_CURSOR(c);\n" +
         "   END IF;\n" +
         "   RAISE;\n" +
         "END;\n";

   /**
    * The call statement is assembled here, so the PL/SQL text is not rebuilt per request.
    * "json_columns" is declared OUT and "query" defaults to an input binding.
    */
   @Inject
   public SQLParameters(Connection conn, JDBCStatements jdbc, Statements stmts,
         JSONObjects jsonObjects, Log log, ORDSTypes types) {
      this.conn = conn;
      this.jdbc = jdbc;
      this.querycolumnsMeta = stmts.call().append(QUERY_COLUMNS_META).parameter("json_columns", String.class, ParameterAccess.OUT).parameter("query", String.class) .build();
      this.jsonObjects = jsonObjects;
      this.log = log;
      this.types = types;
   }

   /**
    * Public entry point for top-level SQL, starting the cursor depth at 0. If the database
    * describe fails, the result is an empty list, not an exception.
    */
   public List<Parameter> getSQLParameters(String source) {
      String rawJSON = getJSONSQLParameters(source);
      Map<String, CursorQuery> cursorMap = extractCursorsFromQuery(source);

      return buildParametersFromJSON(rawJSON, cursorMap, 0);
   }

   /*
    * SQL Parameter introspection - grabs the raw JSON from the DB and determines the cursor
    * SQL if it is present.
    * Depth is used for nested cursor introspection, so nested cursors are
    * introspected recursively up to a fixed depth.
    */
   private List<Parameter> getSQLParameters(String source, int depth) {
      // Worked trace: a top-level cursor column calls this with depth 1, which passes and builds
      // its columns at depth 2. A cursor inside that one calls with depth 3, which stops here.
      if(depth > MAX_CURSOR_INTROSPECTION ) {
         log.finest("Max cursor introspection reached for SQL Parameters.");
         return new ArrayList<Parameter>();
      }
      /*  use meta data to get columns */
      String rawJSON = getJSONSQLParameters(source);
      Map<String, CursorQuery> cursorMap = extractCursorsFromQuery(source);

      return buildParametersFromJSON(rawJSON, cursorMap, depth + 1);
   }

   /* Scans the SQL source for cursor expressions, keyed by cursor name.
    * Returns an empty map if the source cannot be parsed.
    */
   private Map<String, CursorQuery> extractCursorsFromQuery(String source) {
      // Any RuntimeException from CursorParser is swallowed into an empty map. Cursor columns then
      // keep no cursorColumns, but the rest of the description still succeeds.
      try {
         return new CursorParser().extractCursorsFromQuery(source);
      }catch(RuntimeException e){
         log.warning("Could not parse cursor information.");
         return Collections.emptyMap();
      }
   }

   private String getJSONSQLParameters(String source) {
      // Stays empty when the call throws SQLException. buildParametersFromJSON then returns an
      // empty list for that source.
      String rawJSON = "";
      try (BindableCall query = jdbc.call(conn, querycolumnsMeta)) {
         // "json_columns" is bound with a placeholder value only because the call expects a value
         // for each named parameter. The real output is read back after execute.
         ImmutableMap<String, Object> parameters = Immutables.maps().builder().add("query", source)
               .add("json_columns", rawJSON).build();
         // Bind inputs and bind/register outputs
         query.bind(parameters);
         BindableCallResults result = query.execute();
         // The PL/SQL block assigns the JSON string it builds from the described columns to this
         // OUT parameter.
         rawJSON = (String) result.get("json_columns", String.class);
      } catch(SQLException e) {
         log.warning("Could not retrieve column information.");
      }
      return rawJSON;
   }

   private List<Parameter> buildParametersFromJSON(String rawJSON,
         Map<String, CursorQuery> cursorMap, int depth) {
      List<Parameter> paramList  = new ArrayList<Parameter>();
      // An empty or null string means the describe failed, so the method skips JSON parsing and
      // returns an empty list.
      if(!NullOrEmpty.nullOrEmpty(rawJSON)) {
         JSONObject root = (JSONObject) jsonObjects.read(rawJSON);
         JSONArray columns = (JSONArray) root.get("cols");
         // Each entry carries the string fields col_name, col_type_name, col_type_gen_name and
         // others written by print_rec in the PL/SQL block.
         for(Object columnObject :  columns.values()) {
            JSONObject column = (JSONObject) columnObject;
            Parameter param = new Parameter();
            param.isAutoREST = false;
            param.name = (String) column.get("col_name");
            // Only the display name is lowercased. bindName keeps the column name exactly as the
            // database described it.
            if(param.name != null) {
               param.name = param.name.toLowerCase();
            }
            param.bindName = (String) column.get("col_name");
            // TODO default to RESPONSE for now
            param.sourceType= "RESPONSE";
            param.accessMethod = "OUT";
            param.paramType = (String) column.get("col_type_name"); 
            // col_type_name is empty for plain built-in types. The generic name from the CASE
            // mapping in the PL/SQL block is then normalised through ORDSTypes.
            if(NullOrEmpty.nullOrEmpty(param.paramType)) {
               param.paramType = types.normalizeComplexType((String) column.get("col_type_gen_name"));
            }

            if(param.paramType.equals(CURSOR_TYPE)) {
               /*
                * The name of the column/parameter is the same as the name of the cursor in the
                * source. This will allow us to lookup cursor information in the cursorMap
                */
               String cursorKey = (String) column.get("col_name");
               CursorQuery cursorQuery = cursorMap.get(cursorKey);
               if(cursorQuery != null) {
                  String cursorWhereLessSource = cursorQuery.getWhereLess();
                  param.cursorColumns = getSQLParameters(cursorWhereLessSource, depth +1);
                  // Describing the WHERE-less cursor query can yield nothing, for example when it
                  // refers to columns of the outer query. The superjoin form is then tried at the
                  // same depth.
                  if(param.cursorColumns == null || param.cursorColumns.size() == 0) {
                     // If we ended up with no attributes, we will requery with a "Super Join"
                     log.finest("Cursor introspection falling back to superjoin");
                     String cursorSuperJoin = cursorQuery.getSuperJoin();
                     param.cursorColumns = getSQLParameters(cursorSuperJoin, depth +1);
                  }
               }
            }
            param.accessMethod = "OUT";
            param.comments = "";
            paramList.add(param);
         }
      }
      return paramList;
   }

   
}
