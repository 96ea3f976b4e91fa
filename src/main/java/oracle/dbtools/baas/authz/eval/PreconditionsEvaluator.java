package oracle.dbtools.baas.authz.eval;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.DecimalNode;
import com.fasterxml.jackson.databind.node.IntNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.TextNode;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import oracle.dbtools.baas.authz.model.AuthContext;
import oracle.dbtools.baas.authz.parser.RuleParser;
import oracle.dbtools.baas.authz.util.JsonUtil;
import oracle.dbtools.baas.authz.util.RuleStringLiterals;

/**
 * Evaluates the context preconditions of a rule branch against the request context, the request
 * path and, when a data source is given, stored documents.
 *
 * <p>Each precondition is true, false or unknown. The branch holds when all are true; one false
 * precondition fails it with a reason; otherwise an unknown one (a form this class cannot decide,
 * a value it cannot compare, or data it cannot read) gives a result with no reason, which the
 * engine treats as unsupported so the database decides.
 *
 * <p>Forms: {@code exists:<bind>}, {@code ctx_cmp:<bind>|<op>|<literal>},
 * {@code ctx_in:<bind>|<json array>}, {@code path_docid_exists:<coll>},
 * {@code path_docid_cmp:<coll>|<op>|<literal>}, {@code path_docid_cmp2:<coll>|<op>|<coll>},
 * {@code fn_cmp:<FN>|<base>|<args>|<op>|<literal>}, {@code get_template:<tmpl>},
 * {@code exists_template:<tmpl>}, {@code exists_resource},
 * {@code get_obj_chain_eq:<tmpl>|<a.b>=<literal>}, {@code get_obj_chain_cmp:<tmpl>|<a.b>|<op>|<literal>}
 * and {@code get_const_cmp:<tmpl>|<a.b>|<op>|<bind>}. A template such as
 * {@code /users/{docId:users}/{request.auth.uid}} takes document ids from the request path and
 * values from the request context.
 */
public final class PreconditionsEvaluator {
  /** Reason of a branch whose preconditions are false. */
  public static final String CONTEXT_PRECONDITION_FAILED = "context_precondition_failed";

  private static final ObjectMapper MAPPER = new ObjectMapper();
  /**
   * Matched as "|op|" in functionCompare, so "<" is never found inside "<=" and the order here
   * does not decide a match.
   */
  private static final String[] OPERATORS = { "==", "!=", "<=", ">=", "<", ">" };

  /**
   * Three-valued result of one precondition; UNKNOWN never fails a branch on its own.
   */
  private enum Tri {
    TRUE, FALSE, UNKNOWN
  }

  /**
   * Result of a check.
   *
   * @param ok true when every precondition holds
   * @param reason why it failed; null or empty when it could not be decided
   */
  public record R(boolean ok, String reason) {}

  private PreconditionsEvaluator() {}

  /** Without a data source: preconditions that read stored documents are unknown. */
  public static R check(List<RuleParser.ContextPrecondition> preconditions, AuthContext ctx, String path) {
    return check(preconditions, ctx, null, path);
  }

  /**
   * Preconditions are checked in list order and the first false one returns at once, so later ones
   * are not evaluated. An empty list gives ok with no reason. A null data source makes every form
   * that reads documents unknown.
   */
  public static R check(List<RuleParser.ContextPrecondition> preconditions, AuthContext ctx, DataSource data,
      String path) {
    boolean unknown = false;
    for (RuleParser.ContextPrecondition p : preconditions) {
      Tri t;
      try {
        // A null expression becomes "", which no form matches, so it is unknown; a null path
        // becomes "", on which no collection has an id. A runtime exception while evaluating
        // counts as unknown, not as a failure.
        t = evaluate(p.expr() == null ? "" : p.expr(), ctx, data, path == null ? "" : path);
      } catch (RuntimeException e) {
        t = Tri.UNKNOWN;
      }
      if (t == Tri.FALSE) {
        return new R(false, CONTEXT_PRECONDITION_FAILED);
      }
      // An unknown result is only remembered, so a later false precondition still fails the branch
      // with a reason.
      unknown |= t == Tri.UNKNOWN;
    }
    // ok false with a null reason tells an undecided branch apart from a failed one.
    return unknown ? new R(false, null) : new R(true, null);
  }

