/*
 * Rewrites each rule condition, held per path and per action, step by step into SQL text that uses
 * numbered bind placeholders ":n". expandUsrFunc inlines calls to user-defined functions, and
 * runFuncReplaceVisitor parses each result with the generated CEL lexer and parser and rewrites it
 * with FuncReplaceVisitor; each of these builds a new map and installs it only after every
 * condition succeeds. The createBindVars* methods turn request and resource references, path
 * variables, exists/get macro calls and leftover identifiers into placeholders. For each
 * placeholder they append one entry to parallel type and field lists, and they start numbering at
 * the list size plus one, so placeholder n always describes list index n-1 and the methods can be
 * chained on the same lists. reorderPlaceNum then renumbers placeholders in textual order;
 * user-function expansion limits live in a nested context class, and parse and output limits come
 * from the supplied CelCompilationBudget.
 */
package oracle.dbtools.cel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.tree.ParseTree;

public class Utility {
	/**
	 * Maps a rule path to a map from action to condition text; expandUsrFunc and
	 * runFuncReplaceVisitor each swap in a rebuilt map rather than editing this one.
	 */
	HashMap<String, HashMap<String, String>> path2Action2Condition;
	/**
	 * Each value is read by index: element 0 is a path string, element 1 the parameter names as an
	 * ArrayList<String>, and element 2 the body expression that replaces a call.
	 */
	HashMap<String, ArrayList<Object>> usrFuncDict;
	/**
	 * A value of 1 makes the exists macro emit exists_obaas_s with an extra json_object(T.*)
	 * argument; any other value emits exists_obaas. The value is also passed to
	 * FuncReplaceVisitor.
	 */
	int cel_version;
	/**
	 * A value of 1 or 3 selects the data-field input names and collection-based path binding; 2
	 * selects request.resource and resource; any value but 1 or 3 selects order-number path
	 * binding, and values other than 1, 2 or 3 bind no input names.
	 */
	int stype;
	/**
	 * Passed to FuncReplaceVisitor; when true, the exists-path literals built by
	 * getTypeFieldItemPerExistsPath are wrapped in doubled single quotes.
	 */
	private final boolean dml_via_sqlstmt;
	private final boolean validate_request_resource;
	/**
	 * Checks the parse tree of every condition before it is visited and the text produced from it
	 * afterwards.
	 */
	private final CelCompilationBudget compilationBudget;
	/**
	 * Bounds how many user-function calls may be nested while expanding, so a function that calls
	 * itself fails with an exception instead of recursing without end.
	 */
	private static final int MAX_USER_FUNCTION_STACK_DEPTH = 20;
	/**
	 * Counted over every condition of one expandUsrFunc run, because a single context is shared by
	 * all of them.
	 */
	private static final int MAX_USER_FUNCTION_SUBSTITUTIONS = 256;
	private static final int MAX_USER_FUNCTION_EXPANDED_LENGTH = 65536;
	/**
	 * Requires '(' right after the name, so "f (x)" is not treated as a call; for a dotted call
	 * such as "s.size(" it matches "size(".
	 */
	private static final Pattern FUNCTION_CALL_PATTERN = Pattern.compile("[_a-zA-Z][_a-zA-Z0-9]*\\(");
	
	/**
	 * Stores the arguments by assignment; the two maps are the caller's own instances until
	 * expandUsrFunc or runFuncReplaceVisitor replaces path2Action2Condition.
	 */
	public Utility(
		HashMap<String, HashMap<String, String>> path2Action2Condition,
		HashMap<String, ArrayList<Object>> usrFuncDict,
		int cel_version,
		int stype,
		boolean dml_via_sqlstmt,
		boolean validate_request_resource,
		CelCompilationBudget compilationBudget
	) {
		this.dml_via_sqlstmt = dml_via_sqlstmt;
		this.validate_request_resource = validate_request_resource;
		this.compilationBudget = compilationBudget;
		
		this.path2Action2Condition = path2Action2Condition;
		this.cel_version = cel_version;
		this.usrFuncDict = usrFuncDict;
		this.stype = stype;
	}

