/*
 * Turns a parsed CEL rule into one PL/SQL expression string, visiting from visitExpr down through
 * the OR, AND, relation, addition and multiplication levels to visitMember. Each left-recursive
 * level is flattened with a loop and then rebuilt left to right. Member chains thread the text
 * built so far as the receiver into field access, index, slice and member-function steps. Function
 * names are looked up in cel2plFuncName, and an unknown name throws. Regex patterns passed to
 * matches are decoded and checked by RegexSafetyValidator. The isListLit flag is set by
 * visitListLit and read by visitStringLit, so a string literal is emitted differently when it sits
 * inside a list literal.
 */
package oracle.dbtools.cel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import oracle.dbtools.baas.authz.regex.RegexSafetyValidator;

import org.antlr.v4.runtime.tree.TerminalNode;

// Translates a CEL parse tree into a PL/SQL expression string.
public class FuncReplaceVisitor extends CelBaseVisitor<Object> {
    /**
     * When true, every quote this class emits itself is doubled ('' instead of '), the SQL escape
     * for a quote inside a quoted string; the same flag is passed to CelStringLiterals.
     */
    private final boolean dml_via_sqlstmt;
    /**
     * Enables the request/resource prefix checks in visitMember; a failed check only prints to
     * stderr and never stops translation.
     */
    private final boolean validate_request_resource;
    /**
     * Only the value 1 changes output: it wraps operands whose text starts with "resource" in
     * to_char(...) for in, +, index and slice.
     */
    private final int cel_version;
    /**
     * Fixed at 1, which satisfies the stype test in visitMember, so the request/resource checks
     * depend only on validate_request_resource.
     */
    private final int stype = 1;
    /**
     * CEL function name to PL/SQL function name; both visitFuncCall overloads throw
     * IllegalArgumentException for any name missing here.
     */
    private final HashMap<String, String> cel2plFuncName;
    /**
     * True only while the elements of a list literal are being visited; visitListLit saves and
     * restores it, so nested lists leave the outer value intact.
     */
    private boolean isListLit = false;
    /**
     * Member-function names that, when called with no arguments, become timestamp_obaas(base,
     * 'name') calls instead of a table lookup.
     */
    private final ArrayList<String> timestampMembers = new ArrayList<>(Arrays.asList(
        "date", "day", "dayOfWeek", "dayOfYear", "hours", "minutes", "nanos", "seconds",
        "time", "toMillis", "year", "month"
    ));

    public FuncReplaceVisitor(boolean dml_via_sqlstmt, boolean validate_request_resource, int cel_version) {
        this.dml_via_sqlstmt = dml_via_sqlstmt;
        this.validate_request_resource = validate_request_resource;
        this.cel_version = cel_version;
        // Built with an anonymous HashMap subclass initializer. hasAll, hasOnly and hasAny all map
        // to has_obaas; the member-call overload tells them apart by appending the CEL name as a
        // last argument.
        cel2plFuncName = new HashMap<>() {{
            put("bool", "to_boolean");
            put("int", "to_number");
            put("string", "to_char");
            put("Timestamp", "BAASSYS.DBMS_BAAS.timestamp_obaas");
            //math funcs
            put("abs", "ABS");
            put("ceil", "CEIL");
            put("floor", "floor");
            put("round", "round");
            put("sqrt", "sqrt");
            put("pow", "power");
            put("lower", "lower"); // string lower case
            put("upper", "upper"); // string upper case
            put("replace", "replace"); // string search or replace
            put("size", "BAASSYS.DBMS_BAAS.size_obaas"); // size of the object
            put("trim", "trim"); // trim the string
            put("matches", "REGEXP_LIKE");
            put("split", "BAASSYS.DBMS_BAAS.split_obaas");
            put("concat", "BAASSYS.DBMS_BAAS.concat_obaas");
            put("hasAll", "BAASSYS.DBMS_BAAS.has_obaas");
            put("hasOnly", "BAASSYS.DBMS_BAAS.has_obaas");
            put("hasAny", "BAASSYS.DBMS_BAAS.has_obaas");
            put("keys", "BAASSYS.DBMS_BAAS.get_obj");
        }};
    }

