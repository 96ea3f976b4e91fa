/*
 * Rejects regex literals that are null, longer than the cap, use constructs the scanner bans, or
 * fail to compile, by throwing UnsafeRegexException. validateForPersistence runs the cheap checks
 * first, then validateConstructs, then Pattern.compile. validateConstructs is a single
 * left-to-right scan that tracks escapes, character classes and a stack of GroupInfo for the open
 * groups. The quantifier helpers share one convention: quantifierTokenEnd returns the last index
 * of a quantifier token, or index - 1 when none starts there, so callers can jump past it.
 */
package oracle.dbtools.baas.authz.regex;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Validates CEL regex literals before persistence.
 */
public final class RegexSafetyValidator {

    /** Maximum accepted pattern length before compilation. */
    public static final int MAX_REGEX_LENGTH = 2048;

    /** Rejection message for unsafe constructs. */
    public static final String UNSAFE_REGEX_MESSAGE = "Unsafe regex in CEL rule";

    /**
     * Limit on variable-length quantifiers (*, +, ?, or braces with a comma) summed over the whole
     * pattern, because each group's count is folded into its parent when it closes; "a*b+" counts
     * 2 and is rejected.
     */
    private static final int MAX_TOP_LEVEL_VARIABLE_QUANTIFIERS = 1;

    private RegexSafetyValidator() {}

    /** Validates {@code pattern} for save-time persistence and rejects unsupported or risky constructs. */
    public static void validateForPersistence(String pattern) {
        if (pattern == null) {
            throw unsafe();
        }
        if (pattern.length() > MAX_REGEX_LENGTH) {
            throw unsafe();
        }
        // The construct scan runs before compilation, so a banned construct is rejected even when
        // it is valid Java regex syntax.
        validateConstructs(pattern);
        try {
            Pattern.compile(pattern);
        } catch (PatternSyntaxException e) {
            throw unsafe();
        }
    }

    private static void validateConstructs(String pattern) {
        Deque<GroupInfo> groups = new ArrayDeque<>();
        boolean inCharacterClass = false;
        int characterClassDepth = 0;
        int topLevelVariableQuantifiers = 0;
        for (int i = 0; i < pattern.length(); i++) {
            char ch = pattern.charAt(i);
            // The escaped character is consumed here so it is never read as a group, class or
            // quantifier. Digit and \k backreferences and \Q or \E quoting are rejected, and a
            // trailing lone backslash is left to the compile step.
            if (ch == '\\') {
                if (i + 1 < pattern.length()) {
                    i++;
                    char escaped = pattern.charAt(i);
                    if (escaped == 'Q' || escaped == 'E' || Character.isDigit(escaped) || escaped == 'k') {
                        throw unsafe();
                    }
                }
                continue;
            }
            // The contents of a character class are skipped; a nested '[' raises the depth, so the
            // class ends only at its matching ']'.
            if (inCharacterClass) {
                if (ch == '[') {
                    characterClassDepth++;
                } else if (ch == ']' && --characterClassDepth == 0) {
                    inCharacterClass = false;
                }
                continue;
            }
            if (ch == '[') {
                inCharacterClass = true;
                characterClassDepth = 1;
                continue;
            }
            if (ch == '(') {
                // Only the non-capturing "(?:" form is accepted among "(?" forms, so lookarounds,
                // inline flags and named groups throw. Advancing i past "?:" keeps the '?' from
                // being read as a quantifier.
                if (i + 1 < pattern.length() && pattern.charAt(i + 1) == '?') {
                    if (i + 2 >= pattern.length() || pattern.charAt(i + 2) != ':') {
                        throw unsafe();
                    }
                    groups.push(new GroupInfo());
                    i += 2;
                } else {
                    groups.push(new GroupInfo());
                }
                continue;
            }
            if (ch == ')') {
                if (!groups.isEmpty()) {
                    GroupInfo group = groups.pop();
                    // quantified is true when a quantifier token begins right after ')'. A
                    // quantified group that already holds a quantifier or alternation, such as
                    // "(a+)+" or "(a|b)*", is rejected.
                    int quantifierTokenEnd = quantifierTokenEnd(pattern, i + 1);
                    boolean quantified = quantifierTokenEnd >= i + 1;
                    boolean variableQuantified = isVariableQuantifierAt(pattern, i + 1);
                    if (quantified && (group.hasQuantifier || group.hasAlternation)) {
                        throw unsafe();
                    }
                    // Closing an outermost group adds its inner variable count, plus one for its
                    // own variable quantifier, to the pattern total; "(a*)b?" reaches 2 and
                    // throws.
                    if (groups.isEmpty()) {
                        topLevelVariableQuantifiers += group.variableQuantifierCount;
                        if (variableQuantified) {
                            topLevelVariableQuantifiers++;
                        }
                        if (topLevelVariableQuantifiers > MAX_TOP_LEVEL_VARIABLE_QUANTIFIERS) {
                            throw unsafe();
                        }
                        if (quantified) {
                            i = quantifierTokenEnd;
                        }
                    } else {
                        // A nested group passes its flags and counts to the enclosing group, so a
                        // quantifier on the outer group sees everything inside it.
                        GroupInfo parent = groups.peek();
                        parent.hasAlternation |= group.hasAlternation;
                        parent.hasQuantifier |= group.hasQuantifier || quantified;
                        parent.variableQuantifierCount += group.variableQuantifierCount;
                        if (variableQuantified) {
                            parent.variableQuantifierCount++;
                        }
                        if (quantified) {
                            i = quantifierTokenEnd;
                        }
                    }
                }
                continue;
            }
            if (ch == '|') {
                if (!groups.isEmpty()) {
                    groups.peek().hasAlternation = true;
                }
                continue;
            }
            // A quantifier inside a group marks that group; outside any group, only variable
            // quantifiers count toward the limit.
            if (isQuantifierAt(pattern, i)) {
                if (!groups.isEmpty()) {
                    GroupInfo group = groups.peek();
                    group.hasQuantifier = true;
                    if (isVariableQuantifierAt(pattern, i)) {
                        group.variableQuantifierCount++;
                    }
                } else if (isVariableQuantifierAt(pattern, i)
                        && ++topLevelVariableQuantifiers > MAX_TOP_LEVEL_VARIABLE_QUANTIFIERS) {
                    throw unsafe();
                }
                // The loop's i++ then lands on the first character after the quantifier, including
                // any lazy or possessive suffix.
                i = quantifierTokenEnd(pattern, i);
            }
        }
    }

