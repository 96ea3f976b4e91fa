/*
 * Stand-in for the document store library's database version (see QueryException).
 */
package oracle.json.parser;

public class DatabaseVersion {

    private final int major;
    private final int minor;
    private final int update;

    public DatabaseVersion(int major, int minor, int update) {
        this.major = major;
        this.minor = minor;
        this.update = update;
    }

    public int major() {
        return major;
    }

    public int minor() {
        return minor;
    }

    public int update() {
        return update;
    }
}
