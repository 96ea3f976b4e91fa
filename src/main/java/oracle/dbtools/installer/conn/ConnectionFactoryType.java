package oracle.dbtools.installer.conn;

/**
 * How the installer's JDBC URL is formed from a pool's connection details.
 */
public enum ConnectionFactoryType {
    /**
     * UserConnect matches monikers ignoring case, so "TNS" selects TNS.
     */
    BASIC("basic"), TNS("tns"), CUSTOM_URL("customurl");

    private final String moniker;

    ConnectionFactoryType(final String moniker) {
        this.moniker = moniker;
    }

    /**
     * @return the value of the pool setting db.connectionType for this type
     */
    public String moniker() {
        return moniker;
    }
}