  private static Tri evaluate(String expr, AuthContext ctx, DataSource data, String path) {
    // Only the first colon splits kind from argument, so arguments may hold colons, as in
    // "docId:users".
    int colon = expr.indexOf(':');
    String kind = colon < 0 ? expr : expr.substring(0, colon);
    String arg = colon < 0 ? "" : expr.substring(colon + 1);
    switch (kind) {
      case "exists":
        return tri(value(arg, ctx, path) != null);
      case "ctx_cmp": {
        // The limit of 3 leaves any bars inside the literal in the last part.
        String[] p = arg.split("\\|", 3);
        return p.length < 3 ? Tri.UNKNOWN : compare(value(p[0], ctx, path), p[1], literal(p[2]));
      }
      case "ctx_in": {
        String[] p = arg.split("\\|", 2);
        JsonNode v = value(p[0], ctx, path);
        // A missing context value is in no list, so this is false rather than unknown.
        if (v == null) {
          return Tri.FALSE;
        }
        JsonNode list = p.length < 2 ? null : readJson(p[1]);
        if (list == null || !list.isArray()) {
          return Tri.UNKNOWN;
        }
        return member(v, list);
      }
      case "path_docid_exists": {
        Optional<String> id = docId(arg, path);
        // docId gives either null or a present id, so a collection on the path is true and one off
        // the path is unknown.
        return id == null ? Tri.UNKNOWN : tri(id.isPresent());
      }
      case "path_docid_cmp": {
        String[] p = arg.split("\\|", 3);
        Optional<String> id = p.length < 3 ? null : docId(p[0], path);
        return id == null ? Tri.UNKNOWN : compare(id.map(TextNode::valueOf).orElse(null), p[1], literal(p[2]));
      }
      case "path_docid_cmp2": {
        String[] p = arg.split("\\|", 3);
        Optional<String> a = p.length < 3 ? null : docId(p[0], path);
        Optional<String> b = p.length < 3 ? null : docId(p[2], path);
        if (a == null || b == null) {
          return Tri.UNKNOWN;
        }
        return compare(a.map(TextNode::valueOf).orElse(null), p[1], b.map(TextNode::valueOf).orElse(null));
      }
      case "fn_cmp":
        return functionCompare(arg, ctx, path);
      case "get_template":
      case "exists_template": {
        if (data == null) {
          return Tri.UNKNOWN;
        }
        Optional<String> doc = resolveTemplate(arg, ctx, path);
        if (doc == null) {
          return Tri.UNKNOWN;
        }
        // An empty template means a context value it needs is missing, so no stored document can
        // match.
        if (doc.isEmpty()) {
          return Tri.FALSE;
        }
        if (kind.equals("exists_template")) {
          return tri(data.exists(doc.get()));
        }
        JsonNode found = data.get(doc.get());
        // A JSON null or missing node counts as no document.
        return tri(found != null && !found.isNull() && !found.isMissingNode());
      }
      case "get_obj_chain_eq": {
        int bar = arg.indexOf('|');
        // The "=" is looked for only after the first bar, so the template cannot hold a bar while
        // the literal may hold "=" and "|". Example:
        // "/users/{request.auth.uid}|profile.role='a=b'" compares profile.role with 'a=b'.
        int eq = bar < 0 ? -1 : arg.indexOf('=', bar);
        if (eq < 0) {
          return Tri.UNKNOWN;
        }
        return documentCompare(arg.substring(0, bar), arg.substring(bar + 1, eq), "==",
            literal(arg.substring(eq + 1)), ctx, data, path);
      }
      case "get_obj_chain_cmp": {
        String[] p = arg.split("\\|", 4);
        // The limit of 4 lets the literal hold bars; the template, property path and operator
        // cannot.
        return p.length < 4 ? Tri.UNKNOWN : documentCompare(p[0], p[1], p[2], literal(p[3]), ctx, data, path);
      }
      case "get_const_cmp": {
        String[] p = arg.split("\\|", 4);
        if (p.length < 4) {
          return Tri.UNKNOWN;
        }
        JsonNode rhs = value(p[3], ctx, path);
        // A context or path reference that resolves to nothing still goes on, where a template
        // with a missing context value gives false and otherwise the missing right value gives
        // unknown. Any other reference never resolves and is unknown.
        if (rhs == null && !isContextReference(p[3]) && !p[3].startsWith("docId:")) {
          return Tri.UNKNOWN;
        }
        return documentCompare(p[0], p[1], p[2], rhs, ctx, data, path);
      }
      default:
        // exists_resource, slice_cmp and unknown forms are left to the database
        return Tri.UNKNOWN;
    }
  }