    // expr
    //     : NOT? logicExprOr
    @Override
    public Object visitExpr(CelParser.ExprContext ctx) {
        // The NOT token applies to the whole OR chain, so the chain is wrapped in parentheses
        // before NOT is prepended, e.g. NOT (a OR b).
        String logicExprOrStr = (String) visitLogicExprOr(ctx.logicExprOr());
        if (ctx.NOT() != null) {
            return "NOT (" + logicExprOrStr + ")";
        } else {
            return logicExprOrStr;
        }
    }

    // logicExprOr
    //     : left=logicExprOr op=OR right=logicExprAnd
    //     | logicExprAnd
    //     ;
    @Override
    public Object visitLogicExprOr(CelParser.LogicExprOrContext ctx) {
        // The tree for a OR b OR c is ((a OR b) OR c), so the loop collects c, then b, and stops
        // at the leaf a; walking the list backwards restores a OR b OR c.
        ArrayList<CelParser.LogicExprAndContext> expressions = new ArrayList<>();

        CelParser.LogicExprOrContext current = ctx;
        while (current != null && current.getChildCount() == 3) {
            expressions.add(current.right);
            current = current.left;
        }
        // A node with any child count other than 1 or 3 falls through and returns the raw source
        // text untranslated.
        if (current != null && current.getChildCount() == 1) {
            expressions.add(current.logicExprAnd());
            StringBuilder builder = new StringBuilder();
            for (int i = expressions.size() - 1; i >= 0; --i) {
                if (builder.length() > 0) {
                    builder.append(" OR ");
                }
                builder.append(visit(expressions.get(i)));
            }
            return builder.toString();
        }
        return ctx.getText();
    }
    // logicExprAnd
    //     : left=logicExprAnd op=AND right=relation
    //     | relation
    //     ;
    @Override public Object visitLogicExprAnd(CelParser.LogicExprAndContext ctx) {
        // Same flattening as visitLogicExprOr: right operands are gathered while walking left,
        // then emitted in reverse and joined with AND.
        ArrayList<CelParser.RelationContext> relations = new ArrayList<>();

        CelParser.LogicExprAndContext current = ctx;
        while (current != null && current.getChildCount() == 3) {
            relations.add(current.right);
            current = current.left;
        }
        if (current != null && current.getChildCount() == 1) {
            relations.add(current.relation());
            StringBuilder builder = new StringBuilder();
            for (int i = relations.size() - 1; i >= 0; --i) {
                if (builder.length() > 0) {
                    builder.append(" AND ");
                }
                builder.append(visit(relations.get(i)));
            }
            return builder.toString();
        }
        return ctx.getText();
    }

