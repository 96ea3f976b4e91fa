package oracle.dbtools.baas.authz.parser;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import oracle.dbtools.baas.authz.model.RuleJson;
import oracle.dbtools.baas.authz.util.Logs;
import oracle.dbtools.baas.authz.util.RuleStringLiterals;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Parses CEL-shaped rule JSON into {@link ParsedRule} constraints.
 *
 * <p>Complex disjunctions expand to multiple OR branches (DNF clauses).</p>
 *
 * <p>If the rule expands to more disjunctive branches than {@code maxClauses}, the result is one unsupported
 * clause.</p>
 */
public final class RuleParser {

    /**
     * Context-level condition of a rule.
     *
     * @param expr boolean condition expression
     */
    public record ContextPrecondition(String expr) {}

    /**
     * Constraint on a dotted field path within a row.
     */
    public static final class FieldConstraint {
        public enum Kind {
            /** Internal: logical AND of nested terms */
            CONJUNCTION,
            /** Array-valued field must contain every listed value */
            ARRAY_HAS_ALL,
            /** Array-valued field must contain at least one listed value */
            ARRAY_HAS_ANY,
            /** Field appears among values */
            IN,
            /** Boolean resource field marked true */
            EQ_BOOL_TRUE,
            /** Field equals a specific value */
            EQ_LITERAL,
            /** Field does not equal a specific value */
            NEQ_LITERAL,
            /** Numeric field must be greater than the sole value */
            GT,
            /** Numeric field must be greater than or equal to the sole value */
            GTE,
            /** Numeric field must be less than the sole value */
            LT,
            /** Numeric field must be less than or equal to the sole value */
            LTE
        }

        private final String fieldPath;
        private final Kind kind;
        private final List<JsonNode> values;
        /** Non-empty only when {@link #kind} is {@link Kind#CONJUNCTION}. */
        private final List<FieldConstraint> terms;

        private FieldConstraint(String fieldPath, Kind kind, List<JsonNode> values) {
            this.fieldPath = fieldPath;
            this.kind = kind;
            this.values = values == null ? List.of() : List.copyOf(values);
            this.terms = List.of();
        }

        private FieldConstraint(String fieldPath, List<FieldConstraint> terms) {
            this.fieldPath = fieldPath;
            this.kind = Kind.CONJUNCTION;
            this.values = List.of();
            this.terms = List.copyOf(terms);
        }

        public static FieldConstraint forList(String fieldPath, Kind kind, List<JsonNode> values) {
            return new FieldConstraint(fieldPath, kind, values);
        }

        public static FieldConstraint forSingle(String fieldPath, Kind kind, JsonNode v) {
            return new FieldConstraint(fieldPath, kind, List.of(v));
        }

        /**
         * Combines two constraints into a conjunction of their terms, keeping the field path of the first.
         */
        public static FieldConstraint conjunction(FieldConstraint first, FieldConstraint second) {
            List<FieldConstraint> terms = new ArrayList<>(first.terms());
            terms.addAll(second.terms());
            return new FieldConstraint(first.fieldPath(), terms);
        }

        public String fieldPath() {
            return fieldPath;
        }

        public Kind kind() {
            return kind;
        }

        public List<JsonNode> values() {
            return values;
        }

        /** Flattened leaf list; a non-conjunction constraint yields itself. */
        public List<FieldConstraint> terms() {
            return kind == Kind.CONJUNCTION ? terms : List.of(this);
        }
    }

    /**
     * Normalized rule representation for one DNF clause.
     *
     * @param preconditions            context-level conditions
     * @param resourceConstraints      constraints on resource fields
     * @param unsupported              true if expression could not be normalized into supported patterns
     * @param unsatisfiable            true when the clause cannot be satisfied
     */
    public static final class ParsedRule {
        private final List<ContextPrecondition> preconditions;
        private final Map<String, FieldConstraint> resourceConstraints;
        private final boolean unsupported;
        private final boolean unsatisfiable;

        /**
         * Constructs a parsed rule snapshot for one DNF clause.
         */
        public ParsedRule(
                List<ContextPrecondition> preconditions,
                Map<String, FieldConstraint> resourceConstraints,
                boolean unsupported,
                boolean unsatisfiable) {
            this.preconditions = List.copyOf(preconditions);
            this.resourceConstraints = Map.copyOf(resourceConstraints);
            this.unsupported = unsupported;
            this.unsatisfiable = unsatisfiable;
        }