	/**
	 * Returns condition with calls to names in usrFuncDict replaced by the function body,
	 * parameters replaced by the call's arguments. Calls are handled left to right: a call to
	 * another name is moved into sb through its closing parenthesis and scanning continues on the
	 * rest, while a user call is spliced into condition itself and the scan restarts on the new
	 * text. Arguments and bodies are expanded through recursive calls that share expansionContext.
	 */
	private String expandUsrFuncPerExpr(String condition, String condPath, UserFunctionExpansionContext expansionContext) {
		Matcher matcher = FUNCTION_CALL_PATTERN.matcher(condition);
		StringBuilder sb = new StringBuilder();
		
		// Each pass handles the first call left in condition, because the matcher is recreated
		// over the changed text at the end of the loop.
		while (matcher.find()) {
			String matchedText = matcher.group(); // "funcName("

			String funcName = matchedText.substring(0, matchedText.length() - 1); // "funcName"
			String fnPath = "";
			ArrayList<String> fnArgList = new ArrayList<String>();
			String fnRetStmt = "";
			boolean bodyHasOperator = false;
			if (usrFuncDict.containsKey(funcName)) {
				fnPath = (String) (usrFuncDict.get(funcName).get(0));
				fnArgList = (ArrayList<String>) (usrFuncDict.get(funcName).get(1));
				fnRetStmt = (String) (usrFuncDict.get(funcName).get(2));
				HashSet<Character> charSet = new HashSet<Character>();
				for (int i = 0; i < fnRetStmt.length(); i++) {
					charSet.add(fnRetStmt.charAt(i));
				}
				// A body containing an operator is parenthesized so that it keeps its
				// own precedence once inlined. For example, a body "a+b" used in "f(x)*2" becomes
				// "(a+b)*2", not "a+b*2".
				bodyHasOperator = charSet.contains('+') || charSet.contains('-') || charSet.contains('*') ||
					charSet.contains('/') || charSet.contains('%') || charSet.contains('&') ||
					charSet.contains('|') || charSet.contains('!') || charSet.contains('<') ||
					charSet.contains('>') || charSet.contains('=') || charSet.contains('?');
			}

			int startIdx = matcher.start();
			Stack<Integer> st = new Stack<Integer>();
			int i;
			int lpIdx = matcher.end()-1;
			int rpIdx = -1;
			// in case of fn has more than one arg, comma idx used for locating in-args
			ArrayList<Integer> commaIdxList = new ArrayList<Integer>();
			// Starts at the name, so the first '(' seen is the call's own and the stack empties at
			// its matching ')'. Commas are recorded only at depth 1, so for "f(a,g(b,c))" only the
			// comma after a splits arguments.
			for (i = startIdx; i < condition.length(); i++) {
				if (condition.charAt(i) == ',' && st.size() == 1) {
					commaIdxList.add(i);
				}
				if (condition.charAt(i) == '(' || condition.charAt(i) == ')') {
					if (condition.charAt(i) == '(') {
						st.push(i);
					} else {
						assert !st.empty() : "too many ')'";
						st.pop();
						// '(' and ')' idx has been located
						if (st.empty()) {
							rpIdx = i;
							break;
						}
					}
				}
			}

			assert rpIdx != -1 : "";

			if (usrFuncDict.containsKey(funcName)) {
				if (fnArgList.size() <= 1) {
					assert commaIdxList.isEmpty() : "";
				} else {
					assert !commaIdxList.isEmpty() : "";
				}
			}

			// The frame is pushed before the arguments and body are expanded, so their nested
			// calls count toward the depth limit; the finally block pops it even when a limit
			// exception is thrown.
			if (usrFuncDict.containsKey(funcName)) {
				expansionContext.enter(funcName);
				try {
					// One substitution is counted for each inlined call.
					expansionContext.recordSubstitution();
					if (!fnArgList.isEmpty()) {
						ArrayList<String> inArgList = new ArrayList<String>();
						String inArg;
						if (fnArgList.size() == 1) {
							// With one parameter, the whole text between the parentheses is the
							// argument.
							String inArg1 = condition.substring(lpIdx + 1, rpIdx);
							inArg1 = inArg1.strip();
							// Each argument is expanded before substitution, so a user call passed
							// as an argument is already inlined when it is inserted.
							inArg1 = expandUsrFuncPerExpr(inArg1, condPath, expansionContext);
							inArgList.add(inArg1);
						} else {
							assert commaIdxList.size() + 1 == fnArgList.size() : "";
							// With several parameters, arguments are the slices between '(' and
							// the first comma, between consecutive commas, and between the last
							// comma and ')'; "f(a, b+1)" gives "a" and "b+1".
							inArg = condition.substring(lpIdx + 1, commaIdxList.get(0));
							inArg = inArg.strip();
							inArg = expandUsrFuncPerExpr(inArg, condPath, expansionContext);
							inArgList.add(inArg);
							for (i = 1; i < commaIdxList.size(); i++) {
								inArg = condition.substring(commaIdxList.get(i-1) + 1, commaIdxList.get(i));
								inArg = inArg.strip();
								inArg = expandUsrFuncPerExpr(inArg, condPath, expansionContext);
								inArgList.add(inArg);
							}
							inArg = condition.substring(commaIdxList.get(commaIdxList.size()-1) + 1, rpIdx);
							inArg = inArg.strip();
							inArg = expandUsrFuncPerExpr(inArg, condPath, expansionContext);
							inArgList.add(inArg);
						}

						assert fnArgList.size() == inArgList.size() : "fnArgList and inArgList should be the same size";

						HashMap<String, String> fnArg2InArg = new HashMap<String, String>();
						StringBuilder fnArgAlt = new StringBuilder();
						for (i = 0; i < fnArgList.size(); i++) {
							String fnArg = fnArgList.get(i);
							inArg = inArgList.get(i);
							// A plain or dotted name, a quoted string or a flat bracketed list is
							// inserted bare; anything else is parenthesized, so argument "x+1" for
							// parameter p in body "p*2" gives "(x+1)*2".
							if (!inArg.matches("[\\w.]*|'[^']*'|\"[^\"]*\"|\\[[^\\[\\]]*\\]")) {
								inArg = "(" + inArg + ")";
							}
							fnArg2InArg.put(fnArg, inArg);
							if (i > 0) {
								fnArgAlt.append('|');
							}
							// Pattern.quote makes each parameter name match literally inside the
							// alternation.
							fnArgAlt.append(Pattern.quote(fnArg));
						}
						// Only the parameter name as a whole word, not a member after '.',
						// so a parameter uid leaves request.auth.uid alone. All parameters are
						// replaced in one pass, so inserted arguments are not rewritten again.
						Matcher fnArgMatcher = Pattern.compile("(?<![\\w.])(?:" + fnArgAlt + ")(?!\\w)").matcher(fnRetStmt);
						StringBuilder fnArgSb = new StringBuilder();
						while (fnArgMatcher.find()) {
							// quoteReplacement keeps '$' and '\' in arguments literal. The
							// lookaround makes each match an entire parameter name, so the map
							// lookup always finds it.
							fnArgMatcher.appendReplacement(fnArgSb, Matcher.quoteReplacement(fnArg2InArg.get(fnArgMatcher.group())));
						}
						fnArgMatcher.appendTail(fnArgSb);
						fnRetStmt = fnArgSb.toString();
					}
					// The body is expanded after substitution and under this function's frame, so
					// calls it makes are one level deeper.
					fnRetStmt = expandUsrFuncPerExpr(fnRetStmt, condPath, expansionContext);
					// A call that is the whole top-level condition keeps its body bare.
					if (bodyHasOperator && (expansionContext.functionStack.size() > 1 || sb.length() > 0
							|| matcher.start() > 0 || rpIdx + 1 < condition.length())) {
						// For example, body "x>1" called as "f(x) && y" gives "(x>1) && y", while
						// a condition of just "f(x)" becomes "x>1".
						fnRetStmt = "(" + fnRetStmt + ")";
					}
					// Replaces everything from the name through the matching ')' with the body.
					condition = condition.substring(0, matcher.start()) + fnRetStmt + condition.substring(rpIdx+1);
					// The length is checked after each inline, so a growing expansion fails before
					// further scanning.
					expansionContext.verifyExpandedLength(condition);
				} finally {
					expansionContext.exit();
				}
			} else {
				// Without a matching ')', scanning stops and the remaining text is appended
				// unchanged below.
				if (rpIdx == -1) {
					break;
				}
				// Everything up to and including the other call's ')' is final output, so the next
				// search starts after it.
				sb.append(condition, 0, rpIdx + 1);
				condition = condition.substring(rpIdx + 1);
			}

			matcher = FUNCTION_CALL_PATTERN.matcher(condition);
		}

		// Appends the text after the last handled call.
		sb.append(condition);
		String expandedCondition = sb.toString();
		expansionContext.verifyExpandedLength(expandedCondition);
		return expandedCondition;
	}

