/*
 * Holds a user's privileges for one database as 64-bit action masks. Each action is one bit,
 * built-in role names map to preset masks, and the sign bit ANY marks rights that reach beyond a
 * single schema. setPermissions folds the user's roles into a MongoUserPermissions table of schema
 * to role bits and permission bits, then publishes it through the volatile dbPrivs field. The
 * checkPermission methods read a snapshot of that field and test a mask against one schema or
 * against any entry. Static maps translate between action bits and their names.
 */
package oracle.ml;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A class to manage user Access control for MongoSoda
 *
 */

public class MongoPrivilege {

    public static final String ALL_SCHEMAS = "";    // assumes no collection has an empty name
    public static final String ANY_SCHEMA = null;

    final String dbname;
    final String username;

    public MongoPrivilege(String dbname, String username){
        this.dbname = dbname;
        this.username = username;
    }

    /**
     * Mixes the same two fields that equals compares, with XOR.
     */
    @Override
    public int hashCode() {
        return dbname.hashCode() ^ username.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;

        if (!(obj instanceof MongoLogin))
            return false;

        MongoLogin x = (MongoLogin)obj;
        return (dbname.equals(x.dbname) && username.equals(x.username));
    }

    /**
     * setPermissions fills a new table completely before assigning it here, so a reader that
     * copies the field into a local sees either the old or the new table, never a half-built one.
     */
    private volatile MongoUserPermissions dbPrivs = null;

    // Flags for permitted actions. Add new flags as necessary.

    // Note that code relies on the fact that certain block of permissions
    // are implied by other block of permissions. For eg.
    // Find, insert, remove, update are requirements for 'read' and 'write'.
    public static final long ANY = Long.MIN_VALUE ;
    /**
     * Every action below is a single distinct bit, so masks combine with | and a check (mask &
     * action) == action demands every bit of action.
     */
    public static final long FIND = 0x0000000000000001L;
    public static final long INSERT = 0x0000000000000002L;
    public static final long REMOVE = 0x0000000000000004L;
    public static final long UPDATE = 0x0000000000000008L ;
    
    // 0x0000000000000010
    public static final long BYPASSVALIDATION = 0x0000000000000010L;
    // 0x0000000000000020
    public static final long USEUUID = 0x0000000000000020L;
    //0x0000000000000040 
    public static final long CHANGECUSTOMDATA = 0x0000000000000040L;
    //0x0000000000000080 
    public static final long CHANGEOWNCUSTOMDATA = 0x0000000000000080L;
    //0x0000000000000100 
    public static final long CHANGEOWNPASSWORD = 0x0000000000000100L;
    //0x0000000000000200 
    public static final long CHANGEPASSWORD = 0x0000000000000200L;
    //0x0000000000000400 
    public static final long CREATECOLLECTION = 0x0000000000000400L;
    //0x0000000000000800 
    public static final long CREATEINDEX = 0x0000000000000800L;
    //0x0000000000001000 
    public static final long CREATEROLE = 0x0000000000001000L;
    //0x0000000000002000 
    public static final long CREATEUSER = 0x0000000000002000L;
    //0x0000000000004000 
    public static final long DROPCOLLECTION = 0x0000000000004000L;
    //0x0000000000008000 
    public static final long DROPROLE = 0x0000000000008000L;
    //0x0000000000010000 
    public static final long DROPUSER = 0x0000000000010000L;
    //0x0000000000020000 
    public static final long ENABLEPROFILER = 0x0000000000020000L;
    //0x0000000000040000 
    public static final long GRANTROLE = 0x0000000000040000L;
    //0x0000000000080000 
    public static final long KILLCURSORS = 0x0000000000080000L;
    //0x0000000000100000 
    public static final long REVOKEROLE = 0x0000000000100000L;
    //0x0000000000200000 
    public static final long SETAUTHRESTRICTION = 0x0000000000200000L;
    //0x0000000000400000 
    public static final long UNLOCK = 0x0000000000400000L;
    //0x0000000000800000 
    public static final long VIEWROLE = 0x0000000000800000L;
    //0x0000000001000000 
    public static final long VIEWUSER = 0x0000000001000000L;

