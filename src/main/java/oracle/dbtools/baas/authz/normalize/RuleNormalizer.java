package oracle.dbtools.baas.authz.normalize;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import oracle.dbtools.baas.authz.model.AuthContext;
import oracle.dbtools.baas.authz.parser.RuleParser;
import oracle.dbtools.baas.authz.util.JsonUtil;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * RuleNormalizer
 *
 * <p>Normalizes ParsedRule -&gt; NormalizedRule. Substitutes request.auth.* and request.query.*
 * literals and collapses conjuncts per-field.
 */
public final class RuleNormalizer {
  private RuleNormalizer() {}

  public static NormalizedRule normalize(RuleParser.ParsedRule r, AuthContext ctx) {
    Map<String, FieldDomain> byField = new HashMap<>();

    for (Map.Entry<String, RuleParser.FieldConstraint> e : r.resourceConstraints().entrySet()) {
      String field = e.getKey();
      // Keys that end up with the same name, such as "resource.data.x" and "x", overwrite each
      // other in map iteration order.
      String normField = field;
      // A null key skips the prefix checks and is stored as is.
      if (field != null) {
        if (field.equals("resource.data")) normField = "data";
        else if (field.startsWith("resource.data.")) normField = field.substring("resource.data.".length());
      }
      List<FieldDomain> domains = new ArrayList<>();
      for (RuleParser.FieldConstraint fc : e.getValue().terms()) {
        // Substitute values (unresolvable auth/query references are dropped)
        List<JsonNode> vals = fc.values();
        List<JsonNode> substituted = new ArrayList<>();
        for (JsonNode v : vals) {
          // Only text can be a reference; numbers, booleans and nulls are kept unchanged.
          if (v != null && v.isTextual()) {
            String t = v.asText();
            if (t.startsWith("request.auth") || t.startsWith("request.query")) {
              // An empty result drops the value entirely, and the continue keeps the raw reference
              // text out of the list.
              JsonUtil.substituteAuth(v, ctx).ifPresent(substituted::add);
              continue;
            }
          }
          substituted.add(v);
        }

        // Convert to FieldDomain based on kind
        FieldDomain domain = toDomain(substituted, fc.kind());
        // A null domain adds nothing, so a field whose terms are all "!=" gets no entry at all.
        if (domain != null) domains.add(domain);
      }
      // Collapse multiple conjuncts for the same field; fields without a domain are omitted
      if (domains.size() == 1) {
        // The size checks matter because ConjunctionDomain rejects an empty list.
        byField.put(normField, domains.get(0));
      } else if (domains.size() > 1) {
        // Wrap in ConjunctionDomain to preserve all constraints
        byField.put(normField, new ConjunctionDomain(domains));
      }
    }

    return new NormalizedRule(byField);
  }

  /** Optional plugin logging for fast-path diagnostics. Does not emit values. */
  public static NormalizedRule normalize(RuleParser.ParsedRule r, AuthContext ctx, Log log) {
    // Normalization runs whether or not log is null. The output looks like "RuleNormalizer:
    // owner=eq, tags=array", in HashMap order, and a ConjunctionDomain shows as "other".
    NormalizedRule nr = normalize(r, ctx);
    if (log != null) {
      StringBuilder sb = new StringBuilder("RuleNormalizer: ");
      boolean first = true;
      for (Map.Entry<String, FieldDomain> e : nr.byField().entrySet()) {
        if (!first) sb.append(", ");
        first = false;
        FieldDomain d = e.getValue();
        String kind =
            (d instanceof EqualityDomain)
                ? "eq"
                : (d instanceof RangeDomain)
                    ? "range"
                    : (d instanceof ArrayContainsDomain)
                        ? "array"
                        : (d instanceof RegexDomain) ? "regex" : "other";
        sb.append(e.getKey()).append('=').append(kind);
      }
      log.fine(sb.toString());
    }
    return nr;
  }

  /**
   * Fast-path contradiction detection for a NormalizedRule.
   *
   * <p>Detects:
   *
   * <ul>
   *   <li>Empty equality domain
   *   <li>Contradictory ranges
   * </ul>
   */
  public static boolean isUnsat(NormalizedRule r) {
    // A null rule counts as satisfiable.
    if (r == null) return false;
    for (FieldDomain d : r.byField().values()) {
      // Only top-level domains are checked, so domains inside a ConjunctionDomain, and array or
      // regex domains, never make this return true.
      if (d instanceof EqualityDomain ed && ed.allowed().isEmpty()) return true;
      if (d instanceof RangeDomain rd && rangeContradictory(rd)) return true;
    }
    return false;
  }

