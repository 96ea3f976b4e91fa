package oracle.dbtools.baas.authz;

import java.util.List;

import oracle.dbtools.baas.authz.model.AuthContext;
import oracle.dbtools.baas.authz.model.AuthorizationDecision;
import oracle.dbtools.baas.authz.model.Query;
import oracle.dbtools.baas.authz.model.RuleJson;

/**
 * Decides whether a query is covered by a set of rules.
 */
public interface AuthorizationEngine {
  /**
   * Decides coverage of the query by the whole rule list under ctx, returning a decision rather
   * than a boolean.
   */
  AuthorizationDecision authorize(Query query, List<RuleJson> rules, AuthContext ctx);
}
