package oracle.dbtools.rest.resource.modules.jdbc;

import jakarta.inject.Inject;

import oracle.dbtools.auth.privileges.AnnotationPrivilegeConstraint;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.rest.resource.privileges.jdbc.JDBCPrivileges;
import oracle.dbtools.url.mapping.db.targets.URLMappingTargetIdentifier;

/**
 * The constraints of the privileges that the REST services metadata of the request's schema
 * defines ({@link JDBCPrivileges}); a privilege the schema does not define is held by no one.
 */
@Provides
public class JDBCPrivilegeConstraints {
  private final JDBCPrivileges privileges;
  private final URLMappingTargetIdentifier target;

  @Inject
  public JDBCPrivilegeConstraints(final JDBCPrivileges privileges, @Optional final URLMappingTargetIdentifier target) {
    this.privileges = privileges;
    this.target = target;
  }

  /**
   * @param name the name of the privilege
   * @return the constraint a principal must meet to hold the privilege
   */
  public AuthorizationConstraint privilege(final String name) {
    // A new constraint on each call, pairing the name with what JDBCPrivileges reports for it.
    return new AnnotationPrivilegeConstraint(name, privileges.privilege(name));
  }

  /**
   * @return what the request is mapped to: the privileges are those of its schema
   */
  public URLMappingTargetIdentifier target() {
    return target;
  }
}
