/*
 * Enforces fixed complexity limits on a CEL rule: parse-tree size and depth, operator tokens,
 * function-call and user-function-definition nodes, and the length of each generated condition.
 * Limits are set once at construction, must be positive, and default to the constants below
 * through defaultBudget. validateParseTree checks a tree in one walk, while the other validate
 * methods check counts and generated text supplied by the caller. Every breach throws
 * IllegalArgumentException whose message is the shared prefix plus the limit's name.
 */
package oracle.dbtools.cel;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;

import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.TerminalNode;

final class CelCompilationBudget {
    private static final int DEFAULT_MAX_PARSE_TREE_NODES = 50000;
    private static final int DEFAULT_MAX_PARSE_TREE_DEPTH = 4096;
    private static final int DEFAULT_MAX_OPERATORS = 4096;
    private static final int DEFAULT_MAX_FUNCTION_CALLS = 1024;
    private static final int DEFAULT_MAX_USER_FUNCTION_DEFINITIONS = 128;
    private static final int DEFAULT_MAX_GENERATED_CONDITION_LENGTH = 65536;
    private static final String LIMIT_EXCEEDED_PREFIX = "CEL rule complexity limit exceeded: ";

    private final int maxParseTreeNodes;
    private final int maxParseTreeDepth;
    private final int maxOperators;
    private final int maxFunctionCalls;
    private final int maxUserFunctionDefinitions;
    private final int maxGeneratedConditionLength;

    /**
     * Rejects zero or negative limits; for example a maxOperators of 0 throws
     * IllegalArgumentException with the message "maxOperators must be positive".
     */
    CelCompilationBudget(int maxParseTreeNodes, int maxParseTreeDepth, int maxOperators,
                         int maxFunctionCalls, int maxUserFunctionDefinitions,
                         int maxGeneratedConditionLength) {
        this.maxParseTreeNodes = requirePositive(maxParseTreeNodes, "maxParseTreeNodes");
        this.maxParseTreeDepth = requirePositive(maxParseTreeDepth, "maxParseTreeDepth");
        this.maxOperators = requirePositive(maxOperators, "maxOperators");
        this.maxFunctionCalls = requirePositive(maxFunctionCalls, "maxFunctionCalls");
        this.maxUserFunctionDefinitions = requirePositive(maxUserFunctionDefinitions, "maxUserFunctionDefinitions");
        this.maxGeneratedConditionLength = requirePositive(maxGeneratedConditionLength, "maxGeneratedConditionLength");
    }

    static CelCompilationBudget defaultBudget() {
        return new CelCompilationBudget(
                DEFAULT_MAX_PARSE_TREE_NODES,
                DEFAULT_MAX_PARSE_TREE_DEPTH,
                DEFAULT_MAX_OPERATORS,
                DEFAULT_MAX_FUNCTION_CALLS,
                DEFAULT_MAX_USER_FUNCTION_DEFINITIONS,
                DEFAULT_MAX_GENERATED_CONDITION_LENGTH);
    }

    /**
     * Walks the tree with an explicit stack instead of recursion, so a deep tree cannot overflow
     * the Java call stack before the depth limit is checked. The root has depth 1 and each limit
     * fails on the first node past it: with the default node limit, popping the 50001st node
     * throws. Checking stops at the first breach.
     */
    void validateParseTree(ParseTree tree) {
        Deque<NodeFrame> nodes = new ArrayDeque<NodeFrame>();
        nodes.push(new NodeFrame(tree, 1));
        int nodeCount = 0;
        int operatorCount = 0;
        int functionCallCount = 0;
        int userFunctionDefinitionCount = 0;

        while (!nodes.isEmpty()) {
            NodeFrame frame = nodes.pop();
            ParseTree node = frame.node;
            nodeCount++;
            if (nodeCount > maxParseTreeNodes) {
                fail("max parse-tree nodes");
            }
            if (frame.depth > maxParseTreeDepth) {
                fail("max parse-tree depth");
            }
            if (node instanceof CelParser.FuncCallContext) {
                functionCallCount++;
                if (functionCallCount > maxFunctionCalls) {
                    fail("max function calls");
                }
            }
            if (node instanceof CelParser.UsrfuncDefContext) {
                userFunctionDefinitionCount++;
                if (userFunctionDefinitionCount > maxUserFunctionDefinitions) {
                    fail("max user-function definitions");
                }
            }
            // Only terminal tokens whose type isOperator lists are counted; rule nodes that merely
            // contain operators are not.
            if (node instanceof TerminalNode && isOperator(((TerminalNode) node).getSymbol())) {
                operatorCount++;
                if (operatorCount > maxOperators) {
                    fail("max operators");
                }
            }
            // Children are pushed last-to-first so the leftmost is popped next, giving a
            // left-to-right pre-order walk; each child sits one level deeper than its parent.
            for (int i = node.getChildCount() - 1; i >= 0; i--) {
                nodes.push(new NodeFrame(node.getChild(i), frame.depth + 1));
            }
        }
    }

    /**
     * A count equal to the limit passes; only a larger count fails.
     */
    void validateUserFunctionDefinitions(int userFunctionDefinitions) {
        if (userFunctionDefinitions > maxUserFunctionDefinitions) {
            fail("max user-function definitions");
        }
    }

    /**
     * Checks every condition of every action of every path and throws at the first one that is too
     * long; an empty map passes.
     */
    void validateGeneratedConditions(Map<String, ? extends Map<String, String>> path2Action2Condition) {
        for (Map<String, String> action2Condition : path2Action2Condition.values()) {
            for (String condition : action2Condition.values()) {
                validateGeneratedCondition(condition);
            }
        }
    }

    /**
     * Length is counted in Java chars; a condition exactly at the limit passes, and a null
     * condition throws NullPointerException.
     */
    void validateGeneratedCondition(String condition) {
        if (condition.length() > maxGeneratedConditionLength) {
            fail("max generated condition length");
        }
    }

    private static int requirePositive(int value, String name) {
        if (value <= 0) {
            throw new IllegalArgumentException(name + " must be positive");
        }
        return value;
    }

    // token types of the CEL lexer that count as operators
    private static boolean isOperator(Token token) {
        switch (token.getType()) {
            case CelLexer.IN:
            case CelLexer.OR:
            case CelLexer.AND:
            case CelLexer.NOT:
            case CelLexer.EQ:
            case CelLexer.NE:
            case CelLexer.LT:
            case CelLexer.LE:
            case CelLexer.GT:
            case CelLexer.GE:
            case CelLexer.PLUS:
            case CelLexer.MINUS:
            case CelLexer.MUL:
            case CelLexer.DIV:
            case CelLexer.MOD:
                return true;
            default:
                return false;
        }
    }

    /**
     * Always throws, so code after a fail call is never reached; the message reads, for example,
     * "CEL rule complexity limit exceeded: max operators".
     */
    private static void fail(String limitName) {
        throw new IllegalArgumentException(LIMIT_EXCEEDED_PREFIX + limitName);
    }

    /**
     * Pairs a node with its depth, since the walk's stack has no other record of how deep a node
     * sits.
     */
    private static final class NodeFrame {
        private final ParseTree node;
        private final int depth;

        private NodeFrame(ParseTree node, int depth) {
            this.node = node;
            this.depth = depth;
        }
    }
}
