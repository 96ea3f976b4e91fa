/*
 * Stand-in for the SQL command-line tool's parser: the result of parsing a text; its root node is
 * null when the text does not parse.
 */
package oracle.dbtools.parser;

public interface Parsed {

    Object getRoot();
}