    // MongoSoda DB_ADMIN roles
    // 0x0000000002000000
    public static final long DROPDATABASE = 0x0000000002000000L;
    //0x0000000004000000
    public static final long DROPINDEX = 0x0000000004000000L;
    //0x0000000008000000
    public static final long HOSTINFO = 0x0000000008000000L;
    //0x0000000010000000
    public static final long IMPERSONATE = 0x0000000010000000L;
    // 0x0000000020000000
    public static final long LISTSESSIONS = 0x0000000020000000L;
    //0x0000000040000000
    public static final long KILLANYSESSION = 0x0000000040000000L;
    //0x0000000080000000
    public static final long COLLSTATS = 0x0000000080000000L;
    //0x0000000100000000
    public static final long DBSTATS = 0x0000000100000000L;
    //0x0000000200000000
    public static final long GETLOG = 0x0000000200000000L;
    //0x0000000400000000
    public static final long LISTDATABASES = 0x0000000400000000L;
    //0x0000000800000000
    public static final long LISTCOLLECTIONS = 0x0000000800000000L;
    //0x0000001000000000
    public static final long LISTINDEXES = 0x0000001000000000L;
    //0x0000002000000000
    public static final long SERVERSTATUS = 0x0000002000000000L;
    //0x0000004000000000
    public static final long DATASIZE = 0x0000004000000000L;
    //0x0000008000000000
    public static final long SETPARAMETER = 0x0000008000000000L;
    //0x0000010000000000
    public static final long CREATEDATABASE = 0x0000010000000000L;
    //0x0000020000000000
    public static final long VALIDATE = 0x0000020000000000L;
    //0x0000040000000000
    public static final long CREATESEARCHINDEXES = 0x0000040000000000L;
    //0x0000080000000000
    public static final long DROPSEARCHINDEX= 0x0000080000000000L;
    //0x0000100000000000
    public static final long LISTSEARCHINDEXES = 0x0000100000000000L;

	// Enables users to modify
    // the behavior of a collection by adding options to an existing collection
	public static final long COLLMOD                  = 0x0000200000000000L; // 35184372088832

	// Renames a collection.
	public static final long RENAMECOLLECTION         = 0x0000400000000000L; // 70368744177664

	// Wildcards

    //0x7fffffffffffffff
    public static final long ALL = Long.MAX_VALUE ;

    // ALLOWED for any schema
    // hostInfo, getLog, listDatabases
	// 0x0000000608000000
    public static final long ALLOWED_ANY = 25904021504L;

    /**
     * Keyed by single action bits only; combined masks, ANY and ALL have no name here.
     */
    public static final HashMap<Long, String> actionToName = new HashMap<Long,String>(64);
    /**
     * Inverse of actionToName, filled in the static block after every name is registered.
     */
    public static final HashMap<String, Long> actionFromName = new HashMap<String,Long>(64);
    /**
     * Role name to preset mask; the AnyDatabase variants and root also carry the ANY bit.
     */
    public static final HashMap<String, Long> builtInRoles = new HashMap<String,Long>(16);

    /**
     * Shared empty result for getSchemas when the table has no entries.
     */
    private static final String [] NO_SCHEMAS = new String[0];