	/**
	 * Uses one context for all conditions, so the substitution limit caps the total across every
	 * path and action. Because the new map is installed only at the end, a limit exception leaves
	 * path2Action2Condition unchanged.
	 */
	public void expandUsrFunc() {
		HashMap<String, HashMap<String, String>> path2Action2Condition_new = new HashMap<String, HashMap<String, String>>();
		UserFunctionExpansionContext expansionContext = new UserFunctionExpansionContext();

		for (String path : path2Action2Condition.keySet()) {
			if (!path2Action2Condition_new.containsKey(path)) {
				path2Action2Condition_new.put(path, new HashMap<String, String>());
			}
			HashMap<String, String> action2Condition_new = path2Action2Condition_new.get(path);

			HashMap<String, String> action2Condition = path2Action2Condition.get(path);
			
			for (String action : action2Condition.keySet()) {
				String condition = action2Condition.get(action);
				String condition_new = expandUsrFuncPerExpr(condition, path, expansionContext);		
				action2Condition_new.put(action, condition_new);
			}

			path2Action2Condition_new.put(path, action2Condition_new);
		}

    	this.path2Action2Condition = path2Action2Condition_new;
	} 

	/**
	 * Parses the condition as a single expr, checks the tree against the budget before
	 * FuncReplaceVisitor walks it, and checks the String the visitor returns before handing it
	 * back.
	 */
	private String runFuncReplaceVisitorPerExpr(String condition, boolean dml_via_sqlstmt, boolean validate_request_resource) {
		CelLexer lexer = new CelLexer(CharStreams.fromString(condition));  
    	CommonTokenStream tokens = new CommonTokenStream(lexer);  
    	CelParser parser = new CelParser(tokens);
		ParseTree tree = parser.expr();
		compilationBudget.validateParseTree(tree);
		FuncReplaceVisitor visitor2 = new FuncReplaceVisitor(dml_via_sqlstmt, validate_request_resource, this.cel_version);
		String replacedCondition = (String) visitor2.visit(tree);
		compilationBudget.validateGeneratedCondition(replacedCondition);
		return replacedCondition;
	}

    /**
     * Rewrites every condition through runFuncReplaceVisitorPerExpr; an exception from any
     * condition propagates before the map is replaced.
     */
    public void runFuncReplaceVisitor() {

		HashMap<String, HashMap<String, String>> path2Action2Condition_new = new HashMap<String, HashMap<String, String>>();

		for (String path : path2Action2Condition.keySet()) {
			if (!path2Action2Condition_new.containsKey(path)) {
				path2Action2Condition_new.put(path, new HashMap<String, String>());
			}
			HashMap<String, String> action2Condition_new = path2Action2Condition_new.get(path);

			HashMap<String, String> action2Condition = path2Action2Condition.get(path);

			for (String action : action2Condition.keySet()) {
				String condition = action2Condition.get(action);
				String condition_new = runFuncReplaceVisitorPerExpr(condition, this.dml_via_sqlstmt, this.validate_request_resource);
				action2Condition_new.put(action, condition_new);
			}
			path2Action2Condition_new.put(path, action2Condition_new);
		}

		path2Action2Condition = path2Action2Condition_new;
    }

