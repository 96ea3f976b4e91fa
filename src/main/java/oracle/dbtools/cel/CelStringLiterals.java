/*
 * Converts string tokens from CEL source into the single-quoted literal form used in generated
 * rule text, and back again. Conversion first decodes the token's backslash escapes into plain
 * characters. It then re-escapes them for the rule layer, where a quote is doubled and control
 * characters become backslash escapes. When dmlViaSqlstmt is set, every quote is doubled once more
 * for embedding in a SQL string. decodeEmittedRuleStringLiteral undoes both layers, so decoding
 * the output of emitRuleStringLiteral with the same flag gives back the decoded token text.
 */
package oracle.dbtools.cel;

final class CelStringLiterals {
    private CelStringLiterals() {
    }

    /**
     * Example: the token 'it\'s' decodes to it's and becomes the rule literal 'it''s'. With
     * dmlViaSqlstmt it becomes ''it''''s'', because the SQL layer doubles the outer quotes as
     * well.
     */
    static String emitRuleStringLiteral(String celToken, boolean dmlViaSqlstmt) {
        String literal = toRuleStringLiteral(decodeCelStringLiteral(celToken));
        return dmlViaSqlstmt ? escapeSqlStringLayer(literal) : literal;
    }

    /**
     * Emits a string element inside a CEL list literal: the quoted rule literal
     * is escaped once more for the list layer.
     */
    static String emitListStringElement(String celToken, boolean dmlViaSqlstmt) {
        // The element is first built as a complete quoted literal, then escaped again without
        // adding new quotes. So 'it\'s' gives ''it''''s'' before any SQL layer, and one decoded
        // backslash ends up as four.
        String elementLiteral = toRuleStringLiteral(decodeCelStringLiteral(celToken));
        String listContent = escapeRuleStringContent(elementLiteral);
        return dmlViaSqlstmt ? escapeSqlStringLayer(listContent) : listContent;
    }

    /**
     * Drops the first and last characters without checking that they are quotes; a null token or
     * one shorter than two characters gives an empty string. An unknown escape keeps the escaped
     * character, so \x gives x, and a backslash at the very end is kept as it is.
     */
    static String decodeCelStringLiteral(String celToken) {
        if (celToken == null || celToken.length() < 2) {
            return "";
        }

        String body = celToken.substring(1, celToken.length() - 1);
        StringBuilder decoded = new StringBuilder(body.length());
        for (int i = 0; i < body.length(); i++) {
            char ch = body.charAt(i);
            if (ch != '\\' || i + 1 >= body.length()) {
                decoded.append(ch);
                continue;
            }

            char esc = body.charAt(++i);
            switch (esc) {
                case 'b':
                    decoded.append('\b');
                    break;
                case 't':
                    decoded.append('\t');
                    break;
                case 'n':
                    decoded.append('\n');
                    break;
                case 'f':
                    decoded.append('\f');
                    break;
                case 'r':
                    decoded.append('\r');
                    break;
                case '"':
                    decoded.append('"');
                    break;
                case '\'':
                    decoded.append('\'');
                    break;
                case '\\':
                    decoded.append('\\');
                    break;
                default:
                    // Octal escapes take one to three digits, so \12 gives code 10, and \1234
                    // gives code 83 followed by the character 4. Three digits can reach 511, which
                    // the cast still stores as one char.
                    if (esc >= '0' && esc <= '7') {
                        int value = esc - '0';
                        int digits = 1;
                        while (digits < 3 && i + 1 < body.length()
                                && body.charAt(i + 1) >= '0' && body.charAt(i + 1) <= '7') {
                            i++;
                            value = value * 8 + (body.charAt(i) - '0');
                            digits++;
                        }
                        decoded.append((char) value);
                    } else {
                        decoded.append(esc);
                    }
                    break;
            }
        }

        return decoded.toString();
    }

    /**
     * Doubles every single quote, including the ones that delimit the literal. A null input is
     * returned as null.
     */
    static String escapeSqlStringLayer(String text) {
        return text == null ? null : text.replace("'", "''");
    }