    static {
        actionToName.put(FIND,   "find");
        actionToName.put(INSERT, "insert");
        actionToName.put(REMOVE, "remove");
        actionToName.put(UPDATE, "update");
        actionToName.put(CREATECOLLECTION,   "createCollection");
        actionToName.put(CREATEINDEX, "createIndex");
        actionToName.put(CREATESEARCHINDEXES, "createSearchIndexes");
        actionToName.put(DROPCOLLECTION, "dropCollection");
        actionToName.put(DROPINDEX, "dropIndex");
        actionToName.put(DROPSEARCHINDEX, "dropSearchIndex");
        actionToName.put(LISTDATABASES, "listDatabases");
        actionToName.put(LISTCOLLECTIONS, "listCollections");
        actionToName.put(LISTINDEXES, "listIndexes");
        actionToName.put(LISTSEARCHINDEXES, "listSearchIndexes");
        actionToName.put(CREATEROLE, "createRole");
        actionToName.put(CREATEUSER, "createUser");
        actionToName.put(DROPROLE, "dropRole");
        actionToName.put(DROPUSER, "dropUser");
        actionToName.put(GRANTROLE, "grantRole");
        actionToName.put(REVOKEROLE, "revokeRole");
        actionToName.put(VIEWROLE, "viewRole");
        actionToName.put(VIEWUSER, "viewUser");
        // cluster actions
        actionToName.put(BYPASSVALIDATION, "bypassDocumentValidation");
        actionToName.put(USEUUID, "useUUID");
        actionToName.put(CHANGECUSTOMDATA, "changeCustomData");
        actionToName.put(CHANGEOWNCUSTOMDATA, "changeOwnCustomData");
        actionToName.put(CHANGEOWNPASSWORD, "changeOwnPassword");
        actionToName.put(CHANGEPASSWORD, "changePassword");
        actionToName.put(ENABLEPROFILER, "enableProfiler");
        actionToName.put(KILLCURSORS, "killCursors");
        actionToName.put(SETAUTHRESTRICTION, "setAuthenticationRestriction");
        actionToName.put(UNLOCK, "unlock");
        // database actions
        actionToName.put(DROPDATABASE, "dropDatabase");
        actionToName.put(CREATEDATABASE, "createDatabase");
        actionToName.put(HOSTINFO, "hostInfo");
        actionToName.put(IMPERSONATE, "impersonate");
        actionToName.put(LISTSESSIONS, "listSessions");
        actionToName.put(KILLANYSESSION, "killAnySession");
        actionToName.put(COLLSTATS, "collStats");
        actionToName.put(VALIDATE, "validate");
        actionToName.put(DBSTATS, "dbStats");
        actionToName.put(GETLOG, "getLog");
        actionToName.put(SERVERSTATUS, "serverStatus");
        actionToName.put(DATASIZE, "dataSize");
        actionToName.put(SETPARAMETER, "setParameter");
        actionToName.put(RENAMECOLLECTION, "renameCollection");
        actionToName.put(COLLMOD, "collMod");

        // Built after all names are in, so the two maps are exact inverses as long as no name is
        // used for two bits.
        for (Map.Entry<Long,String> entry: actionToName.entrySet()){
            actionFromName.put(entry.getValue(), entry.getKey());
        }
        // One accumulator serves several roles: readWrite reuses the read mask before bits is
        // reset for dbAdmin.
        long bits = 0L;
        // 1. read
        bits |= FIND;
        bits |= KILLCURSORS;
        bits |= LISTINDEXES;
        bits |= LISTSEARCHINDEXES;
        bits |= LISTCOLLECTIONS;
        bits |= COLLSTATS;
        bits |= DATASIZE;
        bits |= DBSTATS;

        builtInRoles.put("read", bits);
        // Adding ANY marks the role as reaching other databases; setPermissions strips it again
        // and decides how much spills into the all-schemas entry.
        builtInRoles.put("readAnyDatabase", bits|ANY);

        // 2. readWrite
        bits |= INSERT | REMOVE | UPDATE ;
        builtInRoles.put("readWrite", bits);
        builtInRoles.put("readWriteAnyDatabase", bits|ANY);

        // 3. dbAdmin and 4. dbAdminAnyDatabase
        bits = 0L;
        bits |= KILLCURSORS;
        bits |= LISTINDEXES;
        bits |= LISTSEARCHINDEXES;
        bits |= LISTCOLLECTIONS;
        bits |= CREATECOLLECTION;
        bits |= DROPCOLLECTION;
        bits |= CREATEINDEX;
        bits |= CREATESEARCHINDEXES;
        bits |= DROPINDEX;
        bits |= DROPSEARCHINDEX;
        bits |= DROPDATABASE;
        bits |= CREATEDATABASE;
        bits |= COLLSTATS;
        bits |= VALIDATE;
        bits |= DATASIZE;
        bits |= DBSTATS;
        bits |= RENAMECOLLECTION;
        bits |= LISTDATABASES;
        bits |= COLLMOD;
     
        builtInRoles.put("dbAdmin", bits);
        builtInRoles.put("dbAdminAnyDatabase", bits|ANY);

        // 5. userAdmin and 6. userAdminAnyDatabase
        bits = 0L;
        bits |= CHANGEPASSWORD;
        bits |= CREATEROLE;
        bits |= CREATEUSER;
        bits |= DROPROLE;
        bits |= DROPUSER;
        bits |= GRANTROLE;
        bits |= REVOKEROLE;
        bits |= VIEWROLE;
        bits |= VIEWUSER;

        builtInRoles.put("userAdmin", bits);
        builtInRoles.put("userAdminAnyDatabase", bits | ANY);

        // 7. dbOwner
        bits = ALL;
        builtInRoles.put("dbOwner", bits);

        // 8. root
        builtInRoles.put("root", bits | ANY);
    }

    /**
     * A class for representing privileges verification for a database.
     * The main goal of this structure is the quick lookup of all relevant permissions. 
     * Entries are kept sorted by schema name.
     */

    public class MongoUserPermissions {