    private static boolean isQuantifierAt(String pattern, int index) {
        return quantifierTokenEnd(pattern, index) >= index;
    }

    private static boolean isVariableQuantifierAt(String pattern, int index) {
        if (index >= pattern.length()) {
            return false;
        }
        char ch = pattern.charAt(index);
        if (ch == '*' || ch == '+' || ch == '?') {
            return true;
        }
        int end = quantifierEnd(pattern, index);
        if (end <= index) {
            return false;
        }
        // A comma inside the braces makes the count variable, as in "{2,}" or "{2,5}", while "{3}"
        // is fixed.
        for (int i = index + 1; i < end; i++) {
            if (pattern.charAt(i) == ',') {
                return true;
            }
        }
        return false;
    }

    /**
     * For "a{2,5}?" at index 1, quantifierEnd gives 5 and the '?' suffix moves the result to 6.
     */
    private static int quantifierTokenEnd(String pattern, int index) {
        if (index >= pattern.length()) {
            return index - 1;
        }
        char ch = pattern.charAt(index);
        int end;
        if (ch == '*' || ch == '+' || ch == '?') {
            end = index;
        } else {
            end = quantifierEnd(pattern, index);
            if (end <= index) {
                return index - 1;
            }
        }
        if (end + 1 < pattern.length()) {
            char suffix = pattern.charAt(end + 1);
            if (suffix == '?' || suffix == '+') {
                return end + 1;
            }
        }
        return end;
    }

    /**
     * Returns the index of the closing '}' of a brace quantifier with at least one digit and at
     * most one comma, or index itself otherwise; "{3}" and "{,5}" qualify, while "{}" and "{a}" do
     * not.
     */
    private static int quantifierEnd(String pattern, int index) {
        if (index >= pattern.length() || pattern.charAt(index) != '{') {
            return index;
        }
        int i = index + 1;
        boolean sawDigit = false;
        boolean sawComma = false;
        while (i < pattern.length()) {
            char ch = pattern.charAt(i);
            if (Character.isDigit(ch)) {
                sawDigit = true;
                i++;
                continue;
            }
            if (ch == ',' && !sawComma) {
                sawComma = true;
                i++;
                continue;
            }
            if (ch == '}' && sawDigit) {
                return i;
            }
            return index;
        }
        return index;
    }

    private static UnsafeRegexException unsafe() {
        return new UnsafeRegexException();
    }

    /** Raised when a literal is missing, too long, syntactically invalid or matches a banned construct. */
    public static final class UnsafeRegexException extends IllegalArgumentException {
        private static final long serialVersionUID = 1L;

        /** Creates an exception with the rejection message. */
        public UnsafeRegexException() {
            super(UNSAFE_REGEX_MESSAGE);
        }
    }

    /**
     * Facts about one open group, including those inherited from groups already closed inside it.
     */
    private static final class GroupInfo {
        private boolean hasAlternation;
        private boolean hasQuantifier;
        private int variableQuantifierCount;
    }
}