  private static Tri tri(boolean b) {
    return b ? Tri.TRUE : Tri.FALSE;
  }

  private static boolean isContextReference(String bind) {
    // A prefix test, so request.auth itself and every field under it count as context references.
    return bind.startsWith("request.auth") || bind.startsWith("request.query");
  }

  /**
   * The value of a binding: request context values, or a document id of the path ("docId:coll").
   * Null when absent.
   */
  private static JsonNode value(String bind, AuthContext ctx, String path) {
    if (isContextReference(bind)) {
      return JsonUtil.substituteAuth(TextNode.valueOf(bind), ctx).orElse(null);
    }
    if (bind.startsWith("docId:")) {
      Optional<String> id = docId(bind.substring("docId:".length()), path);
      return id == null ? null : id.map(TextNode::valueOf).orElse(null);
    }
    return null;
  }

  /**
   * The document id that follows collection {@code coll} in the request path. Null when it cannot
   * be known: the collection is not on the path, or it is the collection being listed, whose ids
   * vary per document.
   */
  private static Optional<String> docId(String coll, String path) {
    // Segments pair up from the start as collection then id: "/users/u1/posts/p1" maps users to u1
    // and posts to p1. A last collection with no id after it, as when listing "/users/u1/posts",
    // is not matched.
    String[] segments = path.startsWith("/") ? path.substring(1).split("/") : path.split("/");
    // Stepping by two keeps an id that equals a collection name from being read as a collection.
    for (int i = 0; i + 1 < segments.length; i += 2) {
      if (segments[i].equals(coll)) {
        return Optional.of(segments[i + 1]);
      }
    }
    return null;
  }

  /**
   * Fills a template into a document path without a leading slash. Null when a document id is
   * unknown; empty when a context value is missing, so no document can match.
   */
  private static Optional<String> resolveTemplate(String template, AuthContext ctx, String path) {
    List<String> out = new ArrayList<>();
    for (String segment : template.split("/")) {
      // Skipping empty segments drops a leading slash and doubled slashes, so
      // "/users/{docId:users}" on path "/users/u1" gives "users/u1".
      if (segment.isEmpty()) {
        continue;
      }
      // A segment only partly in braces, such as "x{a}", is kept as written.
      if (segment.startsWith("{") && segment.endsWith("}")) {
        String ref = segment.substring(1, segment.length() - 1);
        if (ref.startsWith("docId:")) {
          Optional<String> id = docId(ref.substring("docId:".length()), path);
          if (id == null) {
            return null;
          }
          // docId never returns an empty Optional, so get() does not throw here.
          segment = id.get();
        } else {
          JsonNode v = value(ref, ctx, path);
          if (v == null) {
            // A missing context value means no document can match; any other reference that
            // resolves to nothing cannot be decided.
            return isContextReference(ref) ? Optional.empty() : null;
          }
          // An object or array cannot stand as a path segment, so the path is unknown.
          if (!v.isValueNode()) {
            return null;
          }
          // A number becomes its text, so 42 gives the segment "42".
          segment = v.asText();
        }
      }
      out.add(segment);
    }
    return Optional.of(String.join("/", out));
  }

  private static Tri documentCompare(String template, String propertyPath, String op, JsonNode rhs,
      AuthContext ctx, DataSource data, String path) {
    if (data == null) {
      return Tri.UNKNOWN;
    }
    Optional<String> doc = resolveTemplate(template, ctx, path);
    if (doc == null) {
      return Tri.UNKNOWN;
    }
    if (doc.isEmpty()) {
      return Tri.FALSE;
    }
    // The property walk stops at the first missing name; get on a value node also returns null, so
    // "a.b" where a is a string ends as missing.
    JsonNode node = data.get(doc.get());
    for (String name : propertyPath.split("\\.")) {
      if (node == null) {
        break;
      }
      node = node.get(name);
    }
    // A JSON null property is treated like a missing one, which compares false.
    return compare(node == null || node.isNull() ? null : node, op, rhs);
  }

