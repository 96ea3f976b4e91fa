package oracle.dbtools.baas.authz;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import oracle.dbtools.baas.authz.eval.DataSource;
import oracle.dbtools.baas.authz.eval.PreconditionsEvaluator;
import oracle.dbtools.baas.authz.eval.SubsetChecker;
import oracle.dbtools.baas.authz.model.AuthContext;
import oracle.dbtools.baas.authz.model.AuthorizationDecision;
import oracle.dbtools.baas.authz.model.Condition;
import oracle.dbtools.baas.authz.model.Query;
import oracle.dbtools.baas.authz.model.Reason;
import oracle.dbtools.baas.authz.model.RuleJson;
import oracle.dbtools.baas.authz.normalize.NormalizedQuery;
import oracle.dbtools.baas.authz.normalize.NormalizedRule;
import oracle.dbtools.baas.authz.normalize.QueryNormalizer;
import oracle.dbtools.baas.authz.normalize.RuleNormalizer;
import oracle.dbtools.baas.authz.parser.RuleParser;
import oracle.dbtools.baas.authz.policy.OperatorPolicy;
import oracle.dbtools.baas.authz.util.JsonUtil;
import oracle.dbtools.baas.authz.util.Logs;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Default in-memory implementation of {@link AuthorizationEngine}.
 *
 * <p>Implements the required orchestration:
 * <ol>
 *   <li>If any query operator is not allowed, or the query is UNSAT, return UNSUPPORTED/unsupported_rule.</li>
 *   <li>Parse the rules and evaluate the supported branches in order; the first matching branch returns PASS.</li>
 *   <li>Otherwise return UNSUPPORTED if any branch was unsupported, else FAIL.</li>
 * </ol>
 */
public final class AuthorizationEngineImpl implements AuthorizationEngine {

    /**
     * Data source used for resolving data-dependent preconditions.
     */
    private final DataSource dataSource;

    /**
     * Logger used for debug/fine diagnostics.
     */
    private final Log log;

    /**
     * Constructs an engine that supports resource-data lookups.
     *
     * @param dataSource provides resource data for {@code get(...)} preconditions
     * @param log logger for engine diagnostics
     */
    public AuthorizationEngineImpl(DataSource dataSource, Log log) {
        this.dataSource = Objects.requireNonNull(dataSource, "dataSource");
        this.log = Objects.requireNonNull(log, "log");
    }