        /**
         * arraySize is the capacity of the three parallel arrays; numEntries is how many leading
         * slots are in use.
         */
        int arraySize;
        int numEntries;

        /**
         * Parallel arrays indexed alike: entry i pairs schemas[i] with roles[i] and
         * permissions[i], kept in ascending compareTo order.
         */
        String[]    schemas;
        int[]   roles;
        long[] permissions;


        protected MongoUserPermissions(int sz) {
            arraySize = sz;
            numEntries = 0;

            schemas = new String[sz];
            roles = new int[sz];
            permissions = new long[sz];
        }

        /**
         * Takes only the old table's capacity as a sizing hint and copies no entries; with no old
         * table it starts at two slots.
         */
        protected MongoUserPermissions (MongoUserPermissions old){
            this( old == null ? 2 : old.getSize() );
        }

        protected int getSize() { return arraySize; }

        /**
         * find() leaves its result in pos and cmp, and insert() reads them, so the two calls must
         * stay paired. Because of this the table is built by one thread; the lookups keep their
         * own positions, so checks may run concurrently.
         */
        int pos = 0;
        int cmp = -1;

        /**
         * Linear scan that stops at the first entry not smaller than schema. pos ends on the match
         * or the insertion point; cmp is 0 on a match, negative before a larger entry and positive
         * when pos reaches numEntries. On an empty table the loop does not run and cmp keeps its
         * value.
         */
        private void find(String schema){
            pos = 0;
            while (pos < numEntries){
                cmp = schema.compareTo(schemas[pos]);
                if (cmp <= 0)
                    break;
                pos++;
            }
        }

        private void insert(String schema){
            // An existing entry is reused, so adding the same schema twice merges the bits instead
            // of duplicating the entry.
            if (cmp == 0) return;

            // Full arrays double in capacity, e.g. 2 to 4 to 8; all three grow together to stay
            // parallel.
            if (numEntries == arraySize) {
                arraySize*=2;
                schemas = Arrays.copyOf(schemas, arraySize);
                roles   = Arrays.copyOf(roles, arraySize);
                permissions = Arrays.copyOf(permissions, arraySize);
            }

            // Entries from pos onward shift one slot right to open the gap; e.g. with entries [a,
            // c], inserting b gives pos 1 and delta 1, and c moves to slot 2.
            int delta = numEntries - pos;

            if (delta > 0) {
                System.arraycopy(schemas, pos, schemas, pos+1, delta);
                System.arraycopy(roles, pos, roles, pos+1, delta);
                System.arraycopy(permissions, pos, permissions, pos+1, delta);

            }
            schemas[pos] = schema;
            // The new entry starts empty; addRoles and addPermissions OR their bits into it
            // afterwards.
            roles[pos] = 0;
            permissions[pos] = 0;
            numEntries++;
        }

        void addRoles(String schema, int rolebits){
            find(schema);
            insert(schema);
            // pos still points at the found or inserted entry, so the bits OR into that schema.
            roles[pos] |= rolebits;
        }

        void addPermissions(String schema, long permissionbits){
            find(schema);
            insert(schema);
            permissions[pos] |= permissionbits;
        }

        /**
         * Returns a copy of the used prefix in sorted order; index n here matches getRoleBits(n)
         * and getPermissionBits(n).
         */
        public String [] getSchemas() {
            if (numEntries == 0)
                return NO_SCHEMAS;
            else
                return Arrays.copyOf(schemas, numEntries);
        }

        /**
         * n is an index into the sorted entries, valid below numEntries, not a schema name.
         */
        public int getRoleBits(int n) {
            return roles[n];
        }
        public long getPermissionBits(int n) {
            return permissions[n];
        }

        /**
         * Same scan as find, but with local p and c. Exact matches only: with entries ["", hr,
         * sales] a lookup of inv stops at sales with c < 0 and returns 0L, so the all-schemas
         * entry is not consulted.
         */
        long findPermissions(String schema) {
            int p = 0;
            int c = -1;
            while (p < numEntries){
                c = schema.compareTo(schemas[p]);
                if (c <= 0)
                    break;
                p++;
            }

            if (c != 0)
                return 0L;
            else
                return permissions[p];
        }

        /**
         * 
         * Check if any of the schemas has the required permission.
         * @param action
         * @return true is required permission by any schema exists.
         */
        boolean checkAllPermissions(long action){
            // True as soon as one entry holds every bit of action; bits spread across different
            // schemas do not combine. An empty table returns false.
            int p = 0;
            while (p < numEntries){
                if ( (permissions[p] & action) == action) 
                    return true;

                p++;
            }
            return false;
        }

    }