    // relation
    //         : left=relation op=('<' | '<=' | '>=' | '>' | '==' | '!=' | 'in') right=addition
    //         | addition
    //         ;
    @Override public Object visitRelation(CelParser.RelationContext ctx) {
        // additions and operators are filled in step, so operators.get(i) is the operator between
        // additions[i+1] and additions[i]. For a < b == c this gives additions [c, b, a] and
        // operators [==, <], which rebuilds as "a < b = c".
        ArrayList<CelParser.AdditionContext> additions = new ArrayList<>();
        ArrayList<String> operators = new ArrayList<>();

        CelParser.RelationContext current = ctx;
        while (current != null && current.getChildCount() == 3) {
            additions.add(current.right);
            operators.add(current.op.getText());
            current = current.left;
        }
        if (current != null && current.getChildCount() == 1) {
            additions.add(current.addition());
            // Starts from the leftmost operand, stored last, and folds each operator to its right
            // into relationStr.
            String relationStr = (String) visit(additions.get(additions.size() - 1));
            for (int i = additions.size() - 2; i >= 0; --i) {
                String op = operators.get(i);
                String left_str = relationStr;
                String right_str = (String) visit(additions.get(i));
                // handle in operator
                if (!op.equals("in")) {
                    // A literal null on the right turns == into IS null and != into IS NOT null,
                    // since SQL = with null never matches; other operators keep null as is, e.g. x
                    // < null.
                    if (right_str.equals("null")) {
                        if (op.equals("==")) {
                            relationStr = left_str + " IS null";
                        }
                        else if (op.equals("!=")) {
                            relationStr = left_str + " IS NOT null";
                        }
                        else {
                            relationStr = left_str + " " + op + " " + right_str;
                        }
                    }
                    else {
                        if (op.equals("==")) {
                            relationStr = left_str + " = " + right_str;
                        }
                        else {
                            relationStr = left_str + " " + op + " " + right_str;
                        }
                    }
                }
                else {
                    // For version 1, an operand whose text starts with "resource" is converted
                    // with to_char before being passed to in_obaas; anything that was already
                    // wrapped starts with another name and is left alone.
                    if (cel_version == 1) {
                        if (left_str.startsWith("resource")) {
                            left_str = "to_char(" + left_str + ")";
                        }
                        if (right_str.startsWith("resource")) {
                            right_str = "to_char(" + right_str + ")";
                        }
                    }
                    // in becomes a function call with the left value first, e.g. a in L gives
                    // in_obaas(a, L); a chain nests, so the earlier result becomes the left
                    // argument.
                    relationStr = "BAASSYS.DBMS_BAAS.in_obaas(" +  left_str + ", " + right_str + ")";
                }
            }
            return relationStr;
        }
        return ctx.getText();
    }
    // addition
    //         : left=addition op=('+' | '-') right=multiplication
    //         | multiplication
    //         ;
    @Override public Object visitAddition(CelParser.AdditionContext ctx) {
        ArrayList<CelParser.MultiplicationContext> multiplications = new ArrayList<>();
        ArrayList<String> operators = new ArrayList<>();

        CelParser.AdditionContext current = ctx;
        while (current != null && current.getChildCount() == 3) {
            multiplications.add(current.right);
            operators.add(current.op.getText());
            current = current.left;
        }
        if (current != null && current.getChildCount() == 1) {
            multiplications.add(current.multiplication());
            // Folding from the leftmost operand makes a + b + c become add_obaas(add_obaas(a, b),
            // c). A minus stays a plain infix operator.
            String additionStr = (String) visit(multiplications.get(multiplications.size() - 1));
            for (int i = multiplications.size() - 2; i >= 0; --i) {
                String left_str = additionStr;
                String right_str = (String) visit(multiplications.get(i));
                String op = operators.get(i);
                if (op.equals("+")) {
                    if (cel_version == 1) {
                        if (left_str.startsWith("resource")) {
                            left_str = "to_char(" + left_str + ")";
                        }
                        if (right_str.startsWith("resource")) {
                            right_str = "to_char(" + right_str + ")";
                        }
                    }
                    additionStr = "BAASSYS.DBMS_BAAS.add_obaas(" +  left_str + ", " + right_str + ")";
                }
                else {
                    additionStr = left_str + " " + op + " " + right_str;
                }
            }
            return additionStr;
        }
        return ctx.getText();
    }

    // multiplication
    //         : left=multiplication op=('*' | '/' | '%') right=member
    //         | member
    //         ;
    @Override public Object visitMultiplication(CelParser.MultiplicationContext ctx) {
        ArrayList<CelParser.MemberContext> members = new ArrayList<>();
        ArrayList<String> operators = new ArrayList<>();

        CelParser.MultiplicationContext current = ctx;
        while (current != null && current.getChildCount() == 3) {
            members.add(current.right);
            operators.add(current.op.getText());
            current = current.left;
        }
        if (current != null && current.getChildCount() == 1) {
            members.add(current.member());
            // Operands are visited with visitMember directly, and every operator, including %, is
            // copied as written between them.
            String multiplicationStr = (String) visitMember(members.get(members.size() - 1));
            for (int i = members.size() - 2; i >= 0; --i) {
                Object right_str = visitMember(members.get(i));
                String op = operators.get(i);
                multiplicationStr = multiplicationStr + " " + op + " " + right_str;
            }
            return multiplicationStr;
        }
        return ctx.getText();
    }