    /**
     * Returns null when the input is null, or when it is not wrapped in single quotes once the SQL
     * layer is removed. Inside the body, a doubled quote becomes one quote, and the backslash
     * escapes the encoder emits are decoded.
     */
    static String decodeEmittedRuleStringLiteral(String emittedLiteral, boolean dmlViaSqlstmt) {
        if (emittedLiteral == null) {
            return null;
        }

        String ruleLiteral = dmlViaSqlstmt ? unescapeSqlStringLayer(emittedLiteral) : emittedLiteral;
        if (ruleLiteral.length() < 2 || ruleLiteral.charAt(0) != '\'' || ruleLiteral.charAt(ruleLiteral.length() - 1) != '\'') {
            return null;
        }

        String body = ruleLiteral.substring(1, ruleLiteral.length() - 1);
        StringBuilder decoded = new StringBuilder(body.length());
        for (int i = 0; i < body.length(); i++) {
            char ch = body.charAt(i);
            // Quotes are checked before backslashes because the encoder writes a quote as two
            // quotes, not as a backslash escape.
            if (ch == '\'' && i + 1 < body.length() && body.charAt(i + 1) == '\'') {
                decoded.append('\'');
                i++;
                continue;
            }
            if (ch != '\\' || i + 1 >= body.length()) {
                decoded.append(ch);
                continue;
            }

            char esc = body.charAt(++i);
            switch (esc) {
                case 'b':
                    decoded.append('\b');
                    break;
                case 't':
                    decoded.append('\t');
                    break;
                case 'n':
                    decoded.append('\n');
                    break;
                case 'f':
                    decoded.append('\f');
                    break;
                case 'r':
                    decoded.append('\r');
                    break;
                case '\\':
                    decoded.append('\\');
                    break;
                default:
                    if (esc >= '0' && esc <= '7') {
                        int value = esc - '0';
                        int digits = 1;
                        while (digits < 3 && i + 1 < body.length()
                                && body.charAt(i + 1) >= '0' && body.charAt(i + 1) <= '7') {
                            i++;
                            value = value * 8 + (body.charAt(i) - '0');
                            digits++;
                        }
                        decoded.append((char) value);
                    } else {
                        decoded.append(esc);
                    }
                    break;
            }
        }

        return decoded.toString();
    }

    /**
     * Collapses each pair of quotes into one while scanning left to right, so three quotes in a
     * row give two.
     */
    private static String unescapeSqlStringLayer(String text) {
        StringBuilder unescaped = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '\'' && i + 1 < text.length() && text.charAt(i + 1) == '\'') {
                unescaped.append('\'');
                i++;
            } else {
                unescaped.append(ch);
            }
        }
        return unescaped.toString();
    }

    private static String toRuleStringLiteral(String value) {
        return "'" + escapeRuleStringContent(value) + "'";
    }

    /**
     * A null value gives an empty string, so toRuleStringLiteral yields a pair of quotes. Named
     * control characters use letter escapes, while any other code below 0x20, and 0x7f, use a
     * three-digit octal escape.
     */
    private static String escapeRuleStringContent(String value) {
        if (value == null) {
            return "";
        }

        StringBuilder escaped = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            switch (ch) {
                case '\b':
                    escaped.append("\\b");
                    break;
                case '\t':
                    escaped.append("\\t");
                    break;
                case '\n':
                    escaped.append("\\n");
                    break;
                case '\f':
                    escaped.append("\\f");
                    break;
                case '\r':
                    escaped.append("\\r");
                    break;
                case '\'':
                    escaped.append("''");
                    break;
                case '\\':
                    escaped.append("\\\\");
                    break;
                default:
                    if (ch < 0x20 || ch == 0x7f) {
                        appendOctalEscape(escaped, ch);
                    } else {
                        escaped.append(ch);
                    }
                    break;
            }
        }
        return escaped.toString();
    }

    /**
     * Writes exactly three octal digits from the low nine bits, so 0x01 gives \001 and 0x7f gives
     * \177. The fixed width keeps a digit that follows from being read as part of the escape.
     */
    private static void appendOctalEscape(StringBuilder out, char ch) {
        out.append('\\');
        out.append((char) ('0' + ((ch >> 6) & 0x7)));
        out.append((char) ('0' + ((ch >> 3) & 0x7)));
        out.append((char) ('0' + (ch & 0x7)));
    }

}
