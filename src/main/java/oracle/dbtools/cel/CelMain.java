/*
 * Drives a CEL rules source through three stages and reports each one as a HashMap holding a
 * "status" code, a "msg" string and a payload. runParser lexes and parses the text into a tree,
 * runVisitors turns that tree into a per-path map of action objects, and execDMLs writes that map
 * through a caller-supplied JDBC connection. Callers pass the tree from the first stage into the
 * second, and the second stage's "path2actionObj" into the third, checking for status 200 in
 * between. Both parsing stages detect errors by briefly redirecting the JVM-wide System.err into a
 * buffer, and a compilation budget enforces complexity limits along the way.
 */
package oracle.dbtools.cel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Objects;

import oracle.dbtools.baas.authz.regex.RegexSafetyValidator;
import oracle.dbtools.plugin.api.logging.Log;

import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.tree.ParseTree;

public class CelMain {
    /**
     * Holds the complexity limits, checked after parsing, after user functions are extracted, and
     * after each rewrite of the generated conditions. It can be injected through the
     * package-private constructor and is never null.
     */
    private final CelCompilationBudget compilationBudget;
    /**
     * Only exception messages that start with this text are passed to callers word for word; see
     * safeCelDiagnostic.
     */
    private static final String CEL_COMPLEXITY_LIMIT_EXCEEDED_PREFIX = "CEL rule complexity limit exceeded: ";
    /**
     * System.err is global to the JVM, so every redirect in this class holds this static lock.
     * Without it, two concurrent calls could capture each other's error output or restore the
     * wrong stream.
     */
    private static final Object STDERR_LOCK = new Object();

    public CelMain() {
        this(CelCompilationBudget.defaultBudget());
    }

    CelMain(CelCompilationBudget compilationBudget) {
        this.compilationBudget = Objects.requireNonNull(compilationBudget, "compilationBudget");
    }


    public HashMap<String, Object> runParser(String celStr) throws IOException{
        HashMap<String, Object> retMap = new HashMap<String, Object>();
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        synchronized (STDERR_LOCK) {
        PrintStream originalErr = System.err;

        // ANTLR's default console error listener prints syntax errors to System.err, so
        // redirecting it into outputStream turns any reported error into a non-empty buffer. The
        // inner finally restores the original stream before this PrintStream is closed.
        try(// redirect the error message of Antlr
            PrintStream printStream = new PrintStream(outputStream)){
            ParseTree tree;
            try {
                System.setErr(printStream);

                CelLexer lexer = new CelLexer(CharStreams.fromString(celStr));
                CommonTokenStream tokens = new CommonTokenStream(lexer);
                CelParser parser = new CelParser(tokens);
                tree = parser.rulesFile();

                String errMsg = outputStream.toString();
                // An empty buffer is the only success signal. The tree is then checked against the
                // budget, which throws on overflow, and that exception lands in the catch below
                // with status 401.
                if (errMsg.length() == 0) {
                    // no grammar errors reported
                    compilationBudget.validateParseTree(tree);
                    retMap.put("status", 200);
                    retMap.put("msg", "");
                    retMap.put("tree", tree);
                }
                else {
                    // grammar errors
                    retMap.put("status", 401);
                    retMap.put("msg", CelMessages.RULE_PARSE_ERROR);
                    retMap.put("tree", null);
                }
            } catch (Exception e) {
                // grammar error or any other error
                retMap.put("status", 401);
                // Only complexity-limit messages get through here. Any other exception, including
                // a budget failure worded differently, is reported with the generic invalid-rule
                // text.
                retMap.put("msg", safeCelDiagnostic(e));
                retMap.put("tree", null);
            } finally {
                // redirect stderr back
                System.setErr(originalErr);
            }
        }
        }

        return retMap;
    }

