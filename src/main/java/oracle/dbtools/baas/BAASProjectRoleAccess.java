/*
 * Decides whether the caller's role in a BAAS project grants a required permission, reading the
 * role name from the project's info JSON.
 */
package oracle.dbtools.baas;

import jakarta.json.JsonObject;

/**
 * Centralized project role checks for BAAS HTTP operations.
 */
public final class BAASProjectRoleAccess
{
  private static final String CURRENT_ROLE = "current_role";

  public enum Permission
  {
    OWNER,
    DEVELOPER,
    VIEWER
  }

  private BAASProjectRoleAccess( )
  {
    // Utility class
  }

  /**
   * Roles rank OWNER above DEVELOPER above VIEWER, so a DEVELOPER passes DEVELOPER and VIEWER
   * checks but fails OWNER; null input, no project access, missing info or an unknown role name
   * all deny.
   */
  public static boolean canAccess( BAAS.Project project, Permission permission )
  {
    if ( project == null || permission == null || !project.checkAccess( ) )
      return false;

    String currentRoleName = currentRole( project );
    if ( currentRoleName == null )
      return false;

    Permission currentRole;
    try
    {
      currentRole = Permission.valueOf( currentRoleName );
    }
    catch ( IllegalArgumentException e )
    {
      return false;
    }

    switch ( permission )
    {
      case VIEWER:
      return true;
      case DEVELOPER:
      return currentRole == Permission.OWNER
             || currentRole == Permission.DEVELOPER;
      case OWNER:
      return currentRole == Permission.OWNER;
    }

    return false;
  }

  public static String currentRole( BAAS.Project project )
  {
    if ( project == null )
      return null;

    JsonObject projectInfo = project.getProjectInfo( );
    if ( projectInfo == null )
      return null;

    // A missing current_role gives an empty string, which valueOf rejects, so canAccess denies.
    return projectInfo.getString( CURRENT_ROLE, "" );
  }
}
