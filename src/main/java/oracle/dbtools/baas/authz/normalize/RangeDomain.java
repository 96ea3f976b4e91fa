package oracle.dbtools.baas.authz.normalize;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Optional;

/**
 * The field lies between the bounds; an empty bound is unbounded.
 */
public record RangeDomain(Optional<Bound> lower, Optional<Bound> upper) implements FieldDomain {

  /**
   * inclusive true admits the bound value itself, as with <= or >=.
   */
  public record Bound(JsonNode value, boolean inclusive) {}
}