    /**
     * Accepts memberStr if it starts with any listed prefix. Prefixes are tried longest first; the
     * first match returns, e.g. "request.auth.token.email" matches "request.auth.token". With no
     * match the text is only printed to stderr and the caller carries on.
     */
    private void validateRequestCtxForDb(String memberStr) {
        ArrayList<String> prefixArr = new ArrayList<String>(Arrays.asList("request.auth", "request.auth.uid", 
        "request.auth.token", "request.auth.token.user_id", "request.auth.token.user_displayname", 
        "request.auth.token.user_phonenumber", "request.auth.token.sub", "request.auth.token.iss", 
        "request.auth.token.iat", "request.auth.token.exp", "request.auth.token.idp_name", 
        "request.auth.token.idp_type", "request.auth.token.email_verified", "request.method", 
        "request.path", "request.query", "request.resource", "request.resource.__name__", 
        "request.resource.data", "request.resource.id", "request.time"));
        prefixArr.sort(Comparator.comparingInt(String::length).reversed());
        for(String prefix : prefixArr) {
            if (memberStr.startsWith(prefix)) {
                return; 
            } 
        }
        System.err.println("invalid object: " + memberStr);
    }

    /**
     * Same check for resource paths against three prefixes; for example "resource.data.owner"
     * passes, while "resource.other" is printed as invalid.
     */
    private void validateResourceCtxForDb(String memberStr) {
        ArrayList<String> prefixArr = new ArrayList<String>(Arrays.asList("resource.__name__", 
        "resource.data", "resource.id"));
        prefixArr.sort(Comparator.comparingInt(String::length).reversed());
        for(String prefix : prefixArr) {
            if (memberStr.startsWith(prefix))
                return;
        }
        System.err.println("invalid object: " + memberStr);
    }

