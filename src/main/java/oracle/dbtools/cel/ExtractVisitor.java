/*
 * Walks a CelParser rules tree once and collects what later stages compile: a map from each match
 * path to its actions and condition text, a dictionary of user-defined functions, and the rules
 * version. Nested match blocks are tracked on a stack whose entries are joined to form the current
 * path, so the order of visiting matters. Condition expressions are rebuilt as strings by one
 * visit method per precedence level. Those methods flatten long operator chains in a loop and
 * rejoin them with single spaces around each operator. Invalid input is reported by printing to
 * System.err rather than by throwing, and CelMain checks for that output after the walk.
 */
package oracle.dbtools.cel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.antlr.v4.runtime.tree.TerminalNode;

public class ExtractVisitor extends CelBaseVisitor<Object> {
    /**
     * Keyed by the joined match path, then by action name; each value is the rebuilt condition
     * string. A path gets an entry only when it holds at least one condition.
     */
    public HashMap<String, HashMap<String, String>> path2Action2Condition;
    /**
     * Keyed by function name only, so a later definition with the same name replaces an earlier
     * one, even in another path. Each value is a list of the path string, an ArrayList of argument
     * names, and the return expression's text.
     */
    public HashMap<String, ArrayList<Object>> usrFuncDict;
    /**
     * Stays 2 unless a version declaration's literal text is exactly '1'.
     */
    public int cel_version = 2;

    /**
     * Stack of PATH token texts for the enclosing match blocks. visitMatchBlock pushes and pops
     * it, so it is empty again after each top-level block.
     */
    private final ArrayList<String> currPath;
    public ExtractVisitor() {
        this.path2Action2Condition = new HashMap<>();
        this.usrFuncDict = new HashMap<>();
        this.currPath = new ArrayList<>();
    }

    @Override public Object visitRulesVersionDecl(CelParser.RulesVersionDeclContext ctx) {
        // The token text includes its quotes, so it is compared against '1' in single quotes. A
        // double-quoted "1", or any other value, keeps version 2.
        String ver_str = ctx.STRING_LIT().getText();
        if (ver_str.equals("'1'")) {
            this.cel_version = 1;
        }
        
        visitChildren(ctx);

        return null;
    }

    @Override public Object visitMatchBlock(CelParser.MatchBlockContext ctx) {
        // A PATH token's text is used as it stands and joined with no separator, so any separators
        // must already be in it: /a then /b gives the key /a/b.
        this.currPath.add(ctx.PATH().getText());
        this.visit(ctx.matchBody());
        this.currPath.remove(this.currPath.size()-1);
        return null;
    }

    @Override public Object visitMatchBody(CelParser.MatchBodyContext ctx) {
        int cnt = ctx.getChildCount();
        for (int i=0; i<cnt; i++) {
            this.visit(ctx.getChild(i));
        }
        return null;
    }

    @Override public Object visitConditions(CelParser.ConditionsContext ctx) {
        int cnt = ctx.getChildCount();
        for (int i=0; i<cnt; i++) {
            this.visit(ctx.getChild(i));
        }
        return null;
    }
    
    /**
     * Returns the first action outside the seven allowed names, or an empty string when every
     * action is allowed or the list is empty. The match is case-sensitive, so Read is rejected.
     */
    private String checkAction(ArrayList<String> actionArr) {
        HashSet<String> set = new HashSet<String>() {
            {
                this.add("read");
                this.add("get");
                this.add("list");
                this.add("write");
                this.add("create");
                this.add("update");
                this.add("delete");
            }
        };

        for (String action: actionArr) {
            if (!set.contains(action)) {
                return action;
            }
        }

        return "";
    }

    @Override public Object visitCondition(CelParser.ConditionContext ctx) {
        String pathStr = String.join("", this.currPath);
        if (!this.path2Action2Condition.containsKey(pathStr)) {
            this.path2Action2Condition.put(pathStr, new HashMap<String,String>());
        }
        HashMap<String, String> action2Condition = this.path2Action2Condition.get(pathStr);

        ArrayList<String> actionArr = this.visitArgList(ctx.argList());

        // check if any action is not in the allowed set
        String invalidAction = this.checkAction(actionArr);
        // An invalid action is only printed, and the condition is still stored under it. CelMain
        // then rejects the whole rule because stderr is no longer empty.
        if (!invalidAction.isEmpty()) {
            System.err.println(CelMessages.INVALID_ACTION + ": " + invalidAction);
        }

        // Every listed action gets the same condition string. If the path already has a condition
        // for that action, the later one overwrites it.
        for (String action: actionArr) {
            String temp = (String)visit(ctx.expr());
            action2Condition.put(action, temp);
        }

        return null;
    }

