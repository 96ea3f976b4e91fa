package oracle.dbtools.baas.authz.eval;

import com.fasterxml.jackson.databind.JsonNode;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;

import oracle.dbtools.baas.authz.normalize.ArrayContainsDomain;
import oracle.dbtools.baas.authz.normalize.ConjunctionDomain;
import oracle.dbtools.baas.authz.normalize.EqualityDomain;
import oracle.dbtools.baas.authz.normalize.FieldDomain;
import oracle.dbtools.baas.authz.normalize.NormalizedQuery;
import oracle.dbtools.baas.authz.normalize.NormalizedRule;
import oracle.dbtools.baas.authz.normalize.RangeDomain;
import oracle.dbtools.baas.authz.normalize.RegexDomain;
import oracle.dbtools.plugin.api.logging.Log;

/** Utility for constraint subset checking on normalized structures. */
public final class SubsetChecker {
  private SubsetChecker() {}

  public static boolean requiredFieldsPresent(NormalizedRule ruleDom, NormalizedQuery queryDom) {
    for (String f : ruleDom.byField().keySet()) { //for each field
      if (!queryDom.byField().containsKey(f)) return false; //if query doesn't contain field then return false;
    }
    return true;
  }
  public static boolean typesMatch(NormalizedRule ruleDom, NormalizedQuery queryDom) {
    for (Map.Entry<String, FieldDomain> e : queryDom.byField().entrySet()) {
      FieldDomain qd = e.getValue();
      FieldDomain rd = ruleDom.byField().get(e.getKey());
      if (rd != null && !domainsTypesMatch(qd, rd)) return false;
    }
    return true;
  }

  /**
   * Fields the rule does not constrain are skipped, so pair this with requiredFieldsPresent to
   * make sure every rule field is constrained by the query.
   */
  public static boolean isSubset(NormalizedQuery q, NormalizedRule r) {
    for (Map.Entry<String, FieldDomain> e : q.byField().entrySet()) {
      String field = e.getKey();
      FieldDomain qd = e.getValue();
      FieldDomain rd = r.byField().get(field);
      if (rd == null) continue;
      if (!domainSubset(qd, rd)) return false;
    }
    return true;
  }

  public static boolean requiredFieldsPresent(NormalizedRule ruleDom, NormalizedQuery queryDom, Log log) {
    for (String f : ruleDom.byField().keySet()) { //for each field
      if (!queryDom.byField().containsKey(f)) {//if query doesn't contain field then return false;
        if (log != null) log.fine("subset check: missing_required_field_constraint field=" + f);
        return false;
      }
    }
    return true;
  }

  public static boolean typesMatch(NormalizedRule ruleDom, NormalizedQuery queryDom, Log log) {
    for (Map.Entry<String, FieldDomain> e : queryDom.byField().entrySet()) {
      FieldDomain qd = e.getValue();
      FieldDomain rd = ruleDom.byField().get(e.getKey());
      if (rd != null && !domainsTypesMatch(qd, rd)) {
        if (log != null) log.fine("subset check: type_mismatch field=" + e.getKey());
        return false;
      }
    }
    return true;
  }

  public static boolean isSubset(NormalizedQuery q, NormalizedRule r, Log log) {
    for (Map.Entry<String, FieldDomain> e : q.byField().entrySet()) {
      String field = e.getKey();
      FieldDomain qd = e.getValue();
      FieldDomain rd = r.byField().get(field);
      if (rd == null) continue;
      if (!domainSubset(qd, rd)) { //if domain is not a subset return false
        if (log != null) log.fine("subset check: domain_not_subset field=" + field);
        return false;
      }
    }
    return true;
  }

  /**
   * True only when every value the query can match is also allowed by the rule; unknown domain
   * pairs give false.
   */
  private static boolean domainSubset(FieldDomain qd, FieldDomain rd) {
    // If the rule is a conjunction, the query must satisfy ALL sub-domains.
    if (rd instanceof ConjunctionDomain rc) {
      // Each rule conjunct is checked against the whole query domain; an empty conjunction allows
      // everything.
      return rc.domains().stream().allMatch(domain -> domainSubset(qd, domain));
    }

    // A query with an empty allowed set is denied.
    if (qd instanceof EqualityDomain qe) {
        // This runs before any rule-type branch, so an empty query set is denied even under a
        // regex or range rule.
        if (qe.allowed().isEmpty()) return false;
    }

    if (qd instanceof EqualityDomain qe && rd instanceof EqualityDomain re) {
      // If rule definitions are empty, block the query.
      if (re.allowed().isEmpty()) return false;
      return re.allowed().containsAll(qe.allowed());
    }
    if (qd instanceof EqualityDomain qe && rd instanceof RegexDomain rr) {
      // Every allowed query value must be text that the anchored pattern matches in full; a number
      // never matches.
      return qe.allowed().stream().allMatch(v -> v.isTextual() && rr.anchoredRe().matcher(v.asText()).matches());
    }
    if (qd instanceof EqualityDomain qe && rd instanceof RangeDomain rr) {
      for (JsonNode v : qe.allowed()) if (!inRange(v, rr)) return false;
      return true;
    }
    if (qd instanceof RangeDomain qr && rd instanceof RangeDomain rr) {
      return rangeSubset(qr, rr);
    }
    if (qd instanceof ArrayContainsDomain qa && rd instanceof ArrayContainsDomain ra) {
      // All required values in rule must be covered by requireAll in query
      if (!qa.requireAll().containsAll(ra.requireAll())) return false;
      // If rule has allowAny constraints, query must guarantee one of them
      if (!ra.allowAny().isEmpty()) {
        // Passes when a required query value is in the rule's allowAny, or every optional query
        // value is; query allowAny {x,y} against rule {x} fails.
        boolean satisfiedByRequired = !qa.requireAll().isEmpty() && !Collections.disjoint(qa.requireAll(), ra.allowAny());
        boolean satisfiedByAny = !qa.allowAny().isEmpty() && qa.allowAny().stream().allMatch(ra.allowAny()::contains);
        if (!satisfiedByRequired && !satisfiedByAny) return false;
      }
      return true;
    }
    // Subset checks between a regex query and a regex or range rule are not supported
    if ((qd instanceof RegexDomain && rd instanceof RangeDomain) ||
        (qd instanceof RangeDomain && rd instanceof RegexDomain)) {
      return false;  // Conservative: cannot be sure query is a subset
    }
    return false; // Conservative: deny if states not yet supported
  }

