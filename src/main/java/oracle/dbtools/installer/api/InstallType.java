package oracle.dbtools.installer.api;

/**
 * What an installer run does.
 */
public enum InstallType {
    /**
     * UsersSecret uses the type only in its log line.
     */
    INSTALL_BAAS, UNINSTALL_BAAS
}