    @Override
    public Object visitMember(CelParser.MemberContext ctx) {
        // The check below uses the full source text of the member, postfix steps included, so the
        // prefix test sees the whole path.
        String s = ctx.getText();
        int childCount = ctx.getChildCount();
        ctx.getChild(childCount - 1);
        ctx.getRuleIndex();
        // request/resource objects are only checked for stype 1 and 3
        if (stype == 1 || stype == 3) {
            if (validate_request_resource) {
                if (s.startsWith("request")) {
                    validateRequestCtxForDb(s);
                }
                if (s.startsWith("resource")) {
                    validateResourceCtxForDb(s);
                }
            }
        }

        // A single child is dispatched by its type: a bare token such as a number, null or bool is
        // copied as text, and the other kinds go to their own visit methods.
        if (childCount == 1) {
            if (ctx.getChild(0) instanceof TerminalNode) {
                TerminalNode lit_node = (TerminalNode) ctx.getChild(0);
               
                return ctx.getText();
            } else if (ctx.getChild(0) instanceof CelParser.StringLitContext) {
                return visitStringLit(ctx.stringLit());
            } else if (ctx.getChild(0) instanceof CelParser.ListLitContext) {
                return visitListLit(ctx.listLit());
            } else if (ctx.getChild(0) instanceof CelParser.FuncCallContext){
                return visitFuncCall(ctx.funcCall());
            } else if (ctx.getChild(0) instanceof CelParser.LongIdentifierContext) {
                return visitLongIdentifier(ctx.longIdentifier());
            }
        }

        // stringLit | listLit
        if ((ctx.getChild(0) instanceof CelParser.StringLitContext || ctx.getChild(0) instanceof CelParser.ListLitContext) 
            && childCount > 1) {
            int childCnt = ctx.getChildCount();
            // A literal followed by postfix steps: the literal is emitted first, and each step
            // then wraps the current text, e.g. "a,b".split(",") gives split_obaas(<lit>,<lit>).
            String currIdentifier = ctx.stringLit() != null ? visitStringLit(ctx.stringLit()) : visitListLit(ctx.listLit());
            for (int i = 1; i < childCnt; i++) {
                // memFuncCall
                if (ctx.getChild(i) instanceof CelParser.MemFuncCallContext) {
                    currIdentifier = (String) visitFuncCall(((CelParser.MemFuncCallContext)ctx.getChild(i)).funcCall(), currIdentifier);
                }
                // index accessor
                else if (ctx.getChild(i) instanceof CelParser.IndexAccessContext) {
                    currIdentifier = visitIndexAccess(((CelParser.IndexAccessContext)ctx.getChild(i)), currIdentifier);
                }
                // slice accessor
                else if (ctx.getChild(i) instanceof CelParser.SliceAccessContext) {
                    currIdentifier = visitSliceAccess(((CelParser.SliceAccessContext)ctx.getChild(i)), currIdentifier);
                }
            }
            return currIdentifier;
        }

        // A nested member followed by steps: the inner member is translated recursively, then each
        // step wraps it, so x.f.g gives get_obj(get_obj(x, f), g). A timestamp base with a field
        // access is printed as invalid, but is still translated the same way.
        if (ctx.getChild(0) instanceof CelParser.MemberContext && childCount > 1) {
            String currIdentifier = (String) visitMember((CelParser.MemberContext) ctx.getChild(0));
            for (int i = 1; i < childCount; ++i) {
                if (ctx.getChild(i) instanceof CelParser.MemAccessContext) {
                    String memberName = ctx.getChild(i).getText().substring(1); 
                    if (isTimestampBase(currIdentifier)) {
                        System.err.println("invalid object: " + currIdentifier + "." + memberName);
                        currIdentifier = visitMemAccess((CelParser.MemAccessContext) ctx.getChild(i), currIdentifier);
                    }
                    else {
                        currIdentifier = visitMemAccess((CelParser.MemAccessContext) ctx.getChild(i), currIdentifier);
                    }
                }
                else if (ctx.getChild(i) instanceof CelParser.MemFuncCallContext) {
                    currIdentifier = (String)visitFuncCall(((CelParser.MemFuncCallContext)ctx.getChild(i)).funcCall(), currIdentifier);
                }
                else if (ctx.getChild(i) instanceof CelParser.IndexAccessContext) {
                    currIdentifier = visitIndexAccess(((CelParser.IndexAccessContext)ctx.getChild(i)), currIdentifier);
                }
                else if (ctx.getChild(i) instanceof CelParser.SliceAccessContext) {
                    currIdentifier = visitSliceAccess(((CelParser.SliceAccessContext)ctx.getChild(i)), currIdentifier);
                }
            }
            return currIdentifier;
        }

        // FuncCallContext
        if (ctx.getChild(0) instanceof CelParser.FuncCallContext && childCount > 1) {
            String currIdentifier = (String) visitFuncCall(ctx.funcCall());
            for (int i = 1; i < childCount; ++i) {
                if (ctx.getChild(i) instanceof CelParser.MemAccessContext) {
                    String memberName = ctx.getChild(i).getText().substring(1); 
                    if (isTimestampBase(currIdentifier)) {
                        System.err.println("invalid object: " + currIdentifier + "." + memberName);
                        currIdentifier = visitMemAccess((CelParser.MemAccessContext) ctx.getChild(i), currIdentifier);
                    }
                    else {
                        currIdentifier = visitMemAccess((CelParser.MemAccessContext) ctx.getChild(i), currIdentifier);
                    }
                }
                else if (ctx.getChild(i) instanceof CelParser.MemFuncCallContext) {
                    currIdentifier = (String)visitFuncCall(((CelParser.MemFuncCallContext)ctx.getChild(i)).funcCall(), currIdentifier);
                }
                else if (ctx.getChild(i) instanceof CelParser.IndexAccessContext) {
                    currIdentifier = visitIndexAccess(((CelParser.IndexAccessContext)ctx.getChild(i)), currIdentifier);
                }
                else if (ctx.getChild(i) instanceof CelParser.SliceAccessContext) {
                    currIdentifier = visitSliceAccess(((CelParser.SliceAccessContext)ctx.getChild(i)), currIdentifier);
                }
            }
            return currIdentifier;
        }

        // LPAREN logicExprOr RPAREN 
        if (ctx.LPAREN() != null && ctx.RPAREN() != null) {       
            // A parenthesized group keeps its parentheses in the output; a NOT here applies to the
            // whole group, e.g. NOT (a AND b).
            String retStr = "(" + visitLogicExprOr(ctx.logicExprOr()) + ")";
            if (ctx.NOT() != null) {
                retStr = "NOT " + retStr; 
            }
            return retStr;
        }
        return ctx.getText();
    }

    @Override
    public String visitStringLit(CelParser.StringLitContext ctx) {
        String orgStr = ctx.getText();
        // Inside a list literal the element form is used, since the list itself is emitted as one
        // quoted string and its elements must fit inside it.
        if (!isListLit) {
            return CelStringLiterals.emitRuleStringLiteral(orgStr, dml_via_sqlstmt);
        }
        else {
            return CelStringLiterals.emitListStringElement(orgStr, dml_via_sqlstmt);
        }
    }
    
