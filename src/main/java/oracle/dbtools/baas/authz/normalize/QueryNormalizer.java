package oracle.dbtools.baas.authz.normalize;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import oracle.dbtools.baas.authz.model.Condition;
import oracle.dbtools.baas.authz.model.Query;
import oracle.dbtools.baas.authz.util.JsonUtil;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * QueryNormalizer
 *
 * <p>Note: We intentionally treat unsupported comparisons defensively: conditions whose operator
 * cannot be represented in a domain are dropped.
 */
public final class QueryNormalizer {

  private QueryNormalizer() {}

  /**
   * Normalize a parsed Query into AND-of-domains per field.
   *
   * <p>Rules (summary):
   *
   * <ul>
   *   <li>Merge conjuncts per-field using domain-specific merge semantics
   *   <li>Equality sets intersect
   *   <li>Ranges merge by bounds
   *   <li>Unsupported ops are dropped (defensive)
   * </ul>
   *
   * @param q the query to normalize
   * @return the normalized query
   */
  public static NormalizedQuery normalize(Query q) {
    // Each field keeps one domain; later conditions on the same field merge into it or replace it,
    // so the result depends on condition order.
    Map<String, FieldDomain> byField = new HashMap<>();

    for (Condition c : q.conditions()) {
      String f = c.field();
      FieldDomain existing = byField.get(f);

      switch (c.op()) {
        case "==":
          {
            // A null value adds nothing, so == null yields an empty equality set, which isUnsat
            // reports as a contradiction.
            FieldDomain merged = mergeWithEquality(existing, c.value());
            byField.put(f, merged);
            break;
          }
        case "in":
          {
            // Set-valued equality; represent as EqualityDomain with multiple values
            java.util.Set<JsonNode> set = new java.util.HashSet<>();
            // A non-array or null value gives an empty set, and the field becomes unsatisfiable
            // even when it had no earlier constraint.
            if (c.value() != null && c.value().isArray()) {
              c.value().forEach(set::add);
            }
            FieldDomain merged = mergeWithEquality(existing, set);
            byField.put(f, merged);
            break;
          }
        case ">":
        case ">=":
        case "<":
        case "<=":
          {
            // Only one bound is set per condition, so x > 1 then x < 5 merges into (1, 5) through
            // mergeWithRange.
            RangeDomain delta = rangeFrom(c.op(), c.value());
            FieldDomain merged = mergeWithRange(existing, delta);
            byField.put(f, merged);
            break;
          }
        case "array-contains":
          {
            // Normalize as array domain requiring a single element
            java.util.Set<JsonNode> req = new java.util.HashSet<>();
            if (c.value() != null) req.add(c.value());
            ArrayContainsDomain ac = new ArrayContainsDomain(req, java.util.Set.of(), true);
            // Array conditions overwrite any earlier domain for the field instead of merging, so
            // only the last array condition on a field survives.
            byField.put(f, ac);
            break;
          }
        case "array-contains-all":
          {
            java.util.Set<JsonNode> req = new java.util.HashSet<>();
            if (c.value() != null && c.value().isArray()) {
              c.value().forEach(req::add);
            }
            ArrayContainsDomain ac = new ArrayContainsDomain(req, java.util.Set.of(), false);
            byField.put(f, ac);
            break;
          }
        case "array-contains-any":
          {
            java.util.Set<JsonNode> any = new java.util.HashSet<>();
            if (c.value() != null && c.value().isArray()) {
              c.value().forEach(any::add);
            }
            ArrayContainsDomain ac = new ArrayContainsDomain(java.util.Set.of(), any, false);
            byField.put(f, ac);
            break;
          }
        // A field with only != conditions never appears in the result, so it reads as
        // unconstrained rather than excluded.
        case "!=":
        default:
          // Defensive: drop any unsupported op
          break;
      }
    }

    return new NormalizedQuery(byField);
  }