    @Override public Object visitUsrfuncDefs(CelParser.UsrfuncDefsContext ctx) {
        int cnt = ctx.getChildCount();
        for (int i=0; i<cnt; i++) {
            this.visitUsrfuncDef(ctx.usrfuncDef(i));
        }
        return null;
    }

    @Override public Object visitUsrfuncDef(CelParser.UsrfuncDefContext ctx) {
        ArrayList<Object> list = new ArrayList<>();

        // Uses the path stack at the point of definition, which is empty for a function declared
        // outside any match block.
        String pathStr = String.join("", this.currPath);
        list.add(pathStr);

        ArrayList<String> arg_list = new ArrayList<>();
        // A function without parameters stores an empty list rather than null.
        if (ctx.argList() != null) {
            arg_list = this.visitArgList(ctx.argList());
        }
        list.add(arg_list);

        // Stores the return expression's raw token text from getText(), not the normalized string
        // the expression visitors build. Its tokens are joined without the spacing those visitors
        // add.
        list.add(ctx.retStmt().expr().getText());
        String funcName = ctx.IDENTIFIER().getText();
        usrFuncDict.put(funcName, list);

        return null;
    }

    /**
     * Returns the identifier texts in source order, with no check for duplicates.
     */
    @Override public ArrayList<String> visitArgList(CelParser.ArgListContext ctx) {
        ArrayList<String> list = new ArrayList<>();
        for (TerminalNode id_node: ctx.IDENTIFIER()) {
            list.add(id_node.getText());
        }
        return list;
    }

    private String sqlExist(String exprStr) {
        List<String> reserved_word_arr = new ArrayList<>(Arrays.asList("select", "insert", "update", "delete", "create", "drop"));
        for (int i=0; i<reserved_word_arr.size(); i++) {
            String reserved_word = reserved_word_arr.get(i);
            if (exprStr.toLowerCase().contains(reserved_word)) {
                return reserved_word;
            }
        }
        return "";
    }

    @Override public Object visitExpr(CelParser.ExprContext ctx) {
        String logicExprOrStr = (String)visitLogicExprOr(ctx.logicExprOr());
        // A negated expression wraps the whole disjunction, so a || b becomes !(a || b).
        if (ctx.NOT() != null) {
            logicExprOrStr = "!(" + logicExprOrStr + ")";
        }
        return logicExprOrStr;
    }

    /**
     * Example: a || b || c parses as ((a || b) || c). The loop collects c, then b, and stops at
     * the single-child node holding a; joining in reverse gives a || b || c.
     */
    @Override public Object visitLogicExprOr(CelParser.LogicExprOrContext ctx) {
        ArrayList<CelParser.LogicExprAndContext> expressions = new ArrayList<>();
        CelParser.LogicExprOrContext current = ctx;

        // Walk the left-associative tree iteratively to avoid deep recursion.
        while (current != null && current.getChildCount() == 3) {
            expressions.add(current.right);
            current = current.left;
        }

        // A node with three children is left, operator, right, and a node with one child is the
        // bottom of the chain. Any other shape falls through to the raw text.
        if (current != null && current.getChildCount() == 1) {
            expressions.add(current.logicExprAnd());
            // Process in reverse order to maintain original expression order
            StringBuilder sb = new StringBuilder();
            for (int index = expressions.size() - 1; index >= 0; index--) {
                if (sb.length() > 0) {
                    sb.append(" || ");
                }
                sb.append(visit(expressions.get(index)));
            }
            return sb.toString();
        }

        // Fallback for unexpected ctx structure
        return ctx.getText();
    }

    /**
     * Uses the same flattening as visitLogicExprOr, joined with &&. Each operand is a relation
     * node nested inside the || level, so no parentheses are added.
     */
    @Override public Object visitLogicExprAnd(CelParser.LogicExprAndContext ctx) {
        ArrayList<CelParser.RelationContext> expressions = new ArrayList<>();
        CelParser.LogicExprAndContext current = ctx;

        // Walk the left-associative tree iteratively to avoid deep recursion.
        while (current != null && current.getChildCount() == 3) {
            expressions.add(current.right);
            current = current.left;
        }

        if (current != null && current.getChildCount() == 1) {
            expressions.add(current.relation());
            // Process in reverse order to maintain original expression order
            StringBuilder sb = new StringBuilder();
            for (int index = expressions.size() - 1; index >= 0; index--) {
                if (sb.length() > 0) {
                    sb.append(" && ");
                }
                sb.append(visit(expressions.get(index)));
            }
            return sb.toString();
        }

        // Fallback for unexpected ctx structure
        return ctx.getText();
    }

