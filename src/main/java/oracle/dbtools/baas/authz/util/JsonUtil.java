package oracle.dbtools.baas.authz.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.DecimalNode;
import com.fasterxml.jackson.databind.node.LongNode;

import java.math.BigDecimal;
import java.util.Optional;

import oracle.dbtools.baas.authz.model.AuthContext;

/**
 * JSON helpers for rule evaluation.
 */
public final class JsonUtil {
  private JsonUtil() {}

  /**
   * Resolves a text reference "request.auth[.a.b]" or "request.query[.a.b]" against the context.
   * Empty when the reference is not text, names something else, or leads to a missing or null
   * value.
   */
  public static Optional<JsonNode> substituteAuth(JsonNode textRef, AuthContext ctx) {
    if (textRef == null || !textRef.isTextual() || ctx == null) {
      return Optional.empty();
    }
    String ref = textRef.asText();
    JsonNode node;
    String rest;
    if (ref.equals("request.auth") || ref.startsWith("request.auth.")) {
      node = ctx.auth();
      rest = ref.substring("request.auth".length());
    } else if (ref.equals("request.query") || ref.startsWith("request.query.")) {
      node = ctx.query();
      rest = ref.substring("request.query".length());
    } else {
      return Optional.empty();
    }
    if (!rest.isEmpty()) {
      // rest starts with '.', which is dropped, so "request.auth.a.b" walks "a" then "b".
      for (String name : rest.substring(1).split("\\.")) {
        if (node == null) {
          break;
        }
        // JsonNode.get gives null for an absent field or a non-container node, which ends the walk
        // and yields empty.
        node = node.get(name);
      }
    }
    if (node == null || node.isNull() || node.isMissingNode()) {
      return Optional.empty();
    }
    return Optional.of(node);
  }

  /**
   * Numbers become one canonical node per numeric value, so 1, 1.0 and 1E0 are equal and hash
   * alike; other values are returned as they are.
   */
  public static JsonNode canonicalizeEqualityValue(JsonNode value) {
    if (value == null || !value.isNumber()) {
      return value;
    }
    // Stripping zeros makes 1.0 and 1E0 both 1 with scale 0, and 1E1 becomes 10 with scale -1.
    // Both paths then become longs.
    BigDecimal d = value.decimalValue().stripTrailingZeros();
    if (d.scale() <= 0) {
      try {
        // Integers outside the long range, such as 1E20, throw here and fall through to a decimal
        // node.
        return LongNode.valueOf(d.longValueExact());
      } catch (ArithmeticException tooLarge) {
        // kept as a decimal
      }
    }
    // Reached for fractions too, so 1.50 and 1.5 give the same node.
    return DecimalNode.valueOf(d);
  }
}