    @Override
    public String visitListLit(CelParser.ListLitContext ctx) {
        // Saves the caller's flag so that a nested list, when it finishes, restores true rather
        // than false for the rest of the outer list.
        boolean outerListLit = isListLit;
        isListLit = true;
        ArrayList<String> argList = new ArrayList<>();
        if (ctx.exprList() != null) {
            argList = visitExprList(ctx.exprList());
        }
        StringBuilder sb = new StringBuilder();
        // The whole list becomes one quoted string literal: [1,"a"] gives '[1,<element>]', or
        // ''[...]'' when quotes are doubled; an empty list gives '[]'.
        if (dml_via_sqlstmt) {
            sb.append("''");
        }
        else {
            sb.append("'");
        }
        sb.append("[");
        for (String arg : argList) {
            sb.append(arg);
            sb.append(',');
        }
        //delete the last ','
        if (!argList.isEmpty()) {
            sb.deleteCharAt(sb.length() - 1);
        }
        sb.append("]");
        if (dml_via_sqlstmt) {
            sb.append("''");
        }
        else {
            sb.append("'");
        }
        isListLit = outerListLit;
        return sb.toString();
    }

    @Override
    public String visitLongIdentifier(CelParser.LongIdentifierContext ctx) {
        // the input is just IDENTIFIER, return
        if (ctx.indexAccess() == null && ctx.sliceAccess() == null && ctx.memFuncCall() == null) {
            return ctx.getText();
        }
        // math.xxx(...) is emitted as a plain function call
        if (ctx.IDENTIFIER().getText().equals("math")) {
            Object tmp = visitFuncCall(ctx.memFuncCall(0).funcCall());
            return (String)tmp;
        }

        int childCnt = ctx.getChildCount();
        String currIdentifier = ctx.IDENTIFIER().getText();
        // Unlike visitMember chains, a dot access here is appended as plain text, so a.b[0] gives
        // index_obaas(a.b, 0, -1) and not a get_obj call.
        for (int i = 1; i < childCnt; i++) {
            if (ctx.getChild(i) instanceof CelParser.MemAccessContext) {
                String memberName = ctx.getChild(i).getText().substring(1); 
                if (isTimestampBase(currIdentifier)) {
                    System.err.println("invalid object: " + currIdentifier + "." + memberName);
                    currIdentifier +=  ctx.getChild(i).getText();
                }
                else {
                    currIdentifier +=  ctx.getChild(i).getText();
                }
            }
            // memFuncCall
            else if (ctx.getChild(i) instanceof CelParser.MemFuncCallContext) { 
                currIdentifier = (String)visitFuncCall(((CelParser.MemFuncCallContext)ctx.getChild(i)).funcCall(), currIdentifier);
            } 
            // index accessor
            else if (ctx.getChild(i) instanceof CelParser.IndexAccessContext) {
                currIdentifier = visitIndexAccess(((CelParser.IndexAccessContext)ctx.getChild(i)), currIdentifier);
            }
            // slice accessor
            else if (ctx.getChild(i) instanceof CelParser.SliceAccessContext) {
                currIdentifier = visitSliceAccess(((CelParser.SliceAccessContext)ctx.getChild(i)), currIdentifier);
            }
        }
        return currIdentifier;
    }

    //memAccess
    // : D IDENTIFIER                                                 # MemAccess
    private String visitMemAccess(CelParser.MemAccessContext ctx, String identifierStr) {
        //get identifier
        String arg = ctx.IDENTIFIER().getText();
        // The field name is emitted unquoted, exactly as the IDENTIFIER token text appears.
        return "BAASSYS.DBMS_BAAS.get_obj(" + identifierStr  + ", " + arg + ")";
    }
    
    //indexAccess 
    //         : '[' addition ']'
    //         ;
    private String visitIndexAccess(CelParser.IndexAccessContext ctx, String identifierStr) {
        // A single index is expressed as index_obaas with -1 as the third argument, e.g. l[2]
        // gives index_obaas(l, 2, -1); a slice uses the same function with a real end argument.
        String arg1 = (String)visit(ctx.addition());
        String idStr;
        String ret_str;
        // Only a base that still starts with "resource" is wrapped, so in resource.data[0][1] only
        // the innermost base gets to_char; the outer index sees text starting with BAASSYS.
        if (cel_version == 1) {
            if (identifierStr.startsWith("resource")) {
                idStr = "to_char(" + identifierStr + ")";
            } else {
                idStr = identifierStr;
            }
        
            ret_str = "BAASSYS.DBMS_BAAS.index_obaas(" + idStr  + ", " + arg1 + ", -1)";
        } else {
            ret_str = "BAASSYS.DBMS_BAAS.index_obaas(" + identifierStr  + ", " + arg1 + ", -1)";
        }
        return ret_str;
    }
    
