package oracle.dbtools.baas.authz.policy;

import java.util.Map;
import java.util.Set;

import oracle.dbtools.baas.authz.model.Condition;
import oracle.dbtools.baas.authz.model.Limits;
import oracle.dbtools.baas.authz.model.Query;
import oracle.dbtools.baas.authz.parser.RuleParser;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Which query operators and rule constraints the in-memory engine decides itself. Anything else
 * is left to the database.
 */
public final class OperatorPolicy {
  private static final Set<String> QUERY_OPERATORS = Set.of("==", "!=", "<", "<=", ">", ">=", "in",
      "array-contains", "array-contains-all", "array-contains-any");

  private OperatorPolicy() {}

  /**
   * True when every condition uses a known operator and the query stays within {@link Limits}:
   * predicate count, "in" and array list sizes, and field path length.
   */
  public static boolean queryOperatorsAllowed(Query query) {
    // Rejects an oversized query before any condition is inspected.
    if (query.conditions().size() > Limits.MAX_PREDICATES) {
      return false;
    }
    for (Condition c : query.conditions()) {
      // One unknown or null operator rejects the whole query.
      if (c.op() == null || !QUERY_OPERATORS.contains(c.op())) {
        return false;
      }
      if (c.field() == null || c.field().isEmpty() || c.field().length() > Limits.MAX_FIELD_PATH_LENGTH) {
        return false;
      }
      // A null or non-array value counts as size zero, so only array values meet the list caps.
      int size = c.value() != null && c.value().isArray() ? c.value().size() : 0;
      if ("in".equals(c.op()) && size > Limits.MAX_IN_SIZE) {
        return false;
      }
      // Both array-contains-any and array-contains-all share one cap; c.op() is non-null after the
      // check above.
      if ((c.op().equals("array-contains-any") || c.op().equals("array-contains-all"))
          && size > Limits.MAX_CONTAINS_ANY_SIZE) {
        return false;
      }
    }
    return true;
  }

  /**
   * True when each field constraint of the branch has a kind the normalizer represents, with the
   * single value that equality, inequality and range kinds compare against.
   */
  public static boolean ruleOperatorsSupported(RuleParser.ParsedRule rule, Log log) {
    // Counts constrained fields, not terms; terms per field are not capped here.
    if (rule.resourceConstraints().size() > Limits.MAX_CONSTRAINED_FIELDS) {
      log.fine("rule operators: too many constrained fields");
      return false;
    }
    for (Map.Entry<String, RuleParser.FieldConstraint> e : rule.resourceConstraints().entrySet()) {
      for (RuleParser.FieldConstraint fc : e.getValue().terms()) {
        switch (fc.kind()) {
          case EQ_LITERAL, EQ_BOOL_TRUE, NEQ_LITERAL, GT, GTE, LT, LTE -> {
            // Zero values and several values both fail.
            if (fc.values().size() != 1) {
              log.fine("rule operators: " + fc.kind() + " needs one value, field=" + e.getKey());
              return false;
            }
          }
          case IN, ARRAY_HAS_ALL, ARRAY_HAS_ANY -> {
            // any list size is accepted
          }
          // Any other kind fails the whole rule.
          default -> {
            log.fine("rule operators: unsupported " + fc.kind() + " field=" + e.getKey());
            return false;
          }
        }
      }
    }
    return true;
  }
}
