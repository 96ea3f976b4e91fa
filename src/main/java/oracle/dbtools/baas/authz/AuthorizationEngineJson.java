/*
 * Converts JSON query, rule and auth inputs into the engine's model objects, then hands the
 * decision to an AuthorizationEngine. authorize drives the flow: toQuery builds the Query, and
 * toRules builds a RuleJson per rule whose type and field lists come from toTokens. toTokens calls
 * tryParseStringifiedPathToken to recognise path tokens written as JSON array strings. The one
 * ObjectMapper both builds the limit node placed in the AuthContext and parses those strings.
 */
package oracle.dbtools.baas.authz;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import oracle.dbtools.baas.authz.eval.DataSource;
import oracle.dbtools.baas.authz.model.AuthContext;
import oracle.dbtools.baas.authz.model.AuthorizationDecision;
import oracle.dbtools.baas.authz.model.Condition;
import oracle.dbtools.baas.authz.model.Direction;
import oracle.dbtools.baas.authz.model.OrderBy;
import oracle.dbtools.baas.authz.model.Query;
import oracle.dbtools.baas.authz.model.RuleJson;
import oracle.dbtools.baas.authz.parser.RuleToken;
import oracle.dbtools.baas.authz.util.Logs;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * JSON-first facade for the authorization engine.
 */
public final class AuthorizationEngineJson {
  private final AuthorizationEngine engine;
  private final ObjectMapper mapper;
  private final Log log;

  public AuthorizationEngineJson(DataSource dataSource, Log log) {
    // The log is checked here because it is passed to the new engine before the other
    // constructor's own checks run.
    this(new AuthorizationEngineImpl(dataSource, Objects.requireNonNull(log, "log")), new ObjectMapper(), log);
  }

  public AuthorizationEngineJson(AuthorizationEngine engine, ObjectMapper mapper, Log log) {
    this.engine = Objects.requireNonNull(engine, "engine");
    this.mapper = Objects.requireNonNull(mapper, "mapper");
    this.log = Objects.requireNonNull(log, "log");
  }

  
  /**
   * Parses JSON inputs and calls Authorization engine
   * @param queryJson query contents as JSON
   * @param rulesJson rules contents as JSON
   * @param authJson auth contents as JSON
   * @return AuthorizationDecision result
   */
  public AuthorizationDecision authorize(JsonNode queryJson, ArrayNode rulesJson, JsonNode authJson) {
    // Only a warning: execution goes on into toQuery and toRules, which read both arguments
    // directly.
    if (queryJson == null || rulesJson == null) {
      log.warning("authorize called with null inputs");
    }
    Query q = toQuery(queryJson);
    List<RuleJson> rules = toRules(rulesJson);
    ObjectNode queryNode = null;
    // The engine sees the limit as a small object such as {"limit": 20} inside the AuthContext;
    // without a positive limit the context gets null.
    if(q.limit()!= null) {
    	queryNode = mapper.createObjectNode();
    	queryNode.put("limit", q.limit());
    }
    
    // Use the "auth" subtree of the wrapper, if present
    JsonNode authSub = (authJson == null) ? null : authJson.path("auth");
    // path() yields a missing node rather than null when "auth" is absent, so {"other":1} and
    // {"auth":null} both end up as a null auth subtree.
    if (authSub != null && (authSub.isMissingNode() || authSub.isNull())) {
      authSub = null;
    }
    
    // log a brief summary of inputs
    log.finer(Logs.fmt("AuthorizationEngineJson: building models auth={}", Logs.safeAuth(authSub)));
    AuthContext ctx = new AuthContext(authSub, Instant.now(), queryNode);
    AuthorizationDecision d = engine.authorize(q, rules, ctx);
    
    // log result summary only
    log.fine(Logs.fmt("authorize result: status={} reason={} for {}", d.status(), d.reason().orElse(null), Logs.safeQuery(q)));
    return d;
  }