	/**
	 * Turns an exists path whose variables are already "$(:n)" placeholders into two literals of
	 * JSON-like arrays, one element per non-empty segment. A placeholder takes entry n-1 of
	 * type_list_2 and field_list_2, and any other segment gives an empty type and itself as field.
	 * With "/users/$(:1)", type ["users"] and field ["_docId"], the result is '["","users"]' and
	 * '["users","_docId"]'.
	 */
	private ArrayList<String> getTypeFieldItemPerExistsPath(String existsPath, ArrayList<String> type_list_2, ArrayList<String> field_list_2) {
		ArrayList<String> type_list_3 = new ArrayList<String>();
		ArrayList<String> field_list_3 = new ArrayList<String>();
		int i;
		String[] existsPathParts = existsPath.split("/");
		for (String part : existsPathParts) {
			if (!part.isEmpty()) {
				if (part.charAt(0) == '$') {
					// Drops the three leading characters "$(:" and the closing ')', so "$(:1)"
					// yields "1".
					String valStr = part.substring(3, part.length() - 1);
					int place_num = Integer.valueOf(valStr); // Obs: place_num starts from 1
					type_list_3.add(type_list_2.get(place_num - 1));
					field_list_3.add(field_list_2.get(place_num - 1));
				} else {
					type_list_3.add("");
					field_list_3.add(part);
				}
			}
		}

		StringBuilder sbType = new StringBuilder();
		StringBuilder sbField = new StringBuilder();

		// When dml_via_sqlstmt is set, each literal is wrapped in doubled single quotes.
		if (this.dml_via_sqlstmt) {
			sbType.append("''[");
			sbField.append("''[");
		} else {
			sbType.append("'[");
			sbField.append("'[");
		}
		for (i = 0; i < type_list_3.size(); i++) {
			sbType.append('"');
			sbType.append(type_list_3.get(i));
			sbType.append('"');
			sbField.append('"');
			sbField.append(field_list_3.get(i));
			sbField.append('"');
			if (i < type_list_3.size() - 1) {
				sbType.append(',');
				sbField.append(',');
			}
		}
		if (this.dml_via_sqlstmt) {
			sbType.append("]''");
			sbField.append("]''");
		} else {
			sbType.append("]'");
			sbField.append("]'");
		}
		
		i = 1; 
		
		ArrayList<String> ret = new ArrayList<String>();
		ret.add(sbType.toString());
		ret.add(sbField.toString());
		
		return ret;
	}

	/**
	 * Handles each "macroName(" call in condition: the argument up to the matching ')' is bound in
	 * local lists, turned into type and field literals, and added as one entry to type_list and
	 * field_list. The call is then replaced by a call with ":n" as its first argument, keeping the
	 * original ')'. With cel_version 2, path "/users/{uid}" and empty lists,
	 * "exists(/users/$(uid))" becomes "BAASSYS.DBMS_BAAS.exists_obaas(:1)".
	 */
	public String createBindVarsByMacros(String path, String condition, ArrayList<String> type_list, ArrayList<String> field_list, String macroName) {
		String regex = macroName + "\\(";
    	Pattern pattern = Pattern.compile(regex);
    	Matcher matcher = pattern.matcher(condition);
    	int startIdx;
    	int lpIdx;
    	int rpIdx;
    	int i; // loop ind var

    	int condition_n = condition.length();
    	// Numbering continues after entries already in the lists, so this can follow other bind
    	// steps.
    	int place_num = type_list.size() + 1; // Obs: place_num starts from 1, a convention
    	while (matcher.find()) {

    	    startIdx = matcher.start();
    	    lpIdx = matcher.end()-1;
    	    rpIdx = -1;
    	    Stack<Integer> st = new Stack<Integer>();
    	    for (i = startIdx; i < condition.length(); i++) {
    	    	if (condition.charAt(i) == ',' && st.size() == 1) {
    	    		// do nothing
    	    	}

    	    	if (condition.charAt(i) == '(' || condition.charAt(i) == ')') {
    	    		if (condition.charAt(i) == '(') {
    	    			st.push(i);
    	    		} else {
    	    			assert !st.empty() : "too many ')'";
    	    			st.pop();
						// '(' and ')' idx has been located
    	    			if (st.empty()) {
        					rpIdx = i;
        					break;
        				}
    	    		}
    	    	}
    	    }

    	    assert rpIdx != -1 : "";

			i = lpIdx;// no actual effect
			i = rpIdx;
    	    String existsPath = condition.substring(lpIdx + 1, rpIdx);
    	    ArrayList<String> type_list_2 = new ArrayList<String>();
        	ArrayList<String> field_list_2 = new ArrayList<String>();

			// Fresh lists number the inner placeholders from 1; they serve only to build the
			// literals and are not added to type_list. Input names are bound first, then "$(name)"
			// path variables.
			existsPath = createBindVarsByInputObjs(existsPath, type_list_2, field_list_2);
			existsPath = createBindVarsByPathPerExpr(path, existsPath, type_list_2, field_list_2, true);

			ArrayList<String> typeField = getTypeFieldItemPerExistsPath(existsPath, type_list_2, field_list_2);
			
			type_list.add(typeField.get(0));
			field_list.add(typeField.get(1));
			i = 1; 
			
    	    if (macroName.equals("exists")) {
    	    	if (this.cel_version == 1) {
    	    		// condition.substring(rpIdx) starts with the call's own ')', which now closes
    	    		// the new call.
    	    		condition = condition.substring(0, startIdx) + "BAASSYS.DBMS_BAAS.exists_obaas_s(:" + String.valueOf(place_num) +
    	                    ", json_object(T.*)" + condition.substring(rpIdx);
    	    	} else {
					condition = condition.substring(0, startIdx) + "BAASSYS.DBMS_BAAS.exists_obaas(:" + String.valueOf(place_num) +
							condition.substring(rpIdx);
				}
				place_num++;
    	    } else if (macroName.equals("get")) {
    	    	condition = condition.substring(0, startIdx) + "BAASSYS.DBMS_BAAS.get_obaas(:" + String.valueOf(place_num) +
            			condition.substring(rpIdx);
    	    	place_num++;
    	    } else {
    	    	assert false: "unsupported cel macro name";
    	    }

    	    // Rescanning from the start is safe: the inserted names are followed by '_', not '(',
    	    // so they do not match the macro pattern again.
    	    matcher = pattern.matcher(condition); 
        	condition_n = condition.length();
    	}

		return condition;
	}

