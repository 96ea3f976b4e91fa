/*
 * Identifies a login by database name and user name, which alone define equality and the hash.
 * Permission checks go through a privilege that package code assigns, and with no privilege every
 * check returns false.
 */
package oracle.ml;

public class MongoLogin {
    public final String dbname;
    public final String username;
    MongoPrivilege privilege;

    public MongoLogin(String dbname, String username) {
        this.dbname = dbname;
        this.username = username;
    }

    @Override
    public int hashCode() {
        return dbname.hashCode() ^ username.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (!(obj instanceof MongoLogin x))
            return false;
        return dbname.equals(x.dbname) && username.equals(x.username);
    }

    boolean checkPermission(String schema, long action) {
        if (privilege == null) {
            return false;
        }
        // The comparison is by reference, so only the ANY_SCHEMA constant itself selects the
        // schema-independent check.
        if (schema == MongoPrivilege.ANY_SCHEMA) {
            return privilege.checkPermission(action);
        } else {
            return privilege.checkPermission(schema, action);
        }
    }

    public MongoPrivilege getPrivilege() {
        return privilege;
    }
}
