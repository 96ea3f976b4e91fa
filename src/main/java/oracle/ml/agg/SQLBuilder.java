package oracle.ml.agg;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

public class SQLBuilder {

  /**
   * One indent level is two spaces; appendNewline emits it once per level.
   */
  private static final String TAB = "  ";
  private StringBuilder sql;
  /**
   * Added to every appendNewline indent, so nested generators shift output by passing deltas to
   * modifyStartingTabs; each increase must be undone by the matching decrease.
   */
  public int startingTabs = 0;

  public SQLBuilder() {
    sql = new StringBuilder();
  }

  /**
   * Keeps the caller's builder itself, so text appended here shows up in that StringBuilder too.
   */
  public SQLBuilder(StringBuilder sql) {
    this.sql = sql;
  }

  public StringBuilder builder() {
    return sql;
  }

  @Override
  public String toString() {
    return sql.toString();
  }

  public SQLBuilder append(String value) {
    sql.append(value);
    return this;
  }

  public SQLBuilder append(char value) {
    sql.append(value);
    return this;
  }

  public SQLBuilder append(int value) {
    sql.append(value);
    return this;
  }

  public SQLBuilder append(long value) {
    sql.append(value);
    return this;
  }

  public SQLBuilder append(BigDecimal value) {
    sql.append(value);
    return this;
  }

  public SQLBuilder appendQuotedPathIdentifier(String value) {
    appendQuotedPathIdentifier(value, sql);
    return this;
  }

  public static void appendQuotedPathIdentifier(String value, StringBuilder sql) {
    sql.append('"');
    int cp;
    // Steps by code point so a surrogate pair is escaped as one character; cp is declared outside
    // the loop because the increment needs it.
    for (int i = 0; i < value.length(); i += Character.charCount(cp)) {
      cp = value.codePointAt(i);
      if (cp < 0x1F || cp == '\"' || cp == '\'' || cp == '\\' || cp == '`' || cp > 127) {
        appendEscapedChar(cp, sql);
      } else {
        sql.appendCodePoint(cp);
      }
    }
    sql.append('"');
  }

  /**
   * Utility method to convert the path to a string in JSON path format, in the 
   * form $."prop1"."prop2"..
   *
   */
  public SQLBuilder appendPathInLiteral(String... path) {
    sql.append("$");

    for (String s : path) {
      sql.append(".");
      appendQuotedPathIdentifier(s);
    }
    return this;
  }

  /**
   * Utility method to convert the path to a string in JSON path format, in 
   * the form $."prop1"."prop2"..
   *
   */
  public void appendPathInLiteral(Collection<String> path) {
    sql.append("$");

    for (String s : path) {
      sql.append(".");
      appendQuotedPathIdentifier(s);
    }
  }

  /**
   * Utility method to convert the path to a string in JSON path format, in 
   * the form ."prop1"."prop2".., without the leading "$" sign. 
   *
   */
  public SQLBuilder appendPathIdentifiers(String... path) {
    for (String s : path) {
      sql.append(".");
      appendQuotedPathIdentifier(s);
    }
    return this;
  }

  public static void getPathInLiteral(Collection<String> path, StringBuilder sb) {
    sb.append("$");

    for (String s : path) {
      sb.append(".");
      appendQuotedPathIdentifier(s, sb);
    }
  }

  /**
   * Wraps the path in single quotes, e.g. ("a","b") gives '$."a"."b"'; an apostrophe inside a step
   * was already escaped, so it cannot end the literal.
   */
  public SQLBuilder appendPathAsLiteral(String... path) {
    sql.append("'");
    appendPathInLiteral(path);
    sql.append("'");
    return this;
  }

  public void appendPathAsLiteral(Collection<String> path) {
    sql.append("'");
    appendPathInLiteral(path);
    sql.append("'");
  }

  public static void appendEscapedChar(int cp, StringBuilder sql) {
    for (char c : Character.toChars(cp)) {
      String hex = Integer.toHexString(c).toUpperCase();
      sql.append("\\u");
      for (int i = 0; i < (4 - hex.length()); ++i) {
        sql.append('0');
      }
      sql.append(hex);
    }
  }

  /*
   * methods to deal with indentation
   */
  public int getStartingTabs() {
    return startingTabs;
  }

  public void modifyStartingTabs(int val) {
    this.startingTabs += val;
  }

  /**
   * With indent 1 and startingTabs 2 this writes a newline followed by six spaces.
   */
  public SQLBuilder appendNewline(int indent) {
    sql.append("\n");
    for (int i = 0; i < (indent + startingTabs); ++i) {
      sql.append(TAB);
    }
    return this;
  }

  public SQLBuilder appendHint(String hint) throws MongoSodaException {
    if (null == hint) {
      return this;
    }

    validateSqlHint(hint);

    sql.append(" /*+ ").append(hint).append(" */ ");
    return this;
  }

