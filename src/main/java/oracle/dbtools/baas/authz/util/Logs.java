package oracle.dbtools.baas.authz.util;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.dbtools.baas.authz.model.Condition;
import oracle.dbtools.baas.authz.model.Query;

/**
 * Log text helpers. The summaries name fields and operators only, never values.
 */
public final class Logs {
  private Logs() {}

  /** Replaces each "{}" in the pattern with the next argument. */
  public static String fmt(String pattern, Object... args) {
    StringBuilder sb = new StringBuilder();
    int from = 0;
    int arg = 0;
    int at;
    // Extra arguments are ignored, and placeholders without an argument stay "{}": fmt("{} of {}",
    // 3) gives "3 of {}".
    while ((at = pattern.indexOf("{}", from)) >= 0) {
      sb.append(pattern, from, at).append(arg < args.length ? String.valueOf(args[arg++]) : "{}");
      from = at + 2;
    }
    return sb.append(pattern.substring(from)).toString();
  }

  /** The member names of the auth object. */
  public static String safeAuth(JsonNode auth) {
    if (auth == null || auth.isNull() || auth.isMissingNode()) {
      return "none";
    }
    List<String> names = new ArrayList<>();
    // Only names are read. A non-object node has no field names and gives "keys[]".
    Iterator<String> it = auth.fieldNames();
    while (it.hasNext()) {
      names.add(it.next());
    }
    return "keys" + names;
  }

  /** Path length, the field and operator of each condition, and the limit. */
  public static String safeQuery(Query q) {
    if (q == null) {
      return "query=null";
    }
    List<String> conds = new ArrayList<>();
    for (Condition c : q.conditions()) {
      // Condition values are left out, so logged queries carry no request data.
      conds.add(c.field() + " " + c.op());
    }
    return "query(pathSegments=" + q.path().size() + ", conditions=" + conds + ", limit=" + q.limit() + ")";
  }
}