    private String visitSliceAccess(CelParser.SliceAccessContext ctx, String identifierStr) {
        // The two addition children are the slice bounds and are passed as the second and third
        // arguments of index_obaas.
        String arg1 = (String)visit(ctx.addition(0));
        String arg2 = (String)visit(ctx.addition(1));

        String idStr;
        String ret_str;
        if (cel_version == 1) {
            if (identifierStr.startsWith("resource")) {
                idStr = "to_char(" + identifierStr + ")";
            } else {
                idStr = identifierStr;
            }
            ret_str = "BAASSYS.DBMS_BAAS.index_obaas(" + idStr  + ", " + arg1 + ", " + arg2 + ")";
        } else {
            ret_str = "BAASSYS.DBMS_BAAS.index_obaas(" + identifierStr  + ", " + arg1 + ", " + arg2 + ")";
        }
        return ret_str;
    }

    // funcCall
    //     : IDENTIFIER '(' exprList? ')'
    @Override
    public Object visitFuncCall(CelParser.FuncCallContext ctx) {
        String funcName = ctx.IDENTIFIER().getText();
        ArrayList<String> argList = new ArrayList<>();
        // Arguments are translated before the name lookup, so an error inside an argument surfaces
        // before an unsupported-function error for the outer call.
        if (ctx.exprList() != null) {
            argList = visitExprList(ctx.exprList());
        }
        if (!cel2plFuncName.containsKey(funcName)) {
            throw new IllegalArgumentException("not supported cel function: " + funcName);
        }
        funcName = cel2plFuncName.get(funcName);

        // For the plain form matches(text, pattern) the pattern is the second argument, index 1.
        if ("REGEXP_LIKE".equalsIgnoreCase(funcName)) {
            validateRegexPatternArgument(argList, 1);
        }

        StringBuilder sb = new StringBuilder();
        sb.append(funcName);
        sb.append('(');
        for (String arg : argList) {
            sb.append(arg);
            sb.append(',');
        }
        //delete the last ','
        if (ctx.exprList() != null) {
            sb.deleteCharAt(sb.length() - 1);
        }
        sb.append(')');
        return sb.toString();
    }

    // member function call: currIdentifier becomes the first argument
    private Object visitFuncCall(CelParser.FuncCallContext ctx, String currIdentifier) {
        // The receiver text becomes the first argument of the PL/SQL call, e.g. s.lower() gives
        // lower(s,) with its comma removed at the end.
        String funcName = ctx.IDENTIFIER().getText();
        // A no-argument call to a timestamp member skips the table lookup, e.g.
        // request.time.year() gives timestamp_obaas(request.time, 'year').
        if (isTimestampMember(funcName) && (ctx.exprList() == null || ctx.exprList().expr().isEmpty())) {
            String arg = extractTimestampArg(currIdentifier);
            String memberLit = dml_via_sqlstmt ? "''" + funcName + "''" : "'" + funcName + "'";
            return "BAASSYS.DBMS_BAAS.timestamp_obaas(" + arg + ", " + memberLit + ")";
        }

        ArrayList<String> argList = new ArrayList<>();
        if (ctx.exprList() != null) {
            argList = visitExprList(ctx.exprList());
        }
        if (!cel2plFuncName.containsKey(funcName)) {
            throw new IllegalArgumentException("not supported cel member function: " + funcName);
        }
        String plFuncName = cel2plFuncName.get(funcName);
        // MATCHES regexp_like, return boolean
        if ("matches".equals(funcName)) {
            // In the member form the receiver is not in argList, so the pattern is at index 0,
            // e.g. s.matches(p) gives REGEXP_LIKE(s,p).
            validateRegexPatternArgument(argList, 0);
        }
        StringBuilder sb = new StringBuilder();
        sb.append(plFuncName);
        sb.append('(');
        sb.append(currIdentifier);
        sb.append(',');

        for (String arg : argList) {
            sb.append(arg);
            sb.append(',');
        }

        // These three add the CEL name as a quoted last argument, so s.hasAny(l) gives
        // has_obaas(s,l,'hasAny'); the comma already written after the last argument separates it.
        if (funcName.equals("hasAll") || funcName.equals("hasOnly") || funcName.equals("hasAny")) {
            String operation_type = dml_via_sqlstmt ? "''" + funcName + "''" : "'" + funcName + "'";
            sb.append(operation_type);
            sb.append(')');
            return sb.toString();
        }

        // keys() maps to get_obj with the quoted text keys() as the member, so m.keys() gives
        // get_obj(m,'keys()').
        if (cel2plFuncName.containsKey("keys") && "BAASSYS.DBMS_BAAS.get_obj".equals(cel2plFuncName.get("keys")) && (funcName.equals("keys"))) {
            String member_str;
            if (dml_via_sqlstmt) {
                member_str = "''keys()''";
            } else {
                member_str = "'keys()'";
            }
            sb.append(member_str);
            sb.append(')');
            return sb.toString();
        }

        //delete the last ','
        sb.deleteCharAt(sb.length() - 1);
        sb.append(')');
        return sb.toString();
    }

