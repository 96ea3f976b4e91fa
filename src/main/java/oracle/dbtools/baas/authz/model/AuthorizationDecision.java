/*
 * Holds the outcome of an authorization check as a status and an optional reason; the factories
 * give PASS no reason and give FAIL or UNSUPPORTED the reason passed in.
 */
package oracle.dbtools.baas.authz.model;

import java.util.Optional;

/**
 * Outcome of an authorization check.
 */
public record AuthorizationDecision(Status status, Optional<Reason> reason) {

  public enum Status {
    PASS, FAIL, UNSUPPORTED
  }

  public static AuthorizationDecision pass() {
    return new AuthorizationDecision(Status.PASS, Optional.empty());
  }

  public static AuthorizationDecision fail(Reason reason) {
    // Optional.of throws NullPointerException on a null reason, so fail and unsupported each need
    // a non-null reason.
    return new AuthorizationDecision(Status.FAIL, Optional.of(reason));
  }

  public static AuthorizationDecision unsupported(Reason reason) {
    return new AuthorizationDecision(Status.UNSUPPORTED, Optional.of(reason));
  }
}