	/**
	 * Replaces each occurrence of the stype's candidate names outside single quotes with ":n",
	 * recording the name as type and any dotted field after it as field. Longer names come first:
	 * with stype 1 and empty lists, "request.resource.data.age > resource.data.age" becomes ":1 >
	 * :2" with fields "age" twice. Handling "resource.data" first would also match inside
	 * "request.resource.data", because '.' before it is a word boundary.
	 */
	public String createBindVarsByInputObjs(String condition, ArrayList<String> type_list, ArrayList<String> field_list) {
		ArrayList<String> candidate_types = new ArrayList<String>();
		if (this.stype == 1 || this.stype == 3) {
			candidate_types.add("request.resource.data");
        	candidate_types.add("resource.data");
        	candidate_types.add("request");
		} else if (this.stype == 2) {
			candidate_types.add("request.resource");
        	candidate_types.add("resource");
        	candidate_types.add("request");
		}

		int condition_n = condition.length();
    	int place_num = type_list.size() + 1; // Obs: place_num starts from 1, a convention
    	for (String candidate_type : candidate_types) {
        	String field = "";
        	Pattern pattern;
        	Matcher matcher;

        	String escapedWord = Pattern.quote(candidate_type);
        	String regex = "\\b" + escapedWord + "\\b";
        	pattern = Pattern.compile(regex);
        	matcher = pattern.matcher(condition);

			int typeBgnIndex;
        	int typeEndIndex;
        	int fldBgnIndex;
			int fldEndIndex;
			String group;
        	while (findOutsideLiterals(matcher, condition)) { 
        	    group = matcher.group();
        	    field = "";
        	    typeBgnIndex = matcher.start();
        	    typeEndIndex = matcher.end();
        	    fldBgnIndex = typeEndIndex + 1;
        	    fldEndIndex = fldBgnIndex;
        	    // Only a '.' directly after the name starts a field, which then runs over letters,
        	    // digits, '_' and '.'; "request.auth.uid" yields type "request" and field
        	    // "auth.uid".
        	    if (fldBgnIndex < condition_n && condition.charAt(typeEndIndex) == '.') {
        	    	while (fldEndIndex < condition_n && (Character.isLetterOrDigit(condition.charAt(fldEndIndex)) ||
        	    			condition.charAt(fldEndIndex) == '_' || condition.charAt(fldEndIndex) == '.')) {
        	    		fldEndIndex ++;
        	    	}
        	    	field = condition.substring(fldBgnIndex, fldEndIndex);
        	    }

        	    type_list.add(candidate_type);
        	    field_list.add(field);

            	if (!field.isEmpty()) {
            		condition = condition.substring(0, typeBgnIndex) + ":" + String.valueOf(place_num) +
                        condition.substring(fldEndIndex);
            	} else {
					if (typeEndIndex == condition_n) {
						condition = condition.substring(0, typeBgnIndex) + ":" + String.valueOf(place_num);
					} else {
						condition = condition.substring(0, typeBgnIndex) + ":" + String.valueOf(place_num) +
								condition.substring(typeEndIndex);
					}
				}

        	    condition_n = condition.length();
        	    
        	    // Restarts from the start of the rewritten text; offsets of the old matcher are
        	    // stale after the splice.
        	    matcher = pattern.matcher(condition); //reset the searching bgn index  
                
            	place_num ++;	
        	}
    	}
		
		return condition;
	}

	/**
	 * stype 1 or 3 binds path variables by collection name; every other value binds them by
	 * segment position.
	 */
	public String createBindVarsByPathPerExpr(String path, String condition, ArrayList<String> type_list, ArrayList<String> field_list, boolean forMacro) {
		if (this.stype == 1 || this.stype == 3) {
			return createBindVarsByPathPerExprForDb(path, condition, type_list, field_list, forMacro);
		} else {
			return createBindVarsByPathPerExprForObj(path, condition, type_list, field_list, forMacro);
		}
	}