    private void validateRegexPatternArgument(ArrayList<String> argList, int patternIndex) {
        // A missing pattern argument is rejected with the same exception as an unsafe pattern, so
        // matches can never be emitted without a checked pattern.
        if (argList.size() <= patternIndex) {
            throw new RegexSafetyValidator.UnsafeRegexException();
        }

        // The argument has already been emitted as SQL text, so it is decoded back to the raw
        // pattern, using the same quoting flag, before the safety check.
        String pattern = CelStringLiterals.decodeEmittedRuleStringLiteral(
            argList.get(patternIndex), dml_via_sqlstmt);
        RegexSafetyValidator.validateForPersistence(pattern);
    }

    // exprList
    //     : expr (',' expr)*
    //     ;
    @Override
    public ArrayList<String> visitExprList(CelParser.ExprListContext ctx) {
        // Each argument is translated with visitExpr, so it may carry its own NOT; the order of
        // the source is kept in the list.
        ArrayList<String> argList = new ArrayList<>();
        int exprCnt = ctx.expr().size();
        for (int i = 0; i < exprCnt; ++i) {
            String exprStr = (String) visitExpr(ctx.expr(i));
            argList.add(exprStr);
        }
        return argList;
    }

    private boolean isTimestampMember(String memberName) {
        return timestampMembers.contains(memberName);
    }

    private boolean isTimestampBase(String baseIdentifier) {
        // Matches the exact path request.time or any text that begins with a Timestamp( call; this
        // is used only to print invalid-field warnings.
        return baseIdentifier.equals("request.time") || baseIdentifier.startsWith("Timestamp(");
    }

    /**
     * Recovers the value to pass to timestamp_obaas from the receiver text, which is usually
     * already translated.
     */
    private String extractTimestampArg(String baseIdentifier) {
        if (baseIdentifier.equals("request.time")) return baseIdentifier;
        // A translated Timestamp(x) receiver is unwrapped to its argument x, so
        // Timestamp("t").year() gives timestamp_obaas(<lit>, 'year') rather than a nested call.
        if (baseIdentifier.startsWith("BAASSYS.DBMS_BAAS.timestamp_obaas(")) {
            return baseIdentifier.substring("BAASSYS.DBMS_BAAS.timestamp_obaas(".length(), baseIdentifier.length() - 1);
        }
        // Untranslated Timestamp("abc") text: the double quotes are stripped, and abc is
        // re-emitted as a rule string literal with single quotes. Any other receiver is passed
        // through unchanged.
        if (baseIdentifier.startsWith("Timestamp(")) {
            String arg = baseIdentifier.substring("Timestamp(".length(), baseIdentifier.length() - 1);
            if (arg.startsWith("\"") && arg.endsWith("\"")) {
                arg = arg.substring(1, arg.length()-1);
            }
            return CelStringLiterals.emitRuleStringLiteral("'" + arg + "'", dml_via_sqlstmt);
        }
        return baseIdentifier;
    }
}