    /**
     * Operators are collected alongside the right operands, so operators.get(i) sits between
     * expressions.get(i+1) and expressions.get(i). Example: a < b == c collects [c, b] and [==,
     * <], then a; the output starts with a, then appends < b and == c.
     */
    @Override public Object visitRelation(CelParser.RelationContext ctx) {
        ArrayList<CelParser.AdditionContext> expressions = new ArrayList<>();
        ArrayList<String> operators = new ArrayList<>();
        CelParser.RelationContext current = ctx;

        // Walk the left-associative tree iteratively to avoid deep recursion.
        while (current != null && current.getChildCount() == 3) {
            expressions.add(current.right);
            operators.add(current.op.getText());
            current = current.left;
        }

        if (current != null && current.getChildCount() == 1) {
            expressions.add(current.addition());
            // Process in reverse order to maintain original expression order
            StringBuilder sb = new StringBuilder((String) visit(expressions.get(expressions.size() - 1)));
            for (int index = expressions.size() - 2; index >= 0; index--) {
                sb.append(' ').append(operators.get(index)).append(' ').append((String) visit(expressions.get(index)));
            }
            return sb.toString();
        }

        // Fallback for unexpected ctx structure
        return ctx.getText();
    }

    /**
     * Pairs additive operators with operands the same way visitRelation does. a+b - c is rebuilt
     * as a + b - c, with one space around each operator whatever spacing the source had.
     */
    @Override public Object visitAddition(CelParser.AdditionContext ctx) {
        ArrayList<CelParser.MultiplicationContext> expressions = new ArrayList<>();
        ArrayList<String> operators = new ArrayList<>();
        CelParser.AdditionContext current = ctx;

        // Walk the left-associative tree iteratively to avoid deep recursion.
        while (current != null && current.getChildCount() == 3) {
            expressions.add(current.right);
            operators.add(current.op.getText());
            current = current.left;
        }

        if (current != null && current.getChildCount() == 1) {
            expressions.add(current.multiplication());
            // Process in reverse order to maintain original expression order
            StringBuilder sb = new StringBuilder((String) visit(expressions.get(expressions.size() - 1)));
            for (int index = expressions.size() - 2; index >= 0; index--) {
                sb.append(' ').append(operators.get(index)).append(' ').append((String) visit(expressions.get(index)));
            }
            return sb.toString();
        }

        // Fallback for unexpected ctx structure
        return ctx.getText();
    }

    /**
     * Calls visitMember directly because each operand is a member node; the output spacing matches
     * the other levels.
     */
    @Override public Object visitMultiplication(CelParser.MultiplicationContext ctx) {
        ArrayList<CelParser.MemberContext> expressions = new ArrayList<>();
        ArrayList<String> operators = new ArrayList<>();
        CelParser.MultiplicationContext current = ctx;

        // Walk the left-associative tree iteratively to avoid deep recursion.
        while (current != null && current.getChildCount() == 3) {
            expressions.add(current.right);
            operators.add(current.op.getText());
            current = current.left;
        }

        if (current != null && current.getChildCount() == 1) {
            expressions.add(current.member());
            // Process in reverse order to maintain original expression order
            StringBuilder sb = new StringBuilder((String) visitMember(expressions.get(expressions.size() - 1)));
            for (int index = expressions.size() - 2; index >= 0; index--) {
                sb.append(' ').append(operators.get(index)).append(' ').append((String) visitMember(expressions.get(index)));
            }
            return sb.toString();
        }

        // Fallback for unexpected ctx structure
        return ctx.getText();
    }

    /**
     * Only parenthesized subexpressions recurse, so deeply nested parentheses still add stack
     * depth even though operator chains do not. The parentheses are written back, with ! in front
     * when the member is negated; any other member is copied as its token text.
     */
    @Override public Object visitMember(CelParser.MemberContext ctx) {
        if (ctx.logicExprOr() != null) {
            String retStr = (String)visit(ctx.logicExprOr());
            retStr = "(" + retStr + ")";
            if (ctx.NOT() != null)
                retStr = "!" + retStr;
            return retStr;
        } else {
            return ctx.getText();
        }
    }


}