    /**
     * Builds the per-schema role and permission table from the user's roles.
     */
    void setPermissions(List<MongoRole> userRoles){
        // Starts empty, sized from the current table's capacity; the old table stays live for
        // readers until the assignment at the end.
        MongoUserPermissions newPrivs = new MongoUserPermissions(dbPrivs);
        long permissions = 0, any_permissions = 0L;
        int role_bits = 0;

        // Bits collect while consecutive roles share an owner and are flushed into the table when
        // the owner changes. Starting at ALL_SCHEMAS means nothing is flushed before the first
        // role, since both accumulators are still zero. Non-adjacent roles with the same owner
        // still merge, because insert reuses an existing entry.
        String schema = ALL_SCHEMAS;
        for (MongoRole role : userRoles) {
            if (!schema.equals(role.owner)) {
                if (permissions != 0L){
                    newPrivs.addPermissions(schema, permissions);
                    permissions = 0L;
                }

                if (role_bits != 0) {
                    newPrivs.addRoles(schema, role_bits);
                    role_bits = 0;
                }
                schema = role.owner;
            }

            role_bits |= MongoRole.roleNameToCode(role.rolename);

            long bits = getBuiltInRole(role.rolename);
            // ANY is cleared before the mask is stored, so per-schema entries built here never
            // hold the sign bit.
            if ((bits & ANY) != 0L) {
                bits &= ALL; // clear 0x8000000000000000

                // When bit 0x1000 of builtInCode is clear, only the ALLOWED_ANY subset carries
                // over: dbAdminAnyDatabase then contributes just listDatabases, and
                // readAnyDatabase contributes nothing. Otherwise the whole mask goes to the
                // all-schemas entry.
                if ((role.builtInCode & 0x1000) == 0) {
                    // Some of the privileges remain enabled even when applied to a user 
                    // defined on an individual database. However, if applied to another 
                    // database, these privileges do not apply on that database.

                    //  hostInfo, getLog, listDatabases

                    any_permissions |= bits & ALLOWED_ANY;
                } else {
                    any_permissions |= bits;
                }
            }
            // The role's own owner always gets the full mask, with ANY already cleared.
            permissions |= bits;
        }
        // Flushes the last owner's group, which the loop leaves pending.
        if (permissions != 0L){
            newPrivs.addPermissions(schema, permissions);
        }

        if (role_bits != 0){
            newPrivs.addRoles(schema, role_bits);
        }

        if (any_permissions != 0L){
            // Cross-schema rights land under the empty schema name with ANY set, so among entries
            // built here only this one can satisfy a check that includes ANY.
            newPrivs.addPermissions(ALL_SCHEMAS, any_permissions|ANY);
        }
        // A single volatile write publishes the finished table.
        dbPrivs = newPrivs;
    }

    /**
     * Looks only at the exact schema's entry; rights held under ALL_SCHEMAS do not satisfy it.
     * Returns false when no table exists yet or dbname is null.
     */
    boolean checkPermission(String schema, long action){
        // Read once into a local so a concurrent setPermissions cannot swap the table in the
        // middle of the check.
        MongoUserPermissions oldPrivs = dbPrivs;

        if (oldPrivs == null )
            return false;

        if(dbname == null)
            return false;

        long permissions = oldPrivs.findPermissions(schema);
        // A schema with no entry yields 0L and fails here, even for an action of 0, which the mask
        // test alone would pass.
        if (permissions == 0L) return false;

        return (permissions & action) == action;
    }

    /**
     * Passes if any single entry, the ALL_SCHEMAS one included, holds every bit of action.
     */
    boolean checkPermission(long action){
        MongoUserPermissions oldPrivs = dbPrivs;
        if (oldPrivs == null )
            return false;

        if(dbname == null)  
            return false;

        return oldPrivs.checkAllPermissions(action);
    }

    public MongoUserPermissions getPermissions(){
        return this.dbPrivs;
    }

    /**
     * Returns null for anything but a single named action bit, e.g. FIND|INSERT or ALL.
     */
    public static String getAction(long action) {
        return actionToName.get(action);
    }

    /**
     * Unknown role names give 0L, which grants nothing and carries no ANY bit.
     */
    public static long getBuiltInRole( String role){
        Long lrole = builtInRoles.get(role);
        if (lrole != null) {
            return lrole.longValue();
        }
        return 0L;
    }

}