  private Query toQuery(JsonNode n) {
    List<String> path = new ArrayList<>();
    // An absent or non-array section leaves its list empty; segments are read with asText, so a
    // numeric segment 3 becomes "3".
    if (n.has("path") && n.get("path").isArray()) {
      for (JsonNode p : n.get("path")) { path.add(p.asText()); }
    }
    List<Condition> conditions = new ArrayList<>();
    if (n.has("conditions") && n.get("conditions").isArray()) {
      for (JsonNode c : n.get("conditions")) {
        String field = c.path("field").asText();
        String op = c.path("op").asText();
        // get rather than path keeps an absent value as Java null, distinct from an explicit JSON
        // null node.
        JsonNode value = c.get("value");
        conditions.add(new Condition(field, op, value));
      }
    }
    List<OrderBy> orderBy = new ArrayList<>();
    if (n.has("explicitOrder") && n.get("explicitOrder").isArray()) {
      for (JsonNode ob : n.get("explicitOrder")) {
        String field = ob.path("field").asText();
        String dirTxt = ob.path("direction").asText("asc");
        // Anything other than "desc" in any letter case falls back to ascending: "DESC" gives
        // desc, while "down" or a missing direction give asc.
        Direction dir = "desc".equalsIgnoreCase(dirTxt) ? Direction.desc : Direction.asc;
        orderBy.add(new OrderBy(field, dir));
      }
    }
    Integer limit = null;
    // Only JSON int nodes count, and only positive ones: 10 sets the limit, while 10.0, "10", 0 or
    // -5 leave it null.
    if (n.has("limit") && n.get("limit").isInt()) {
      int requestedLimit = n.get("limit").asInt();
      if(requestedLimit > 0) {
    	  limit = requestedLimit;
      }
    }
    
    return new Query(path, conditions, orderBy, limit, Optional.empty());
  }

  private List<RuleJson> toRules(ArrayNode arr) {
    List<RuleJson> list = new ArrayList<>();
    for (JsonNode n : arr) {
      // A missing conditions entry becomes an empty string through the asText default.
      String conditions = n.path("conditions").asText("");
      List<RuleToken> types = toTokens(n.path("type"));
      List<RuleToken> fields = toTokens(n.path("field"));
      list.add(new RuleJson(conditions, types, fields));
    }
    return list;
  }

  private List<RuleToken> toTokens(JsonNode n) {
    List<oracle.dbtools.baas.authz.parser.RuleToken> tokens = new ArrayList<>();
    // A missing or non-array type or field gives an empty token list; elements that are neither
    // strings nor arrays, such as numbers or objects, are skipped.
    if (n == null || n.isNull() || !n.isArray()) return tokens;
    for (JsonNode t : n) {
      if (t.isTextual()) {
        String txt = t.asText();
        // A string such as "[\"a\",\"b\"]" becomes Path [a, b]; any other string stays a Scalar.
        RuleToken parsed = tryParseStringifiedPathToken(txt);
        tokens.add(parsed != null ? parsed : new RuleToken.Scalar(txt));
      } else if (t.isArray()) {
        List<String> segs = new ArrayList<>();
        Iterator<JsonNode> it = t.elements();
        while (it.hasNext()) segs.add(it.next().asText());
        tokens.add(new RuleToken.Path(segs));
      }
    }
    return tokens;
  }

  private RuleToken tryParseStringifiedPathToken(String txt) {
    if (txt == null) return null;
    String trimmed = txt.trim();
    // Only attempt for bracketed strings
    if (!(trimmed.startsWith("[") && trimmed.endsWith("]"))) return null;
    try {
      JsonNode parsed = mapper.readTree(trimmed);
      if (parsed != null && parsed.isArray()) {
        ArrayNode arr = (ArrayNode) parsed;
        // guard against large inputs
        if (arr.size() > 64) return null;
        List<String> segs = new ArrayList<>();
        for (JsonNode el : arr) {
          if (!el.isTextual()) return null;
          segs.add(el.asText());
        }
        return new RuleToken.Path(segs);
      }
    } catch (Exception ignored) {
      // Not a valid JSON array; treat as scalar
    }
    return null;
  }
}
