package oracle.dbtools.baas.authz.model;

/**
 * Why a query was not passed.
 */
public enum Reason {
  unsupported_rule, no_applicable_rule, rule_unsatisfiable
}
