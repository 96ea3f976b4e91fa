package oracle.dbtools.baas.authz.normalize;

import java.util.List;
import java.util.Objects;

/**
 * Represents a conjunction (intersection) of multiple domains for the same field.
 *
 * <p><b>Semantics:</b> A field must satisfy ALL domains in the conjunction (domain intersection).
 * This is used when multiple constraints apply to the same field (e.g., kind == "tag" AND kind ==
 * "covid").
 *
 * <p>Example: field "e" has domains: - EqualityDomain: {"covid", "tag"} - EqualityDomain:
 * {"covid", "other"} Conjunction intersects them: {"covid"}
 */
public final class ConjunctionDomain implements FieldDomain {
  private final List<FieldDomain> domains;

  public ConjunctionDomain(List<FieldDomain> domains) {
    // Copied so later changes to the caller's list have no effect. A null list or a null element
    // throws NullPointerException.
    this.domains = List.copyOf(Objects.requireNonNull(domains));
    // Empty is rejected, since an empty conjunction would impose no constraint.
    if (this.domains.isEmpty()) {
      throw new IllegalArgumentException("domains must not be empty");
    }
  }

  public List<FieldDomain> domains() {
    return domains;
  }
}