  /**
   * Normalize a Query with optional plugin logging for fast-path diagnostics. When {@code log} is
   * non-null, a debug message is emitted indicating which fields were constrained. No values are
   * logged.
   */
  public static NormalizedQuery normalize(Query q, Log log) {
    // Logs only field names and domain kinds, never values; "other" covers ConjunctionDomain.
    NormalizedQuery nq = normalize(q);
    if (log != null) {
      StringBuilder sb = new StringBuilder("QueryNormalizer: ");
      boolean first = true;
      for (Map.Entry<String, FieldDomain> e : nq.byField().entrySet()) {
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
    return nq;
  }

  /**
   * Fast-path contradiction detection (no external JSON schema needed).
   *
   * <p>Detects:
   *
   * <ul>
   *   <li>Empty equality domains (from conflicting equality on the same field)
   *   <li>Contradictory ranges (lower &gt; upper, or lower == upper with any exclusive)
   * </ul>
   */
  public static boolean isUnsat(Query q) {
    // A false result only means no contradiction was found. Incomparable types, array and regex
    // domains are never reported as unsat.
    NormalizedQuery nq = normalize(q);
    for (FieldDomain d : nq.byField().values()) {
      if (d instanceof EqualityDomain ed) {
        if (ed.allowed().isEmpty()) return true;
      } else if (d instanceof RangeDomain rd) {
        if (rangeContradictory(rd)) return true;
      }
    }
    return false;
  }

  // ---- Helpers: Equality merging ----

  private static FieldDomain mergeWithEquality(FieldDomain existing, JsonNode value) {
    java.util.Set<JsonNode> set = new java.util.HashSet<>();
    if (value != null) set.add(value);
    return mergeWithEquality(existing, set);
  }

  /**
   * Values are canonicalized before intersecting, so equal values in different JSON forms can
   * match. Those forms depend on JsonUtil.
   */
  private static FieldDomain mergeWithEquality(FieldDomain existing, java.util.Set<JsonNode> allowed) {
    java.util.Set<JsonNode> normalizedAllowed = canonicalizeEqualityValues(allowed);
    if (existing == null) {
      return new EqualityDomain(normalizedAllowed);
    }
    if (existing instanceof EqualityDomain ed) {
      // The intersection is copied so ed.allowed() is never changed.
      java.util.Set<JsonNode> inter = new java.util.HashSet<>(ed.allowed());
      inter.retainAll(normalizedAllowed);
      return new EqualityDomain(inter);
    }
    if (existing instanceof RangeDomain rd) {
      // Intersect equality with range: keep only values inside range
      java.util.Set<JsonNode> inter = new java.util.HashSet<>();
      for (JsonNode v : normalizedAllowed) {
        if (inRange(v, rd)) inter.add(v);
      }
      return new EqualityDomain(inter);
    }
    // For other existing domains (Array, Regex, Conjunction), do not intersect; just record equality
    return new EqualityDomain(normalizedAllowed);
  }

  private static java.util.Set<JsonNode> canonicalizeEqualityValues(java.util.Set<JsonNode> values) {
    java.util.Set<JsonNode> normalized = new java.util.HashSet<>();
    for (JsonNode value : values) {
      normalized.add(JsonUtil.canonicalizeEqualityValue(value));
    }
    return normalized;
  }

  // ---- Helpers: Range merging ----

  private static FieldDomain mergeWithRange(FieldDomain existing, RangeDomain delta) {
    if (existing == null) return delta;
    if (existing instanceof RangeDomain r) {
      // Tightest bounds win: >= 3 and > 5 give > 5; <= 10 and < 10 give < 10.
      Optional<RangeDomain.Bound> lower = maxLower(r.lower(), delta.lower());
      Optional<RangeDomain.Bound> upper = minUpper(r.upper(), delta.upper());
      return new RangeDomain(lower, upper);
    }
    if (existing instanceof EqualityDomain ed) {
      // Prune equality with incoming range
      java.util.Set<JsonNode> filtered = new java.util.HashSet<>();
      for (JsonNode v : ed.allowed()) {
        if (inRange(v, delta)) filtered.add(v);
      }
      return new EqualityDomain(filtered);
    }
    // Other domains: ignore (defensive)
    return existing;
  }

  private static RangeDomain rangeFrom(String op, JsonNode v) {
    return switch (op) {
      case ">" -> new RangeDomain(Optional.of(new RangeDomain.Bound(v, false)), Optional.empty());
      case ">=" -> new RangeDomain(Optional.of(new RangeDomain.Bound(v, true)), Optional.empty());
      case "<" -> new RangeDomain(Optional.empty(), Optional.of(new RangeDomain.Bound(v, false)));
      case "<=" -> new RangeDomain(Optional.empty(), Optional.of(new RangeDomain.Bound(v, true)));
      // Only reached if callers pass an operator outside the four range cases; the result is an
      // unbounded range.
      default -> new RangeDomain(Optional.empty(), Optional.empty());
    };
  }

  private static Optional<RangeDomain.Bound> maxLower(
      Optional<RangeDomain.Bound> a, Optional<RangeDomain.Bound> b) {
    if (a.isEmpty()) return b;
    if (b.isEmpty()) return a;
    int cmp = compare(a.get().value(), b.get().value());
    // Incomparable bounds, such as a number against a string, keep the existing bound and lose the
    // new one.
    if (cmp == Integer.MIN_VALUE) return a; // incomparable, keep first
    if (cmp > 0) return a;
    if (cmp < 0) return b;
    // Same comparable value: prefer exclusive if either is exclusive
    return Optional.of(new RangeDomain.Bound(a.get().value(), a.get().inclusive() && b.get().inclusive()));
  }

  private static Optional<RangeDomain.Bound> minUpper(
      Optional<RangeDomain.Bound> a, Optional<RangeDomain.Bound> b) {
    if (a.isEmpty()) return b;
    if (b.isEmpty()) return a;
    int cmp = compare(a.get().value(), b.get().value());
    if (cmp == Integer.MIN_VALUE) return a; // incomparable, keep first
    if (cmp < 0) return a;
    if (cmp > 0) return b;
    return Optional.of(new RangeDomain.Bound(a.get().value(), a.get().inclusive() && b.get().inclusive()));
  }

  private static boolean rangeContradictory(RangeDomain r) {
    if (r.lower().isEmpty() || r.upper().isEmpty()) return false;
    int cmp = compare(r.lower().get().value(), r.upper().get().value());
    if (cmp == Integer.MIN_VALUE) return false; // incomparable -> not provably unsat
    if (cmp > 0) return true;
    if (cmp == 0) {
      // equal values unsat unless both bounds inclusive
      return !(r.lower().get().inclusive() && r.upper().get().inclusive());
    }
    return false;
  }

  private static boolean inRange(JsonNode v, RangeDomain r) {
    if (r.lower().isPresent()) {
      int c = compare(v, r.lower().get().value());
      // When a value cannot be compared, the equality value is pruned instead of kept. This errs
      // toward unsat.
      if (c == Integer.MIN_VALUE) return false; // incomparable -> exclude
      if (c < 0 || (c == 0 && !r.lower().get().inclusive())) return false;
    }
    if (r.upper().isPresent()) {
      int c = compare(v, r.upper().get().value());
      if (c == Integer.MIN_VALUE) return false; // incomparable -> exclude
      if (c > 0 || (c == 0 && !r.upper().get().inclusive())) return false;
    }
    return true;
  }

  // Compare JSON values when of the same comparable type; else return sentinel MIN_VALUE
  private static int compare(JsonNode a, JsonNode b) {
    if (a == null || b == null) return Integer.MIN_VALUE;
    if (a.isNumber() && b.isNumber()) {
      return a.decimalValue().compareTo(b.decimalValue());
    }
    if (a.isTextual() && b.isTextual()) {
      return a.asText().compareTo(b.asText());
    }
    if (a.isBoolean() && b.isBoolean()) {
      return Boolean.compare(a.asBoolean(), b.asBoolean());
    }
    return Integer.MIN_VALUE;
  }
}