        public List<ContextPrecondition> preconditions() {
            return preconditions;
        }

        public Map<String, FieldConstraint> resourceConstraints() {
            return resourceConstraints;
        }

        public boolean unsupported() {
            return unsupported;
        }

        public boolean unsatisfiable() {
            return unsatisfiable;
        }
    }

    /** Message logged when a rule expands to more disjunctive branches than allowed. */
    public static final String DNF_CLAUSE_LIMIT_EXCEEDED = "Rule DNF clause limit exceeded: max DNF clauses";

    private RuleParser() {}

    /**
     * Returns the first parsed DNF clause of the rule, or an unsupported rule when there is none.
     */
    public static ParsedRule parse(RuleJson r, Log log) {
        Objects.requireNonNull(r, "r");
        Objects.requireNonNull(log, "log");
        List<ParsedRule> out = parseAll(r, log);
        if (out.isEmpty()) {
            return new ParsedRule(List.of(), Map.of(), true, false);
        }
        // Only the first clause is returned; a rule with several OR branches loses the others
        // here, so callers needing every branch must use parseAll.
        return out.get(0);
    }

    /**
     * Parses all top-level OR branches in a rule as independent DNF clauses.
     * If expansion cannot be bounded under {@code maxClauses}, returns a single
     * unsupported parsed rule.
     */
    public static List<ParsedRule> parseAll(RuleJson r, Log log) {
        Objects.requireNonNull(r, "r");
        Objects.requireNonNull(log, "log");
        String cond = RuleStringLiterals.normalizeForParser(r.conditions() == null ? "" : r.conditions());
        final List<String> branches;
        // Cap on DNF clauses per rule; both OR concatenation and AND cross-joins check against it,
        // so a rule that would expand past 32 branches becomes one unsupported clause.
        int maxClauses = 32;
        try {
            branches = expandOrBranches(cond, maxClauses);
        } catch (DnfLimitExceededException e) {
            log.fine(DNF_CLAUSE_LIMIT_EXCEEDED);
            return List.of(new ParsedRule(List.of(), Map.of(), true, false));
        }
        log.fine(Logs.fmt("RuleParser: OR expansion count={}", branches.size()));
        List<ParsedRule> out = new ArrayList<>();
        // An empty condition string gives no branches, so the whole rule is parsed once as given
        // instead of returning an empty list.
        if (branches.isEmpty()) {
            out.add(AntlrRuleParser.parse(r, log));
            return out;
        }
        // Every branch gets the same type and field token lists; an absent or empty list becomes
        // an empty list per branch, so the index loop below can always call get(i).
        List<List<RuleToken>> typeBranches = selectBranchTokens(r.type(), branches);
        List<List<RuleToken>> fieldBranches = selectBranchTokens(r.field(), branches);
        for (int i = 0; i < branches.size(); i++) {
            RuleJson branch = new RuleJson(branches.get(i), typeBranches.get(i), fieldBranches.get(i));
            out.add(AntlrRuleParser.parse(branch, log));
        }
        return out;
    }

    private static List<List<RuleToken>> selectBranchTokens(List<RuleToken> tokens, List<String> branches) {
        List<List<RuleToken>> perBranch = new ArrayList<>(branches.size());
        if (tokens == null || tokens.isEmpty()) {
            List<RuleToken> empty = List.of();
            return Collections.nCopies(branches.size(), empty);
        }
        for (int i = 0; i < branches.size(); i++) {
            perBranch.add(tokens);
        }
        return perBranch;
    }

