/*
 * Finds CURSOR(...) expressions among a query's select columns and maps each to a CursorQuery
 * keyed by its alias. SqlRecognizer supplies both the column list and the query's from and where
 * clauses. For each cursor column, buildCursorMap takes the text between the first '(' and the
 * last ')' as the inner query and derives a key from any trailing alias. It then pairs two
 * versions of that inner query: one with its where clauses removed, and one whose FROM clause has
 * the outer query's other from clauses appended as extra comma-joined tables.
 */
package oracle.dbtools.rest.metadata.catalog.swagger.parsers;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import oracle.dbtools.app.SqlRecognizer;

public class CursorParser {
	
	public Map<String, CursorQuery> extractCursorsFromQuery(String query) {
		List<String> columns = SqlRecognizer.getColumns(query);
		return buildCursorMap(columns, query);
	}
	
	/**
	 * True only when the text starts with CURSOR in any case, then optional whitespace and '(',
	 * with a ')' after the first '('. For example "cursor (select 1 from dual) c" passes, while
	 * "CURSORX(1)" fails because the text after CURSOR begins with X.
	 */
	private boolean isCursor(String column) {
		return column != null && column.toUpperCase().startsWith("CURSOR")
				&& column.substring("CURSOR".length()).trim().startsWith("(")
				&& column.lastIndexOf(')') > column.indexOf('(');
	}
	
	/**
	 * Quoted identifiers keep their case with every double quote removed, unquoted ones are
	 * uppercased, and null is returned as is.
	 */
	private String normalizeName(String name) {
		if (name == null) {
			return name;
		}
		if (name.startsWith("\"")) {
			return name.replace("\"", "");
		}
		return name.toUpperCase();
	}
	
	private Map<String, CursorQuery> buildCursorMap(List<String> columns, String originalQuery) {
		Map<String, CursorQuery> cursors = new TreeMap<>();
		for (String column: columns) {
			//Look for cursor elements
			if (isCursor(column)) {
				int firstParenthesis = column.indexOf('(');
				int lastParenthesis = column.lastIndexOf(')');
				
				// isCursor has made sure of a '(' after CURSOR and a later ')'.
				String cursorQuery = column.substring(firstParenthesis + 1, lastParenthesis);
				String aliasCandidate = "";
				// True only when some text follows the last ')', which is where an alias would
				// sit.
				boolean potentialAlias = lastParenthesis < column.length() - 1;
				if (potentialAlias) {
					aliasCandidate =  column.substring( lastParenthesis + 1 < column.length() ? lastParenthesis + 1 : lastParenthesis);
					aliasCandidate = aliasCandidate.trim();
					// A leading "as" or "AS" followed by whitespace is dropped, so ") as emp"
					// becomes "emp" and then EMP after normalizeName.
					aliasCandidate = aliasCandidate.startsWith("as") ?  aliasCandidate.replaceFirst("as\\s", "").trim(): aliasCandidate;
					aliasCandidate = aliasCandidate.startsWith("AS") ? aliasCandidate.replaceFirst("AS\\s", "").trim(): aliasCandidate;
					aliasCandidate = normalizeName(aliasCandidate);
				} else {
					// With no alias, the key is the whole column with whitespace removed and
					// uppercased, so "cursor(select x from t)" becomes "CURSOR(SELECTXFROMT)".
					aliasCandidate = column.replaceAll("\\s", "").toUpperCase();
				}
				
				List<String> allFroms = SqlRecognizer.getList(originalQuery, "from_clause");
				String newQuery = cursorQuery;
				String oldFrom = "";
				String newFrom = "";
				// A from clause already found inside the cursor text resets both strings to
				// itself. Only clauses listed after the last such match stay appended.
				for (String from: allFroms) { //To account for joins, we must append all froms in certain cases
					if (cursorQuery.contains(from)) {
						oldFrom = from;
						newFrom = from;
						continue;
					}
					
					// Turns "FROM dept d" into ", dept d" so it can be appended as another joined
					// table. Only all-upper or all-lower FROM is converted.
					String table = from.replaceFirst("FROM", ",");
					if (from.equals(table)) { //If not case-sensitive
						table = from.replaceFirst("from", ",");
					}
					newFrom += table;
				}
				
				// The rewrite happens only when at least one outer from clause was appended.
				if (!oldFrom.equals(newFrom)) {
					newQuery = replaceFirstLiteral(cursorQuery, oldFrom, newFrom);
				}
				
				String whereLessCursorQuery = whereLess(cursorQuery);
				CursorQuery cursorQueryObject = new CursorQuery(whereLessCursorQuery, newQuery);
				
				// The map is a TreeMap, so keys are kept sorted, and a later cursor with the same
				// key replaces the earlier one.
				cursors.put(aliasCandidate, cursorQueryObject);
			}
		}
		return cursors;
	}
	
	private String whereLess(String query) {
		List<String> allWheres = SqlRecognizer.getList(query, "where_clause");
		String whereLess = query;
		for (String where: allWheres) {
			whereLess = whereLess.replace(where, "");
		}
		return whereLess;
	}
	
	
	/**
	 * Replaces only the first occurrence and treats the target as plain text, unlike
	 * String.replaceFirst, which reads it as a regex; the source is returned unchanged when the
	 * target is absent.
	 */
	private String replaceFirstLiteral(String source, String target, String replacement) {
 	   int index = source.indexOf(target);
 	   if (index<0) return source;
 	   return source.substring(0, index) + replacement
 	     + source.substring(index+target.length());
 	}
}