    /**
     * Decision precedence: a rejected or UNSAT query is UNSUPPORTED first; then the first rule
     * whose branch fully matches gives PASS; otherwise UNSUPPORTED beats rule_unsatisfiable, which
     * beats no_applicable_rule.
     */
    @Override
    public AuthorizationDecision authorize(Query query, List<RuleJson> rules, AuthContext ctx) {
        Objects.requireNonNull(query, "query");
        Objects.requireNonNull(rules, "rules");
        Objects.requireNonNull(ctx, "ctx");

        // Verbose-only, safe/bounded summary.
        log.finer(Logs.fmt("authorize start: {} rules={} auth={}", Logs.safeQuery(query), rules.size(),
                Logs.safeAuth(ctx.auth())));

        // Stage 1: unsupported operators on the incoming query.
        if (!OperatorPolicy.queryOperatorsAllowed(query)) {
            log.fine(Logs.fmt("deny: operator_not_allowed for {}", Logs.safeQuery(query)));
            return AuthorizationDecision.unsupported(Reason.unsupported_rule);
        }

        // If the query itself is UNSAT, report it as unsupported.
        if (QueryNormalizer.isUnsat(query)) {
            log.fine(Logs.fmt("UNSUPPORTED: query UNSAT {}", Logs.safeQuery(query)));
            return AuthorizationDecision.unsupported(Reason.unsupported_rule);
        }

        // Parse rules and filter to only supported branches.
        // Track whether we skipped any branches due to unsupported/unparsable constructs;
        // if so, surface UNSUPPORTED/unsupported_rule instead of FAIL.
        boolean sawUnsupported = false;

        // Each RuleJson may expand into several branches; order is kept so the earliest matching
        // branch decides.
        List<RuleParser.ParsedRule> parsed = new ArrayList<>();
        for (RuleJson r : rules) {
            List<RuleParser.ParsedRule> branches = RuleParser.parseAll(r, log);

            for (RuleParser.ParsedRule pr : branches) {
                if (pr.unsupported()) {
                    sawUnsupported = true;
                    log.fine("skip rule: unsupported branch");
                    continue;
                }

                // Listing mode safety: if the ruleset relies on resource-data evaluation
                // (exists_resource or resource-backed get(...)), but no DataSource is configured,
                // treat the request as unsupported.
                if (dataSource == null && requiresResourceDataEvaluation(pr)) {
                    sawUnsupported = true;
                    log.fine("skip rule: requires resource data evaluation in listing mode");
                    continue;
                }

                // Branches with unsupported operators are dropped and set sawUnsupported,
                // so they alone lead to UNSUPPORTED rather than FAIL.
                if (OperatorPolicy.ruleOperatorsSupported(pr, log)) {
                    parsed.add(pr);
                } else {
                    sawUnsupported = true;
                    log.fine("skip rule: operators not supported");
                }
            }
        }

        // An empty rule list also reaches here and gives FAIL/no_applicable_rule.
        if (parsed.isEmpty()) {
            if (sawUnsupported) {
                log.fine("UNSUPPORTED: unsupported_rule (all branches filtered)");
                return AuthorizationDecision.unsupported(Reason.unsupported_rule);
            }
            log.fine("FAIL: no_applicable_rule (no branches parsed)");
            return AuthorizationDecision.fail(Reason.no_applicable_rule);
        }

        // Track UNSAT rules so final failure can distinguish rule contradiction from simple mismatch.
        boolean sawUnsatRule = false;

        // Normalize query once.
        NormalizedQuery nq = QueryNormalizer.normalize(query);

        // Evaluate rules in ruleset order.
        for (RuleParser.ParsedRule pr : parsed) {
            if (pr.unsatisfiable()) {
                sawUnsatRule = true;
                log.fine("skip rule: rule_unsatisfiable");
                continue;
            }

            // Preconditions are evaluated against request context, the request path
            // and (when a data source is configured) resource data.
            String path = String.join("/", query.path());
            var prec = (dataSource != null)
                    ? PreconditionsEvaluator.check(pr.preconditions(), ctx, dataSource, path)
                    : PreconditionsEvaluator.check(pr.preconditions(), ctx, path);
            if (!prec.ok()) {

                // Empty reason means unsupported rule component was encountered.
                if (prec.reason() == null || prec.reason().isEmpty()) {
                    sawUnsupported = true;
                }
                log.fine("preconditions failed: context_precondition_failed");
                continue;
            }

            NormalizedRule nr = RuleNormalizer.normalize(pr, ctx, log);

            if (RuleNormalizer.isUnsat(nr)) {
                sawUnsatRule = true;
                log.fine("skip rule: normalized rule UNSAT");
                continue;
            }

            // The cheap field-presence and type checks run before the subset test so mismatched
            // rules are skipped early.
            if (!SubsetChecker.requiredFieldsPresent(nr, nq, log)) {
                continue;
            }
            // Support '!=' constraints by enforcing an explicit per-rule parity check.
            if (!neqParityHolds(pr, query, ctx, log)) {
                continue;
            }
            if (!SubsetChecker.typesMatch(nr, nq, log)) {
                continue;
            }
            if (SubsetChecker.isSubset(nq, nr, log)) {
                log.finer("Authorization PASS");
                return AuthorizationDecision.pass();
            }

            // Otherwise keep scanning later rules.
        }

        // Unknown construct/unsupported dominates other failures.
        if (sawUnsupported) {
            log.fine("UNSUPPORTED: unsupported_rule");
            return AuthorizationDecision.unsupported(Reason.unsupported_rule);
        }

        // If one or more rules were themselves UNSAT, surface a rule contradiction.
        if (sawUnsatRule) {
            log.fine("FAIL: rule_unsatisfiable");
            return AuthorizationDecision.fail(Reason.rule_unsatisfiable);
        }

        log.fine("FAIL: no_applicable_rule");
        return AuthorizationDecision.fail(Reason.no_applicable_rule);
    }

