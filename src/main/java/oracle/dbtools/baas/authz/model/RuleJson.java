package oracle.dbtools.baas.authz.model;

import java.util.List;

import oracle.dbtools.baas.authz.parser.RuleToken;

/**
 * A stored rule: its condition text and, per placeholder :N, the bound type and field at index N-1.
 */
public record RuleJson(String conditions, List<RuleToken> type, List<RuleToken> field) {}
