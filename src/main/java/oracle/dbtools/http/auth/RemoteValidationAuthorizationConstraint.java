package oracle.dbtools.http.auth;

import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

/**
 * A constraint checked by a remote service; when it fails, authorization ends with a
 * {@link RemoteValidationAuthorizationException} rather than a challenge.
 */
public interface RemoteValidationAuthorizationConstraint extends AuthorizationConstraint {
}