  /**
   * Example: lower 7 and upper 3 gives true. Lower 5 exclusive and upper 5 inclusive gives cmp 0
   * without both inclusive, so true. A text lower with a numeric upper is incomparable, so false.
   */
  private static boolean rangeContradictory(RangeDomain r) {
    if (r.lower().isEmpty() || r.upper().isEmpty()) return false;
    int cmp = compare(r.lower().get().value(), r.upper().get().value());
    if (cmp == Integer.MIN_VALUE) return false;
    if (cmp > 0) return true;
    if (cmp == 0) return !(r.lower().get().inclusive() && r.upper().get().inclusive());
    return false;
  }

  /**
   * Integer.MIN_VALUE means null or mismatched types. No real comparison can return it, because
   * BigDecimal and Boolean give -1, 0 or 1 and String differences never reach it. BigDecimal
   * ignores scale, so 1 and 1.0 compare equal.
   */
  private static int compare(JsonNode a, JsonNode b) {
    if (a == null || b == null) return Integer.MIN_VALUE;
    if (a.isNumber() && b.isNumber()) return a.decimalValue().compareTo(b.decimalValue());
    if (a.isTextual() && b.isTextual()) return a.asText().compareTo(b.asText());
    if (a.isBoolean() && b.isBoolean()) return Boolean.compare(a.asBoolean(), b.asBoolean());
    return Integer.MIN_VALUE;
  }

  private static FieldDomain toDomain(List<JsonNode> values, RuleParser.FieldConstraint.Kind kind) {
    switch (kind) {
      case EQ_LITERAL:
      case EQ_BOOL_TRUE:
        {
          java.util.Set<JsonNode> s = new java.util.HashSet<>();
          // Only the first value is used. If an unresolved reference emptied the list, the set is
          // empty and isUnsat reports the rule unsatisfiable.
          if (!values.isEmpty()) s.add(JsonUtil.canonicalizeEqualityValue(values.get(0)));
          return new EqualityDomain(s);
        }
      case IN:
        // Values that are equal after canonicalization collapse into one entry, and an empty list
        // yields an empty, unsatisfiable domain.
        return new EqualityDomain(canonicalizeEqualityValues(values));
      case NEQ_LITERAL:
        // Complement cannot be represented without a known universe of values. Just omit.
        return null;
      case GT:
        {
          // With no values the bound holds null, which compare treats as incomparable, so
          // rangeContradictory never flags it.
          JsonNode v = values.isEmpty() ? null : values.get(0);
          return new RangeDomain(Optional.of(new RangeDomain.Bound(v, false)), Optional.empty());
        }
      case GTE:
        {
          JsonNode v = values.isEmpty() ? null : values.get(0);
          return new RangeDomain(Optional.of(new RangeDomain.Bound(v, true)), Optional.empty());
        }
      case LT:
        {
          JsonNode v = values.isEmpty() ? null : values.get(0);
          return new RangeDomain(Optional.empty(), Optional.of(new RangeDomain.Bound(v, false)));
        }
      case LTE:
        {
          JsonNode v = values.isEmpty() ? null : values.get(0);
          return new RangeDomain(Optional.empty(), Optional.of(new RangeDomain.Bound(v, true)));
        }
      case ARRAY_HAS_ALL:
        {
          // Array values are kept as given, without the canonicalization that equality values get.
          java.util.Set<JsonNode> all = new java.util.HashSet<>(values);
          return new ArrayContainsDomain(all, java.util.Set.of(), false);
        }
      case ARRAY_HAS_ANY:
        {
          java.util.Set<JsonNode> any = new java.util.HashSet<>(values);
          return new ArrayContainsDomain(java.util.Set.of(), any, false);
        }
      // Returning null drops this term from the field's domains.
      case CONJUNCTION:
        // Nested conjunctions are ignored defensively
        return null;
      default:
        return null;
    }
  }

  /**
   * Mapping every value through JsonUtil lets values that canonicalize to the same node compare
   * equal when sets are intersected or checked.
   */
  private static java.util.Set<JsonNode> canonicalizeEqualityValues(List<JsonNode> values) {
    java.util.Set<JsonNode> result = new java.util.HashSet<>();
    for (JsonNode value : values) {
      result.add(JsonUtil.canonicalizeEqualityValue(value));
    }
    return result;
  }
}