    /**
     * True when a branch needs stored resource data: exists_resource, or any get_obj_ expression
     * except the get_obj_chain_ forms.
     */
    private static boolean requiresResourceDataEvaluation(RuleParser.ParsedRule pr) {
        if (pr == null || pr.preconditions() == null) return false;
        for (RuleParser.ContextPrecondition p : pr.preconditions()) {
            String expr = p.expr();
            if (expr == null || expr.isEmpty()) continue;
            if ("exists_resource".equals(expr)) return true;
            if (expr.startsWith("get_obj_") && !expr.startsWith("get_obj_chain_")) return true;
            // slice_cmp:* does not require resource data.
            if (expr.startsWith("slice_cmp:")) {
            }
        }
        return false;
    }

    private static String normalizeOp(String op) {
        if (op == null) return "==";
        return switch (op) {
            case "=" -> "==";
            case "<>" -> "!=";
            default -> op;
        };
    }

    /**
     * A rule's '!=' literal is honoured only if the query carries the same '!=' on the same field
     * with an equal value; the subset check alone does not prove this.
     */
    private static boolean neqParityHolds(RuleParser.ParsedRule pr, Query query, AuthContext ctx, Log log) {
        // Rules without resource constraints have nothing to check and always pass.
        if (pr == null || pr.resourceConstraints() == null || pr.resourceConstraints().isEmpty()) {
            return true;
        }

        for (Map.Entry<String, RuleParser.FieldConstraint> e : pr.resourceConstraints().entrySet()) {
            String ruleField = e.getKey();

            for (RuleParser.FieldConstraint fc : e.getValue().terms()) {
                if (fc == null || fc.kind() != RuleParser.FieldConstraint.Kind.NEQ_LITERAL) {
                    continue;
                }

                // Incoming query fields do not have the resource.data prefix.
                String normField = ruleField;
                // For example "resource.data.owner" becomes "owner", and bare "resource.data"
                // becomes "data".
                if (normField != null) {
                    if (normField.equals("resource.data")) {
                        normField = "data";
                    } else if (normField.startsWith("resource.data.")) {
                        normField = normField.substring("resource.data.".length());
                    }
                }

                // Normalize rule literal into auth/query-substituted expected RHS.
                JsonNode rhs = (fc.values() != null && !fc.values().isEmpty()) ? fc.values().get(0) : null;
                // Only the first value is compared; a text value naming request.auth or
                // request.query is replaced by its value from the context.
                if (rhs != null && rhs.isTextual()) {
                    String t = rhs.asText();
                    if (t.startsWith("request.auth") || t.startsWith("request.query")) {
                        Optional<JsonNode> sub = JsonUtil.substituteAuth(rhs, ctx);
                        // If substitution yields nothing, rhs is null and no query condition can
                        // match, so the rule fails this check.
                        rhs = sub.orElse(null);
                    }
                }

                // Require an incoming query constraint: same field and operator '!=' with the same RHS.
                boolean matched = false;
                for (Condition c : query.conditions()) {
                    if (!"!=".equals(c.op())) {
                        continue;
                    }
                    if (c.field() == null || !c.field().equals(normField)) {
                        continue;
                    }
                    // Values must be equal JSON nodes, so the number 5 and the text "5" do not
                    // match.
                    if (rhs != null && c.value() != null && c.value().equals(rhs)) {
                        matched = true;
                        break;
                    }
                }

                // One unmatched '!=' term rejects the whole rule.
                if (!matched) {
                    if (log != null) {
                        log.fine("neq parity failed: missing query constraint field="
                                + normField + " op=!=");
                    }
                    return false;
                }
            }
        }

        return true;
    }
}