	/**
	 * Maps each "{name}" segment to the segment before it, taken as its collection:
	 * "/users/{uid}/posts/{pid}" gives uid to users and pid to posts. Each occurrence of those
	 * names outside single quotes, whole words or "$(name)" when forMacro, then becomes ":n" or
	 * "$(:n)", with the collection as type and "_docId" as field. Without such segments the
	 * condition is returned unchanged.
	 */
	public String createBindVarsByPathPerExprForDb(String path, String condition, ArrayList<String> type_list, ArrayList<String> field_list, boolean forMacro) {
		HashMap<String, String> docIdVar2CollectionName = new HashMap<String, String>();
		String[] pathParts = path.split("/");
		// Starts at 1 because a leading '/' leaves an empty first segment, and index i-1 must
		// exist for the collection name.
		for (int i = 1; i < pathParts.length; i++) {
			String pathPart = pathParts[i];
			// A brace segment whose last three characters are "**}" is not bound.
			if (pathPart.charAt(0) == '{' && pathPart.charAt(pathPart.length()-1) == '}' &&
					(!((pathPart.length() - 3) >= 1 && pathPart.charAt(pathPart.length() - 3) == '*' && (pathPart.length() - 2) >= 1 && pathPart.charAt(pathPart.length() - 2) == '*'))) {
				String docIdVar = pathPart.substring(1, pathPart.length()-1);
				String CollectionName = pathParts[i-1];
				docIdVar2CollectionName.put(docIdVar, CollectionName);
			}
		}

		if (docIdVar2CollectionName.isEmpty()) {
			return condition;
		}

		StringBuilder sb = new StringBuilder();
		for (String docIdVar : docIdVar2CollectionName.keySet()) {
			if (!forMacro) {
				sb.append(docIdVar);
			} else {
				sb.append('\\');
				sb.append('$');
				sb.append('\\');
				sb.append('(');
				sb.append(docIdVar);
				sb.append('\\');
				sb.append(')');
			}
			sb.append('|');
		}

		sb.deleteCharAt(sb.length()-1);
		// In macro mode the "$(name)" text is matched literally, without word boundaries.
		String regex = forMacro ? sb.toString() : "\\b(?:" + sb + ")\\b";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(condition);
		String docIdColName = "_docId";

		String tmpMatched;
		int place_num = type_list.size() + 1;
		while (findOutsideLiterals(matcher, condition)) {
			String docIdVar;
			tmpMatched = matcher.group();
			if (!forMacro) {
				docIdVar = tmpMatched;
			} else {
				// Strips "$(" and ")" to recover the variable name for the map lookup.
				docIdVar = tmpMatched.substring(2, tmpMatched.length() -  1);
			}
			int bgnIdx = matcher.start();
			int endIdx = matcher.end();
			if (!forMacro) {
				condition = condition.substring(0, bgnIdx) + ":" + String.valueOf(place_num) +
						condition.substring(endIdx);
			} else {
				condition = condition.substring(0, bgnIdx) + "$(:" + String.valueOf(place_num) + ")" +
						condition.substring(endIdx);
			}
			place_num ++;
			String collectionName = docIdVar2CollectionName.get(docIdVar);
			type_list.add(collectionName);
			field_list.add(docIdColName);

			matcher = pattern.matcher(condition);
		}

		return condition;
	}

	/**
	 * Works like createBindVarsByPathPerExprForDb, but the type recorded is the variable's segment
	 * position and no "**}" segment is excluded. For "/a/{x}/b/{y}" the segments split as "", "a",
	 * "{x}", "b", "{y}", so x gets 1 and y gets 3.
	 */
	public String createBindVarsByPathPerExprForObj(String path, String condition, ArrayList<String> type_list, ArrayList<String> field_list, boolean forMacro) {
		HashMap<String, Integer> docIdVar2OrderNum = new HashMap<String, Integer>();
		String[] pathParts = path.split("/");
		for (int i = 1; i < pathParts.length; i++) {
			String pathPart = pathParts[i];
			if (pathPart.charAt(0) == '{' && pathPart.charAt(pathPart.length()-1) == '}') {
				String docIdVar = pathPart.substring(1, pathPart.length()-1);
				docIdVar2OrderNum.put(docIdVar, i-1);
			}
		}

		if (docIdVar2OrderNum.isEmpty()) {
			return condition;
		}

		StringBuilder sb = new StringBuilder();
		for (String docIdVar : docIdVar2OrderNum.keySet()) {
			if (!forMacro) {
				sb.append(Pattern.quote(docIdVar));
			} else {
				sb.append('\\');
				sb.append('$');
				sb.append('\\');
				sb.append('(');
				sb.append(Pattern.quote(docIdVar));
				sb.append('\\');
				sb.append(')');
			}
			sb.append('|');
		}

		sb.deleteCharAt(sb.length()-1);
		String regex = forMacro ? sb.toString() : "\\b(?:" + sb + ")\\b";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(condition);
		String docIdColName = "_docId";

		String tmpMatched;
		int place_num = type_list.size() + 1;
		int orderNum = 1;
		while (findOutsideLiterals(matcher, condition)) {
			String docIdVar;
			tmpMatched = matcher.group();
			if (!forMacro) {
				docIdVar = tmpMatched;
			} else {
				docIdVar = tmpMatched.substring(2, tmpMatched.length() -  1);
			}
			int bgnIdx = matcher.start();
			int endIdx = matcher.end();
			if (!forMacro) {
				condition = condition.substring(0, bgnIdx) + ":" + String.valueOf(place_num) +
						condition.substring(endIdx);
			} else {
				condition = condition.substring(0, bgnIdx) + "$(:" + String.valueOf(place_num) + ")" +
						condition.substring(endIdx);
			}
			place_num ++;
			orderNum = docIdVar2OrderNum.get(docIdVar);
			type_list.add(String.valueOf(orderNum));
			field_list.add(docIdColName);
			matcher = pattern.matcher(condition);
		}

		return condition;
	}

