/*
 * Closed set of per-field domain kinds: only the five listed classes may implement it.
 */
package oracle.dbtools.baas.authz.normalize;

public sealed interface FieldDomain
    permits EqualityDomain, RangeDomain, ArrayContainsDomain, RegexDomain, ConjunctionDomain {}
