package oracle.dbtools.apex.security;

import oracle.dbtools.common.sql.OracleIdentifiers;
import oracle.dbtools.common.sql.SQLIdentifiers;

/**
 * Utilities for validating identifiers (names).
 */
public class DatabaseIdentifiers {
  /**
   * Allows an optional leading "!" and one to three dot-separated names, each starting with a
   * letter, for example "!SCHEMA.PKG.PROC". Inside the brackets "|" is a literal, so it is
   * accepted too.
   */
  private static final String VALID_QUALIFIED_IDENTIFIER_PATTERN =
      "^!?(\\p{Alpha}[\\p{Alnum}|_|$|#]*)(\\.\\p{Alpha}[\\p{Alnum}|_|$|#]*){0,2}$";

  /**
   * Regular expression that determines valid unquoted identifiers.
   */
  private static final String VALID_IDENTIFIER_PATTERN = "(\\p{Alpha}[\\p{Alnum}|_|$|#]{0,127})";

  /**
   * Test whether the procedure name is a supported, potentially qualified identifier
   * name (per the Oracle Database restrictions on identifiers).
   *
   * @param name procedure name to check
   * @return {@code true} if the procedure name consists of one to three dot separated identifiers,
   * optionally prefixed with a {@code !}.
   */
  public static boolean isValidQualifiedIdentifier(String name) {
    return name != null && name.matches(VALID_QUALIFIED_IDENTIFIER_PATTERN);
  }

  /**
   * Test whether the name from a configuration property is a supported procedure name: an identifier
   * or list of identifiers, with optional surrounding double quotes per Oracle Database rules
   * for identifiers.
   * @param name procedure name from the configuration
   * @return {@code true} if the name is potentially a procedure name, {@code false} otherwise.
   */
  public static boolean isValidConfiguredProcedureName(String name) {
    // Empty input returns false before the parser runs.
    if (name == null || ( name.isEmpty())) {
      return false;
    }
    try {
      // Quoted names such as "My Proc" are parsed here. Syntax errors come back as
      // IllegalArgumentException and are treated as invalid.
      final int numberOfIdentifiers = ORACLE_IDENTIFIERS.getQualifiedComponents(name).size();
      return  numberOfIdentifiers<= MAX_CONFIGURED_PROCEDURE_NAME_COMPONENTS;
    } catch (IllegalArgumentException ignore) {
      return false;
    }
  }

  /**
   * Test whether the identifier is a valid unqualified identifier name in Oracle
   * Database, and APEX schema designs.
   *
   * @param name procedure name to check
   * @return {@code true} if the name is valid.
   */
  public static boolean isValidIdentifier(String name) {
    return name != null && name.matches(VALID_IDENTIFIER_PATTERN);
  }

  /**
   * Must stay above any static use; it is only read when a method runs, after class
   * initialisation.
   */
  private static final OracleIdentifiers ORACLE_IDENTIFIERS = OracleIdentifiers.of(SQLIdentifiers.IdentifierPolicy.minimalPolicy());

  // At most three dot separated components.
  private static final int MAX_CONFIGURED_PROCEDURE_NAME_COMPONENTS = 3;

}