    /**
     * Binds every identifier still left after the other steps as ":n" with an empty type and the
     * identifier as field. A copy with the dbms_obaas_rule function prefixes removed is split on
     * commas, parentheses, '=' and whitespace, and tokens that are plain identifiers but not
     * reserved words are kept. With one entry already in the lists, "a = b AND :1 > c" becomes ":2
     * = :3 AND :1 > :4".
     */
    public String createBindVarsFinal(String condition, ArrayList<String> type_list, ArrayList<String> field_list) {
//    	remove specific funcs: dbms_obaas_rule.member_access_obaas / index_obaas / get_obaas
		String condition2 = condition;
    	String regex = "dbms_obaas_rule\\.(member_access_obaas|index_obaas|get_obaas)";
    	Pattern pattern = Pattern.compile(regex);
    	Matcher matcher = pattern.matcher(condition2);
    	while (matcher.find()) {
    	    int startIndex = matcher.start();
    	    int endIndex = matcher.end();
    	    condition2 = condition2.substring(0, startIndex) + condition2.substring(endIndex);
    	    matcher = pattern.matcher(condition2);
    	}

    	regex = "[,()=\\s]+";
		String[] parts = condition2.split(regex);
		
		// separate identifier : identifier_confirmed will be translated to bindVars with place_num
		regex = "^[_a-zA-Z][_a-zA-Z0-9]*$";
		HashSet<String> sqlReservedUpper = new HashSet<String>() {{
    	    add("TRUE");
    	    add("FALSE");

    	    add("AND");
    	    add("OR");
    	    add("NOT");

    	    add("IN");
    	    add("IS");
    	    add("NULL");

			add("TO_CHAR");
			// the SQL functions FuncReplaceVisitor writes without the BAASSYS.DBMS_BAAS. prefix
			add("TO_BOOLEAN");
			add("TO_NUMBER");
			add("ABS");
			add("CEIL");
			add("FLOOR");
			add("ROUND");
			add("SQRT");
			add("POWER");
			add("LOWER");
			add("UPPER");
			add("REPLACE");
			add("TRIM");
			add("REGEXP_LIKE");

			add("JSON_OBJECT");
    	}};
		
    	ArrayList<String> arr = new ArrayList<String>();
    	for (String part : parts) {
    		// Locale.ROOT keeps the case-insensitive reserved-word check independent of the
    		// default locale.
    		String partUpper = part.toUpperCase(Locale.ROOT);
    		if (part.matches(regex) && !sqlReservedUpper.contains(partUpper)) {
    			arr.add(part);
    		}
    	}

    	int place_num = type_list.size() + 1;
		// Each identifier replaces only its first whole-word occurrence outside string literals in
		// condition. The identifiers are
		// taken in order, so a name that appears twice is bound twice, once per occurrence.
		for (String identifier: arr) {
    	    // The identifier needs no quoting in the regex because it passed the identifier
    	    // pattern.
    	    pattern = Pattern.compile("\\b" + identifier + "\\b");
    	    matcher = pattern.matcher(condition);
    	    // A bound occurrence becomes ":n", so the next search for the same name finds its
    	    // following occurrence.
    	    if (findOutsideLiterals(matcher, condition)) {
    	        int startIndex = matcher.start();
    	        int endIndex = matcher.end();
    	        condition = condition.substring(0, startIndex) + ":" + String.valueOf(place_num) + 
    	                condition.substring(endIndex);
    	        place_num ++;
    	        type_list.add("");
        	    field_list.add(identifier);
    	    } else {
				assert false : "must match";
    	    }
    	}

    	return condition;
	}

	/**
	 * Renumbers placeholders 1, 2, 3 in the order they appear and copies each one's entry from
	 * index n-1 of the original lists into the new lists. ":3 = :1" becomes ":1 = :2", with the
	 * new lists holding original entries 2 then 0. A placeholder that appears twice gets two
	 * entries. Numbering starts at 1 whatever the new lists hold, so they must start empty for
	 * numbers to match indices.
	 */
	public String reorderPlaceNum(String condition, ArrayList<String> type_list_org, ArrayList<String> field_list_org, ArrayList<String> type_list_new, ArrayList<String> field_list_new) {
		// Reorder place_num (i.e. 1,2,3,...)
		String regex = ":[0-9]+";
		Pattern pattern = Pattern.compile(":[0-9]+");
		Matcher matcher = pattern.matcher(condition);
		int place_num_org, place_num_new = 1;
		String matchedText;
		String typeItem;
		String fieldItem;
		StringBuilder sb = new StringBuilder();

		while (matcher.find()) {
			matchedText = matcher.group();
			place_num_org = Integer.valueOf(matchedText.substring(1));
			typeItem = type_list_org.get(place_num_org - 1);
			fieldItem = field_list_org.get(place_num_org - 1);
			type_list_new.add(typeItem);
			field_list_new.add(fieldItem);

			int startIndex = matcher.start();
			int endIndex = matcher.end();
			sb.append(condition, 0, startIndex);
			sb.append(':');
			sb.append(String.valueOf(place_num_new));
			// The processed prefix moves into sb, so the new numbers are never read back as old
			// ones.
			condition = condition.substring(endIndex);
			
			matcher = pattern.matcher(condition);

			place_num_new ++;
		}
		
		sb.append(condition);

		return sb.toString();
	}

