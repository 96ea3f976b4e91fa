/*
 * Stand-in for the SQL command-line tool's SQL lexer: the kinds of token LexerToken splits SQL into.
 */
package oracle.dbtools.parser;

public enum Token {
    /** A name or keyword. */
    IDENTIFIER,
    /** An unsigned integer or decimal number. */
    DIGITS,
    /** A '...' (or q'[...]') literal. */
    QUOTED_STRING,
    /** A "..." quoted name. */
    DQUOTED_STRING,
    /** Any other character, one a token. */
    OPERATION
}