  /**
   * Method which validates the agg hint. Will throw an exception if the hint
   * contains a comment start or end sequence.
   *
   */
  public static void validateSqlHint(String hint) throws MongoSodaException {
    if (null == hint) {
      return;
    }
    if ((hint.indexOf("/*") < 0) && (hint.indexOf("*/") < 0)) {
      return;
    }

    throw MongoSodaException.buildException(MongoMessage.RR_INVALID_AGG_HINT, hint);
  }

  /**
   * appendIdNoCheck wraps the name in double quotes without escaping, so a NUL or embedded double
   * quote is rejected here instead.
   */
  public SQLBuilder appendId(String identifier) throws MongoSodaException {
    if (!isValidSqlQuotedIdentifier(identifier)) {
      throw new MongoSodaException(MongoMessage.PSH_BAD_QUOT_ID.get());
    }
    appendIdNoCheck(identifier);
    return this;
  }

  public SQLBuilder appendLiteral(String literal) throws MongoSodaException {
    sql.append("'").append(escapeSqlStringLiteral(literal)).append("'");
    return this;
  }

  public SQLBuilder appendQualifiedName(String schema, String object) throws MongoSodaException {
    appendId(schema);
    append(".");
    appendId(object);
    return this;
  }

  public void appendIdNoCheck(String identifier) {
    sql.append("\"").append(identifier).append("\"");
  }

  public static boolean isValidSqlQuotedIdentifier(String input) {
    for (int i = 0; i < input.length(); ++i) {
      int cp = input.codePointAt(i);
      if (cp == 0 || cp == '\"') {
        return false;
      }
    }
    return true;
  }

  /**
   * Converts Mongo string literal into SQL string literal.
   *
   * @return converted string or null, if nullOnError is true and input string contains
   * non-ASCII character.
   */
  public static String escapeSqlStringLiteral(String userInput, boolean nullOnError) throws MongoSodaException {
    // The result is created only at the first apostrophe; input without one is returned as the
    // same String.
    StringBuilder result = null;
    int cp;
    for (int i = 0; i < userInput.length(); i += Character.charCount(cp)) {
      cp = userInput.codePointAt(i);
      // On the first apostrophe the untouched prefix is copied, then the apostrophe is written
      // twice: "it's" becomes "it''s".
      if (cp == '\'') {
        if (null == result) {
          result = new StringBuilder(userInput.length() + 2);
          result.append(userInput, 0, i);
        }
        result.appendCodePoint(cp); // the quote is appended again below, doubling it
      } else if (cp > 127) {
        if (nullOnError) {
          return null;
        }

        throw new MongoSodaException(MongoMessage.RR_NON_ASCII.get(userInput));
      }
      if (null != result) {
        result.appendCodePoint(cp);
      }
    }

    return (null != result) ? result.toString() : userInput;
  }

  public static String escapeSqlStringLiteral(String userInput) throws MongoSodaException {
    return escapeSqlStringLiteral(userInput, false);
  }

  /**
   * Splits on dots, so "a.b" becomes $."a"."b"; String.split drops trailing empty pieces, so "a."
   * yields only $."a".
   */
  public static String convertToPathExpr(String path) {
    StringBuilder builder = new StringBuilder();
    getPathInLiteral(Arrays.asList(path.split("\\.")), builder);
    return builder.toString();
  }

  public SQLBuilder appendDoubleQuotedIdentifier(String value) throws MongoSodaException {
    appendDoubleQuotedIdentifier(value, this);
    return this;
  }

  /**
   * Unlike appendQuotedPathIdentifier, this method throws on control, quote or non-ASCII
   * characters instead of escaping them.
   */
  public static void appendDoubleQuotedIdentifier(String value, SQLBuilder sql) throws MongoSodaException {
    sql.append('"');
    int cp;
    for (int i = 0; i < value.length(); i += Character.charCount(cp)) {
      cp = value.codePointAt(i);
      if (cp < 0x1F || cp == '\"' || cp > 127) {
        throw new MongoSodaException(MongoMessage.RR_INVALID_IDENTIFIER, value);
      }
      sql.builder().appendCodePoint(cp);
    }
    sql.append('"');
  }

  public SQLBuilder appendSingleQuotedString(String value) {
    appendSingleQuotedString(value, this);
    return this;
  }

  /**
   * Only apostrophes are doubled; non-ASCII characters are copied unchanged, unlike in
   * escapeSqlStringLiteral.
   */
  public static void appendSingleQuotedString(String value, SQLBuilder sql) {
    sql.append("'");
    int cp;
    for (int i = 0; i < value.length(); i += Character.charCount(cp)) {
      cp = value.codePointAt(i);
      if (cp == '\'') {
        sql.append("''");
      } else {
        sql.builder().appendCodePoint(cp);
      }
    }
    sql.append("'");
  }
}