  /**
   * Only equality pairs are type-checked and only on their first elements, so mixed-type sets
   * compare whichever element iteration yields first.
   */
  private static boolean domainsTypesMatch(FieldDomain qd, FieldDomain rd) {
    // If rule is a conjunction, check type match against all sub-domains
    if (rd instanceof ConjunctionDomain rc) {
      return rc.domains().stream().allMatch(domain -> domainsTypesMatch(qd, domain));
    }
    // compare node types of the first allowed values
    if (qd instanceof EqualityDomain qe && rd instanceof EqualityDomain re) {
      if (qe.allowed().isEmpty() || re.allowed().isEmpty()) return true;
      JsonNode a = qe.allowed().iterator().next();
      JsonNode b = re.allowed().iterator().next();
      return a.getNodeType() == b.getNodeType();
    }
    return true;
  }

  private static boolean rangeSubset(RangeDomain qr, RangeDomain rr) {
    // lower bound must be >= rule lower
    if (!boundWithin(qr.lower(), rr.lower(), true)) return false;
    // upper bound must be <= rule upper
    if (!boundWithin(qr.upper(), rr.upper(), false)) return false;
    return true;
  }

  /**
   * For lower bounds the query bound must be at or above the rule's, for upper at or below; on
   * equal values an inclusive query bound needs an inclusive rule bound, e.g. [5 within (5 fails.
   */
  private static boolean boundWithin(Optional<RangeDomain.Bound> qb, Optional<RangeDomain.Bound> rb, boolean lower) {
    if (rb.isEmpty()) return true; // rule bound is unbounded
    if (qb.isEmpty()) return false; // unbounded query cannot be subset of a bounded rule
    int cmp = compare(qb.get().value(), rb.get().value());
    // Incomparable bound types make the query not a subset.
    if (cmp == Integer.MIN_VALUE) return false;
    if (lower) {
      if (cmp > 0) {
        return true; // query lower strictly greater
      }
      if (cmp == 0) {
        return !qb.get().inclusive() || rb.get().inclusive();
      }
      return false;
    } else {
      if (cmp < 0) {
        return true; // query upper strictly less
      }
      if (cmp == 0) {
        return !qb.get().inclusive() || rb.get().inclusive();
      }
      return false;
    }
  }

  private static boolean inRange(JsonNode v, RangeDomain r) {
    if (r.lower().isPresent()) {
      int c = compare(v, r.lower().get().value());
      if (c == Integer.MIN_VALUE) return false;
      if (c < 0 || (c == 0 && !r.lower().get().inclusive())) return false;
    }
    if (r.upper().isPresent()) {
      int c = compare(v, r.upper().get().value());
      if (c == Integer.MIN_VALUE) return false;
      if (c > 0 || (c == 0 && !r.upper().get().inclusive())) return false;
    }
    return true;
  }

  /**
   * Integer.MIN_VALUE is a sentinel for incomparable values, which callers test before the sign;
   * numbers compare via BigDecimal so 1 and 1.0 are equal, text lexicographically by UTF-16 code
   * unit.
   */
  private static int compare(JsonNode a, JsonNode b) {
    if (a == null || b == null) return Integer.MIN_VALUE; // treat like not comparable
    if (a.isNumber() && b.isNumber()) {
      BigDecimal da = a.decimalValue();
      BigDecimal db = b.decimalValue();
      return da.compareTo(db);
    }
    if (a.isTextual() && b.isTextual()) {
      // Case-sensitive ordering, so "Z" sorts before "a".
      return a.asText().compareTo(b.asText());
    }
    if (a.isBoolean() && b.isBoolean()) {
      return Boolean.compare(a.asBoolean(), b.asBoolean());
    }
    // Non-comparable types are considered incompatible
    return Integer.MIN_VALUE;
  }
}
