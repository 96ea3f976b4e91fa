package oracle.dbtools.baas.authz.normalize;

import java.util.Map;

/**
 * Per-field domains that must all hold.
 */
public record NormalizedQuery(Map<String, FieldDomain> byField) {}