	/**
	 * Replaces each "{name}" of word characters with "_docId", so "/users/{uid}/posts" becomes
	 * "/users/_docId/posts"; "{x=**}" is left as is because '=' and '*' are not word characters.
	 */
	public String modifyPathWhenWildCardShow(String path) {
		String regex = "\\{(\\w+)\\}";
		Pattern pattern = Pattern.compile("\\{(\\w+)\\}");
		Matcher matcher = pattern.matcher(path);
		while (matcher.find()) {
			String matchedString = matcher.group();
			int startIndex = matcher.start();
			int endIndex = matcher.end();
			if (endIndex < path.length()) {
				path = path.substring(0, startIndex) + "_docId" + path.substring(endIndex);
			} else {
				path = path.substring(0, startIndex) + "_docId";
			}
			matcher = pattern.matcher(path);
		}
		return path;
	}
	
	/**
	 * Moves the matcher to its next match that is not inside a single-quoted literal of text.
	 */
	private static boolean findOutsideLiterals(Matcher matcher, String text) {
		while (matcher.find()) {
			boolean inLiteral = false;
			// Counts single quotes before the match; an odd count means the match lies inside a
			// literal. text must be the string the matcher was built on, or the positions do not
			// correspond.
			for (int i = 0; i < matcher.start(); i++) {
				if (text.charAt(i) == '\'') {
					inLiteral = !inLiteral;
				}
			}
			if (!inLiteral) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Wraps placeholder ":(i+1)" in timestamp_obaas for each list entry whose field is "time", so
	 * numbering must match list positions, as after reorderPlaceNum. The lookahead stops ":1" from
	 * matching the start of ":12". A placeholder is skipped entirely once any wrapped occurrence
	 * of it exists.
	 */
	public String wrapTimestampBindVars(String condition, ArrayList<String> type_list, ArrayList<String> field_list) {
		for (int i = 0; i < field_list.size(); i++) {
			if ("time".equals(field_list.get(i))) {
				String bindVar = ":" + (i + 1);
				if (condition.contains("BAASSYS.DBMS_BAAS.timestamp_obaas(" + bindVar + ")")) {
					continue;
				}
				String wrappedBindVar = "BAASSYS.DBMS_BAAS.timestamp_obaas(" + bindVar + ")";
				condition = condition.replaceAll(Pattern.quote(bindVar) + "(?!\\d)", Matcher.quoteReplacement(wrappedBindVar));
			}
		}
		return condition;
	}
	
	/**
	 * Replaces each "{name=**}" segment with ".*", so "/docs/{rest=**}" becomes "/docs/.*".
	 */
	public String modifyPathWhenWildCardShow_2(String path) {
		String regex = "\\{(\\w+)\\=\\*\\*\\}";
		Pattern pattern = Pattern.compile("\\{(\\w+)\\=\\*\\*\\}");
		Matcher matcher = pattern.matcher(path);
		while (matcher.find()) {
			String matchedString = matcher.group();
			int startIndex = matcher.start();
			int endIndex = matcher.end();
			if (endIndex < path.length()) {
				path = path.substring(0, startIndex) + ".*" + path.substring(endIndex);
			} else {
				path = path.substring(0, startIndex) + ".*";
			}
			matcher = pattern.matcher(path);
		}
		return path;
	}
	
	/**
	 * Holds the state of one expansion run: the user functions now being expanded, innermost last,
	 * and the substitution count. Every enter must be paired with exit, which the expansion code
	 * does with try/finally.
	 */
	private static final class UserFunctionExpansionContext {
		private final ArrayList<String> functionStack = new ArrayList<String>();
		private int substitutions;

		private void enter(String functionName) {
			// Checked before the push, so at most MAX_USER_FUNCTION_STACK_DEPTH frames exist; the
			// message shows the chain including the rejected name, such as "f -> g -> f".
			if (functionStack.size() >= Utility.MAX_USER_FUNCTION_STACK_DEPTH) {
				throw new IllegalArgumentException("user function expansion stack limit exceeded: "
						+ stackPath(functionName));
			}
			functionStack.add(functionName);
		}

		private void exit() {
			functionStack.remove(functionStack.size() - 1);
		}

		private void recordSubstitution() {
			if (substitutions >= Utility.MAX_USER_FUNCTION_SUBSTITUTIONS) {
				throw new IllegalArgumentException("user function expansion substitution limit exceeded: "
						+ stackPath(null));
			}
			substitutions++;
		}

		private void verifyExpandedLength(String condition) {
			if (condition.length() > Utility.MAX_USER_FUNCTION_EXPANDED_LENGTH) {
				throw new IllegalArgumentException("user function expanded expression length exceeded: "
						+ condition.length() + " > " + Utility.MAX_USER_FUNCTION_EXPANDED_LENGTH);
			}
		}

		/**
		 * Joins the stack with " -> " and appends nextFunctionName when it is not null.
		 */
		private String stackPath(String nextFunctionName) {
			StringBuilder sb = new StringBuilder();
			for (String functionName : functionStack) {
				if (sb.length() > 0) {
					sb.append(" -> ");
				}
				sb.append(functionName);
			}
			if (nextFunctionName != null) {
				if (sb.length() > 0) {
					sb.append(" -> ");
				}
				sb.append(nextFunctionName);
			}
			return sb.toString();
		}
	}
}