    private static final class DnfLimitExceededException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        private DnfLimitExceededException() {
            super(DNF_CLAUSE_LIMIT_EXCEEDED);
        }
    }

    /** Top-level OR branches after balancing parens and fully DNF-expanding the expression. */
    private static List<String> expandOrBranches(String s, int maxClauses) {
        if (s == null) {
            return List.of();
        }
        String t = trimParens(s.trim());
        if (t.isEmpty()) {
            return List.of();
        }
        String balanced = balanceParens(t);
        return expandToDnf(balanced, maxClauses);
    }

    /**
     * Recursively expands an expression into DNF branches.
     * Throws when expansion exceeds {@code maxClauses}.
     */
    private static List<String> expandToDnf(String expr, int maxClauses) {
        // Rebalancing and trimming on every recursion lets a sub-term cut out by splitTopLevel,
        // such as "(a" from an unclosed group, still lose its outer wrapper.
        String normalized = trimParens(balanceParens(expr.trim()));
        if (normalized.isEmpty()) {
            return List.of();
        }
        // OR is split before AND, which gives AND higher precedence: "a AND b OR c" becomes the
        // branches "a AND b" and "c".
        List<String> orTerms = splitTopLevel(normalized, "OR");
        if (orTerms.size() > 1) {
            List<String> out = new ArrayList<>();
            for (String orTerm : orTerms) {
                List<String> expanded = expandToDnf(orTerm, maxClauses);
                // The check runs before adding, so the limit is enforced on the running total. For
                // example, with a limit of 32, 20 clauses so far plus 13 from the next term
                // throws.
                if (out.size() + expanded.size() > maxClauses) {
                    throw new DnfLimitExceededException();
                }
                out.addAll(expanded);
            }
            return out;
        }
        List<String> andTerms = splitTopLevel(normalized, "AND");
        if (andTerms.size() > 1) {
            List<List<String>> components = new ArrayList<>();
            for (String andTerm : andTerms) {
                List<String> expanded = expandToDnf(andTerm, maxClauses);
                // A term that expands to nothing still constrains the conjunction, so it is kept
                // as its trimmed text rather than dropped from the cross-join.
                if (expanded.isEmpty()) {
                    expanded = List.of(trimParens(andTerm.trim()));
                }
                List<String> clean = expanded.stream()
                        .map(String::trim)
                        .filter(x -> !x.isEmpty())
                        .toList();
                components.add(clean);
            }
            // The cross-join multiplies branch counts. For example, (a OR b) AND (c OR d OR e)
            // gives 2 × 3 = 6 clauses, and combineAnd throws once the count reaches maxClauses.
            return combineAnd(components, maxClauses);
        }
        return List.of(normalized.trim());
    }

    /** Splits {@code s} on top-level {@code op} tokens, preserving nested parentheses and quoted strings. */
    private static List<String> splitTopLevel(String s, String op) {
        if (s == null) {
            return List.of();
        }
        StringBuilder cur = new StringBuilder();
        List<String> parts = new ArrayList<>();
        int depth = 0;
        boolean inSingle = false;
        boolean splitFound = false;
        int i = 0;
        while (i < s.length()) {
            char ch = s.charAt(i);
            if (ch == '\'') {
                // A doubled quote inside a literal is an escaped quote; it is copied whole so the
                // quote state does not flip and end the literal early.
                if (inSingle && i + 1 < s.length() && s.charAt(i + 1) == '\'') {
                    cur.append("''");
                    i += 2;
                    continue;
                }
                inSingle = !inSingle;
                cur.append(ch);
                i++;
                continue;
            }
            if (inSingle) {
                cur.append(ch);
                i++;
                continue;
            }
            if (ch == '(') {
                depth++;
                cur.append(ch);
                i++;
                continue;
            }
            if (ch == ')') {
                // Depth is clamped at zero so a stray closing paren cannot make later top-level
                // operators look nested and stop them from splitting.
                depth = Math.max(0, depth - 1);
                cur.append(ch);
                i++;
                continue;
            }
            if (depth == 0 && matchesOperator(s, op, i)) {
                splitFound = true;
                parts.add(trimParens(cur.toString().trim()));
                cur.setLength(0);
                i += op.length();
                continue;
            }
            cur.append(ch);
            i++;
        }
        String tail = trimParens(cur.toString().trim());
        // With no operator at depth zero, the input comes back as one trimmed term, so callers
        // test size() > 1 to detect a split.
        if (!splitFound) {
            return List.of(trimParens(s.trim()));
        }
        if (!tail.isEmpty()) {
            parts.add(tail);
        }
        parts.removeIf(String::isEmpty);
        return parts;
    }

    /** True when {@code opToken} occurs at {@code index} as a standalone keyword token. */
    private static boolean matchesOperator(String s, String opToken, int index) {
        int len = opToken.length();
        if (index + len > s.length()) {
            return false;
        }
        // The operator matches case-insensitively, but only with whitespace or a paren on each
        // side, so a name such as ORDER or BRAND is never split.
        if (!s.regionMatches(true, index, opToken, 0, len)) {
            return false;
        }
        int before = index - 1;
        int after = index + len;
        boolean leftBoundary = before < 0
                || Character.isWhitespace(s.charAt(before))
                || s.charAt(before) == '(';
        boolean rightBoundary = after >= s.length()
                || Character.isWhitespace(s.charAt(after))
                || s.charAt(after) == ')'
                || s.charAt(after) == '(';
        return leftBoundary && rightBoundary;
    }

    /** Appends missing trailing {@code )} characters so downstream scanners do not lose clause boundaries. */
    private static String balanceParens(String s) {
        if (s == null || s.isEmpty()) {
            return s;
        }
        int depth = 0;
        boolean inSingle = false;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '\'') {
                if (inSingle && i + 1 < s.length() && s.charAt(i + 1) == '\'') {
                    i++;
                    continue;
                }
                inSingle = !inSingle;
                continue;
            }
            if (inSingle) {
                continue;
            }
            if (ch == '(') {
                depth++;
                continue;
            }
            if (ch == ')') {
                depth = Math.max(0, depth - 1);
            }
        }
        // Only missing closers are appended; surplus closing parens are left in place, because
        // depth is clamped at zero rather than going negative.
        if (depth <= 0) {
            return s;
        }
        StringBuilder sb = new StringBuilder(s);
        for (int i = 0; i < depth; i++) {
            sb.append(')');
        }
        return sb.toString();
    }

    /** Cross-joins AND components after per-component DNF expansion. */
    private static List<String> combineAnd(List<List<String>> components, int maxClauses) {
        // The accumulator starts as one empty string so the first component's clauses are added
        // bare, without a leading " AND ".
        List<String> acc = List.of("");
        for (List<String> comp : components) {
            List<String> safeComp = comp.isEmpty() ? List.of("") : comp;
            List<String> next = new ArrayList<>();
            for (String left : acc) {
                for (String right : safeComp) {
                    String f = right.trim();
                    if (f.isEmpty()) {
                        // An empty right side adds nothing to the clause, so the existing left
                        // clause carries over unchanged; empty left plus empty right is dropped.
                        if (!left.isEmpty()) {
                            if (next.size() >= maxClauses) {
                                throw new DnfLimitExceededException();
                            }
                            next.add(left);
                        }
                        continue;
                    }
                    if (next.size() >= maxClauses) {
                        throw new DnfLimitExceededException();
                    }
                    if (left.isEmpty()) {
                        next.add(f);
                    } else if (left.isBlank()) {
                        next.add(f);
                    } else {
                        next.add(left + " AND " + f);
                    }
                }
            }
            acc = next;
        }
        return acc.stream().map(String::trim).filter(x -> !x.isEmpty()).toList();
    }

    /** Removes redundant outer wrapping parentheses while preserving inner grouping. */
    private static String trimParens(String s) {
        if (s == null) {
            return null;
        }
        String t = s.trim();
        if (t.isEmpty()) {
            return t;
        }
        // The loop strips nested wrappers one layer at a time: "((a))" becomes "a". "(a) OR (b)"
        // is left alone because its first paren closes before the last character.
        while (t.startsWith("(") && t.endsWith(")")) {
            int depth = 0;
            boolean balancedWholeWrapper = true;
            boolean inSingle = false;
            for (int i = 0; i < t.length(); i++) {
                char ch = t.charAt(i);
                if (ch == '\'') {
                    if (inSingle && i + 1 < t.length() && t.charAt(i + 1) == '\'') {
                        i++;
                        continue;
                    }
                    inSingle = !inSingle;
                    continue;
                }
                if (inSingle) {
                    continue;
                }
                if (ch == '(') {
                    depth++;
                    continue;
                }
                if (ch == ')') {
                    depth--;
                    // the opening paren must close only at the last character to be a whole wrapper
                    if (depth < 0 || (depth == 0 && i < t.length() - 1)) {
                        balancedWholeWrapper = false;
                        break;
                    }
                }
            }
            // A nonzero depth at the end means the parens are unbalanced, so the outer characters
            // are not treated as a matching pair.
            if (!balancedWholeWrapper || depth != 0) {
                break;
            }
            t = t.substring(1, t.length() - 1).trim();
        }
        return t;
    }
}
