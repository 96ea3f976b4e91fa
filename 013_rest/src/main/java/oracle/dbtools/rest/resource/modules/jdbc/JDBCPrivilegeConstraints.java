package oracle.dbtools.rest.resource.modules.jdbc;

import jakarta.inject.Inject;

import java.util.List;

import oracle.dbtools.auth.privileges.AnnotationPrivilegeConstraint;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.plugin.api.security.annotations.Privilege;
import oracle.dbtools.url.mapping.db.targets.URLMappingTargetIdentifier;
import oracle.dbtools.url.mapping.metadata.OrdsMetadataLoader;

/**
 * The constraints of the privileges that the REST services metadata of the request's schema
 * defines: a privilege is held by a principal in one of the roles granted it (any authenticated
 * principal when it has none); a privilege the schema does not define is held by no one.
 */
@Provides
public class JDBCPrivilegeConstraints {
  private final OrdsMetadataLoader metadata;
  private final URLMappingTargetIdentifier target;

  @Inject
  public JDBCPrivilegeConstraints(final OrdsMetadataLoader metadata, @Optional final URLMappingTargetIdentifier target) {
    this.metadata = metadata;
    this.target = target;
  }

  /**
   * @param name the name of the privilege
   * @return the constraint a principal must meet to hold the privilege
   */
  public AuthorizationConstraint privilege(final String name) {
    final List<String> roles = metadata.get().getPrivilegeRoles(name);
    if (roles == null) {
      return new AnnotationPrivilegeConstraint(name, null);
    }
    return new AnnotationPrivilegeConstraint(name, new Privilege() {
      @Override
      public String name() {
        return name;
      }

      @Override
      public Iterable<String> roles() {
        return roles;
      }
    });
  }

  /**
   * @return what the request is mapped to: the privileges are those of its schema
   */
  public URLMappingTargetIdentifier target() {
    return target;
  }
}