    /**
     * Runs extraction, then user-function expansion when any functions exist, then function
     * replacement, then action-object generation, with budget checks between the steps. Success
     * gives status 200 with "path2actionObj". An unsafe regex gives 400 with the exception's own
     * message, and every other failure gives 401 with "path2actionObj" set to null.
     */
    public HashMap<String, Object> runVisitors(ParseTree tree, int stype, boolean dml_via_sqlstmt, boolean validate_request_resource, Log logger) throws IOException{
        HashMap<String, Object> retMap = new HashMap<String, Object>();
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        synchronized (STDERR_LOCK) {
        PrintStream originalErr = System.err;

        HashMap<String, HashMap<String, String>> path2actionObj;

        try (PrintStream printStream = new PrintStream(outputStream)) {
            try {
                System.setErr(printStream);
                ExtractVisitor visitor1 = new ExtractVisitor();
                visitor1.visit(tree);

                // ExtractVisitor reports invalid actions by printing to System.err rather than
                // throwing, so the captured buffer is checked before any further work is done.
                String errMsg = outputStream.toString();
                if (errMsg.length() > 0) {
                    // error from extract-visitor
                    retMap.put("status", 401);
                    retMap.put("msg", CelMessages.RULE_PARSE_ERROR);
                    retMap.put("path2actionObj", null);
                    return retMap;
                }
                // The user-function count is checked before Utility is built and asked to expand
                // the functions, so an oversized dictionary is rejected first.
                compilationBudget.validateUserFunctionDefinitions(visitor1.usrFuncDict.size());

                Utility util = new Utility(visitor1.path2Action2Condition, visitor1.usrFuncDict, visitor1.cel_version, stype, dml_via_sqlstmt, validate_request_resource, compilationBudget);
                if (!visitor1.usrFuncDict.isEmpty()) {
                    util.expandUsrFunc();
                    // Conditions are checked right after expansion and again after
                    // runFuncReplaceVisitor, so growth from either rewrite is caught at the step
                    // that caused it.
                    compilationBudget.validateGeneratedConditions(util.path2Action2Condition);
                }

                util.runFuncReplaceVisitor();
                compilationBudget.validateGeneratedConditions(util.path2Action2Condition);

                // check error again
                errMsg = outputStream.toString();
                // The buffer is not cleared here, but it was empty after extraction, so any text
                // now comes from the Utility steps.
                if (errMsg.length() > 0) {
                    // error from Utility
                    retMap.put("status", 401);
                    retMap.put("msg", CelMessages.RULE_PARSE_ERROR);
                    retMap.put("path2actionObj", null);
                    return retMap;
                }

                CelActionObjGen gen = new CelActionObjGen(util, logger);
                path2actionObj = gen.genPath2ActionObj(logger);
            } catch (RegexSafetyValidator.UnsafeRegexException e) {
                // distinct status for unsafe regex, separate from generic parse failures (401)
                retMap.put("status", 400);
                retMap.put("msg", e.getMessage());
                retMap.put("path2actionObj", null);
                return retMap;
            } catch (Exception e) {
                // any other error
                retMap.put("status", 401);
                retMap.put("msg", safeCelDiagnostic(e));
                retMap.put("path2actionObj", null);
                return retMap;
            } finally {
                // redirect stderr back
                System.setErr(originalErr);
            }
        }
        // Reached only when generation finishes without throwing. The early returns above still
        // pass through the finally, so System.err is restored on every path.
        retMap.put("status", 200);
        retMap.put("msg", "");
        retMap.put("path2actionObj", path2actionObj);
        return retMap;
        }
    }

    /**
     * Replaces the stored rules for one project and stype. It deletes the existing rules, inserts
     * the new action objects, and only for stype values of 2 or less also runs execConsoleCel with
     * ruleStr. Each DAO call returns its own map, which replaces retMap, and the first non-200
     * status is returned as it is.
     */
    public HashMap<String, Object> execDMLs(Connection con, String projectId, 
        int stype, HashMap<String, HashMap<String, String>> path2actionObj, 
        String ruleStr, Log logger) throws IOException {
        
        HashMap<String, Object> retMap = new HashMap<String, Object>();
        
        try {
            CelDAO dao = new CelDAO(logger);
            retMap = dao.execSecRuleDel(con, projectId, stype);
            // A map without "status" unboxes null and throws; the catch below turns that into a
            // 401.
            if ((Integer)retMap.get("status") != 200) {
                // error
                return retMap;
            }

            retMap = dao.execSecRuleIns(con, projectId, stype, path2actionObj);
            if ((Integer)retMap.get("status") != 200) {
                // error
                return retMap;
            }

            if (stype <= 2) {
                retMap = dao.execConsoleCel(con, projectId, stype, 1, ruleStr);
            }

        } catch(Exception e) {
            // The catch writes into whichever map the last DAO call returned, so any other keys
            // that call set stay in the result.
            retMap.put("status", 401);
            retMap.put("msg", CelMessages.ADD_SECURITY_RULE_FAILED);
        }
        
        return retMap;
    }

    /**
     * Maps an exception to a message for the caller. Complexity-limit messages pass through
     * unchanged, while a null message or any other message becomes RULE_PARSE_ERROR, so raw parser
     * or runtime details are not returned.
     */
    private static String safeCelDiagnostic(Exception e) {
        String message = e.getMessage();
        if (message != null && message.startsWith(CEL_COMPLEXITY_LIMIT_EXCEEDED_PREFIX)) {
            return message;
        }
        return CelMessages.RULE_PARSE_ERROR;
    }
}