  /** A raw rule literal: 'text' (quotes doubled), true, false or a number; null otherwise. */
  private static JsonNode literal(String raw) {
    String t = raw.trim();
    // A literal needs a quote at each end; a lone quote falls through to the number parse and
    // gives null.
    if (t.length() >= 2 && t.startsWith("'") && t.endsWith("'")) {
      return TextNode.valueOf(RuleStringLiterals.unescapeParserString(t.substring(1, t.length() - 1)));
    }
    if (t.equalsIgnoreCase("true") || t.equalsIgnoreCase("false")) {
      return BooleanNode.valueOf(Boolean.parseBoolean(t.toLowerCase()));
    }
    try {
      // Numbers keep their exact decimal value, and exponent forms such as 1e3 are accepted.
      // Unquoted text and null give null, which makes any comparison against them unknown.
      return DecimalNode.valueOf(new BigDecimal(t));
    } catch (NumberFormatException e) {
      return null;
    }
  }

  private static JsonNode readJson(String text) {
    try {
      return MAPPER.readTree(text);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * A missing left value compares false, as a null does in SQL. Values of different types, and
   * an unreadable right value, are unknown.
   */
  private static Tri compare(JsonNode a, String op, JsonNode b) {
    // Checked before the left side, so an unreadable right value is unknown even when the left
    // value is missing.
    if (b == null) {
      return Tri.UNKNOWN;
    }
    if (a == null) {
      return Tri.FALSE;
    }
    int cmp;
    if (a.isNumber() && b.isNumber()) {
      // compareTo ignores scale, so 1 and 1.0 are equal.
      cmp = a.decimalValue().compareTo(b.decimalValue());
    } else if (a.isTextual() && b.isTextual()) {
      // Case-sensitive comparison by UTF-16 code units.
      cmp = a.asText().compareTo(b.asText());
    } else if (a.isBoolean() && b.isBoolean()) {
      cmp = Boolean.compare(a.asBoolean(), b.asBoolean());
    } else if (a.isContainerNode() && b.isContainerNode() && (op.equals("==") || op.equals("!="))) {
      // Containers are compared only for equality, by deep, type-strict JsonNode.equals; no order
      // is defined for them.
      cmp = a.equals(b) ? 0 : 1;
    } else {
      return Tri.UNKNOWN;
    }
    return switch (op) {
      case "==" -> tri(cmp == 0);
      case "!=" -> tri(cmp != 0);
      case "<" -> tri(cmp < 0);
      case "<=" -> tri(cmp <= 0);
      case ">" -> tri(cmp > 0);
      case ">=" -> tri(cmp >= 0);
      default -> Tri.UNKNOWN;
    };
  }

  private static Tri member(JsonNode v, JsonNode list) {
    // Elements of another type compare as unknown and are skipped, so a list with no equal element
    // is false even when some elements could not be compared. An empty list is false.
    for (JsonNode e : list) {
      if (compare(v, "==", e) == Tri.TRUE) {
        return Tri.TRUE;
      }
    }
    return Tri.FALSE;
  }

  /** fn_cmp:FN|base|args|op|literal, where args may hold several comma separated literals. */
  private static Tri functionCompare(String arg, AuthContext ctx, String path) {
    // The first two bars delimit the function name and the base, so the base cannot contain a bar.
    int first = arg.indexOf('|');
    int second = first < 0 ? -1 : arg.indexOf('|', first + 1);
    if (second < 0) {
      return Tri.UNKNOWN;
    }
    String fn = arg.substring(0, first);
    String base = arg.substring(first + 1, second);
    // The remainder keeps its leading bar so an operator can be found right after the base when
    // there are no arguments: "LOWER|request.auth.x||==|'a'" leaves "||==|'a'", the operator is
    // found at 1 and the argument list is empty.
    String rest = arg.substring(second);
    int opAt = -1;
    String op = null;
    // The rightmost "|op|" wins, so the literal after the operator must not itself contain "|op|"
    // text.
    for (String candidate : OPERATORS) {
      int at = rest.lastIndexOf("|" + candidate + "|");
      if (at > opAt) {
        opAt = at;
        op = candidate;
      }
    }
    if (op == null) {
      return Tri.UNKNOWN;
    }
    // Math.max keeps the range valid if the operator sits at the very start of the remainder,
    // which leaves no arguments.
    List<String> args = splitArguments(rest.substring(1, Math.max(1, opAt)));
    // The literal starts after the operator and its two bars.
    JsonNode rhs = literal(rest.substring(opAt + op.length() + 2));
    if ("SPLIT".equals(fn)) {
      // SPLIT gives an array, so its right side is read as a quoted JSON array and compared by
      // container equality.
      rhs = quotedJson(rest.substring(opAt + op.length() + 2));
    }

    JsonNode x;
    if (isContextReference(base)) {
      x = value(base, ctx, path);
      // A missing context value compares false, as in compare.
      if (x == null) {
        return Tri.FALSE;
      }
    } else {
      // A base that is not a context reference is a literal from the rule: quoted text, a boolean
      // or a number.
      x = literal(base);
      if (x == null) {
        return Tri.UNKNOWN;
      }
    }
    JsonNode result = apply(fn, x, args);
    return result == null ? Tri.UNKNOWN : compare(result, op, rhs);
  }

  /** Splits at commas outside single-quoted literals. */
  private static List<String> splitArguments(String text) {
    List<String> out = new ArrayList<>();
    if (text.isEmpty()) {
      return out;
    }
    StringBuilder cur = new StringBuilder();
    boolean quoted = false;
    for (int i = 0; i < text.length(); i++) {
      char ch = text.charAt(i);
      // A doubled quote toggles twice and stays inside the literal; quotes are kept so literal()
      // can read each argument.
      if (ch == '\'') {
        quoted = !quoted;
      } else if (ch == ',' && !quoted) {
        out.add(cur.toString().trim());
        cur.setLength(0);
        continue;
      }
      cur.append(ch);
    }
    out.add(cur.toString().trim());
    return out;
  }

  /** A JSON array written as a single-quoted literal, such as '["a","b"]'. */
  private static JsonNode quotedJson(String raw) {
    JsonNode text = literal(raw);
    // '["a","b"]' gives the array ["a","b"]; anything but a text literal gives null.
    return text != null && text.isTextual() ? readJson(text.asText()) : null;
  }

  private static String text(List<String> args, int i) {
    JsonNode v = i < args.size() ? literal(args.get(i)) : null;
    return v != null && v.isTextual() ? v.asText() : null;
  }

  private static BigDecimal number(List<String> args, int i) {
    JsonNode v = i < args.size() ? literal(args.get(i)) : null;
    return v != null && v.isNumber() ? v.decimalValue() : null;
  }

  /** The value of FN(x, args...), or null when it cannot be computed here. */
  private static JsonNode apply(String fn, JsonNode x, List<String> args) {
    switch (fn) {
      case "LOWER":
        // toLowerCase and toUpperCase use the default locale.
        return x.isTextual() ? TextNode.valueOf(x.asText().toLowerCase()) : null;
      case "UPPER":
        return x.isTextual() ? TextNode.valueOf(x.asText().toUpperCase()) : null;
      case "TRIM":
        // Only space characters are trimmed, not tabs or other whitespace as String.trim would.
        return x.isTextual() ? TextNode.valueOf(x.asText().replaceAll("^ +| +$", "")) : null;
      case "REPLACE": {
        String from = text(args, 0);
        // With no second argument every match is deleted, so REPLACE(x, 'a') removes each "a". A
        // second argument that is not text gives null.
        String to = args.size() > 1 ? text(args, 1) : "";
        return x.isTextual() && from != null && to != null ? TextNode.valueOf(x.asText().replace(from, to)) : null;
      }
      case "SIZE":
        if (x.isTextual()) {
          return IntNode.valueOf(x.asText().length());
        }
        return x.isContainerNode() ? IntNode.valueOf(x.size()) : null;
      case "SPLIT": {
        String separator = text(args, 0);
        if (!x.isTextual() || separator == null || separator.isEmpty()) {
          return null;
        }
        ArrayNode parts = JsonNodeFactory.instance.arrayNode();
        // The separator is matched literally, and the -1 limit keeps trailing empty parts: "a,b,"
        // split at "," gives ["a","b",""].
        for (String part : x.asText().split(Pattern.quote(separator), -1)) {
          parts.add(part);
        }
        return parts;
      }
      case "REGEXP_LIKE": {
        String pattern = text(args, 0);
        return x.isTextual() && pattern != null
            ? BooleanNode.valueOf(Pattern.compile(pattern).matcher(x.asText()).find())
            : null;
      }
      case "TO_BOOLEAN":
        if (x.isBoolean()) {
          return x;
        }
        return x.isTextual() && (x.asText().equalsIgnoreCase("true") || x.asText().equalsIgnoreCase("false"))
            ? BooleanNode.valueOf(Boolean.parseBoolean(x.asText().toLowerCase()))
            : null;
      case "HAS_OBAAS":
        return has(x, args);
      default:
        // Any other name is tried as a math function; an unknown name gives null.
        return math(fn, x, args);
    }
  }

  private static JsonNode math(String fn, JsonNode x, List<String> args) {
    if (!x.isNumber()) {
      return null;
    }
    BigDecimal v = x.decimalValue();
    switch (fn) {
      case "ABS":
        return DecimalNode.valueOf(v.abs());
      case "CEIL":
        return DecimalNode.valueOf(v.setScale(0, RoundingMode.CEILING));
      case "FLOOR":
        return DecimalNode.valueOf(v.setScale(0, RoundingMode.FLOOR));
      case "ROUND": {
        // ROUND with no argument rounds to 0 places; intValue drops any fraction of the places
        // argument. HALF_UP rounds 2.5 to 3 and -2.5 to -3.
        BigDecimal places = args.isEmpty() ? BigDecimal.ZERO : number(args, 0);
        return places == null ? null : DecimalNode.valueOf(v.setScale(places.intValue(), RoundingMode.HALF_UP));
      }
      case "SQRT":
        // A negative value gives null; the root has 16 significant digits.
        return v.signum() < 0 ? null : DecimalNode.valueOf(v.sqrt(MathContext.DECIMAL64));
      case "POWER": {
        BigDecimal exponent = number(args, 0);
        // The power is taken in double precision, so large or precise values lose exactness. A NaN
        // or infinite result makes BigDecimal.valueOf throw, which check turns into unknown.
        return exponent == null ? null : DecimalNode.valueOf(BigDecimal.valueOf(Math.pow(v.doubleValue(), exponent.doubleValue())));
      }
      default:
        return null;
    }
  }

  /** has_obaas(list, '[values]', mode): hasAll, hasAny or hasOnly of list against values. */
  private static JsonNode has(JsonNode x, List<String> args) {
    JsonNode values = args.isEmpty() ? null : quotedJson(args.get(0));
    // Quotes are stripped from the mode, so "'hasAll'" gives "hasAll"; the match is
    // case-sensitive.
    String mode = args.size() < 2 ? "" : args.get(1).replace("'", "");
    if (!x.isArray() || values == null || !values.isArray()) {
      return null;
    }
    // Set semantics: duplicates count once, and values are compared after
    // JsonUtil.canonicalizeEqualityValue.
    Set<JsonNode> have = canonical(x);
    Set<JsonNode> wanted = canonical(values);
    // With an empty values list, hasAll is true and hasAny false; hasOnly is true when the list
    // itself is empty.
    return switch (mode) {
      case "hasAll" -> BooleanNode.valueOf(have.containsAll(wanted));
      case "hasAny" -> BooleanNode.valueOf(wanted.stream().anyMatch(have::contains));
      case "hasOnly" -> BooleanNode.valueOf(wanted.containsAll(have));
      default -> null;
    };
  }

  private static Set<JsonNode> canonical(JsonNode array) {
    Set<JsonNode> out = new HashSet<>();
    array.forEach(v -> out.add(JsonUtil.canonicalizeEqualityValue(v)));
    return out;
  }
}
