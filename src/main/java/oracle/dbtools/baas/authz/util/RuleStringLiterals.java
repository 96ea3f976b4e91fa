package oracle.dbtools.baas.authz.util;

/**
 * Text forms of stored rule conditions on their way into the rule parser.
 */
public final class RuleStringLiterals {
  private static final String PACKAGE_PREFIX = "BAASSYS.DBMS_BAAS.";

  private RuleStringLiterals() {}

  /**
   * Removes the "BAASSYS.DBMS_BAAS." qualifier (any case) from the function names outside string
   * literals, so "BAASSYS.DBMS_BAAS.in_obaas(:1, 'x')" becomes "in_obaas(:1, 'x')".
   */
  public static String normalizeForParser(String condition) {
    StringBuilder sb = new StringBuilder(condition.length());
    boolean inLiteral = false;
    int i = 0;
    while (i < condition.length()) {
      char ch = condition.charAt(i);
      // Each quote toggles the state. A doubled quote inside a literal toggles twice, so it stays
      // inside.
      if (ch == '\'') {
        inLiteral = !inLiteral;
      } else if (!inLiteral && condition.regionMatches(true, i, PACKAGE_PREFIX, 0, PACKAGE_PREFIX.length())) {
        i += PACKAGE_PREFIX.length();
        // The prefix characters are dropped without being appended.
        continue;
      }
      sb.append(ch);
      i++;
    }
    return sb.toString();
  }

  /**
   * Decodes the body of a single-quoted rule literal: a doubled quote is one quote, and the
   * backslash escapes \b \t \n \f \r \\ and octal \NNN are read back; any other escaped
   * character stands for itself.
   */
  public static String unescapeParserString(String body) {
    StringBuilder out = new StringBuilder(body.length());
    for (int i = 0; i < body.length(); i++) {
      char ch = body.charAt(i);
      // A doubled quote is checked before escapes, so '' is one quote even next to a backslash.
      if (ch == '\'' && i + 1 < body.length() && body.charAt(i + 1) == '\'') {
        out.append('\'');
        i++;
        continue;
      }
      // A trailing lone backslash is kept as a plain character.
      if (ch != '\\' || i + 1 >= body.length()) {
        out.append(ch);
        continue;
      }
      char esc = body.charAt(++i);
      switch (esc) {
        case 'b' -> out.append('\b');
        case 't' -> out.append('\t');
        case 'n' -> out.append('\n');
        case 'f' -> out.append('\f');
        case 'r' -> out.append('\r');
        default -> {
          if (esc >= '0' && esc <= '7') {
            int value = esc - '0';
            int digits = 1;
            // Reads at most three octal digits in all: \101 gives 65 ('A'), and \1012 gives 'A'
            // then '2'. \8 is not octal and falls to the default branch as '8'.
            while (digits < 3 && i + 1 < body.length() && body.charAt(i + 1) >= '0' && body.charAt(i + 1) <= '7') {
              value = value * 8 + (body.charAt(++i) - '0');
              digits++;
            }
            out.append((char) value);
          } else {
            out.append(esc);
          }
        }
      }
    }
    return out.toString();
  }
}
