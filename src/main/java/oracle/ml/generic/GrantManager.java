/*
 * Creates and drops database schemas over one caller-supplied JDBC connection by running anonymous
 * PL/SQL blocks. Each public method prepares one block, binds its inputs, registers an integer OUT
 * parameter as the last placeholder and executes the block. It then turns that integer into a
 * boolean and closes the statement in a finally block. The connection is never opened or closed
 * here.
 */
package oracle.ml.generic;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.logging.Logger;

public class GrantManager {
    final static Logger log = Logger.getLogger(GrantManager.class.getName());
    private final Connection conn;

    /**
     * Counts how many of CREATE USER, ALTER USER and DROP USER the current session holds; isDBA
     * compares this count with 3.
     */
    private final static String CHECK_PROVISIONER =
        "declare\n"
        + "  CNT number;\n"
        + "begin\n"
        + "  select count(PRIVILEGE) into CNT\n"
        + "    from SESSION_PRIVS\n"
        + "   where PRIVILEGE in ('CREATE USER','ALTER USER','DROP USER');\n"
        + "  ? := CNT;\n"
        + "end;\n";

    /**
     * Binds are 1 for the user name, 2 for the ORDS flag and 3 for the OUT result (1 on success, 0
     * otherwise). An exclusive DBMS_LOCK named after the user, requested with a 60-second wait,
     * serializes concurrent creations of the same name. If the lock is not granted (status other
     * than 0), nothing is created. ENQUOTE_NAME keeps the name exactly as given, so 'app1' creates
     * the lowercase user "app1". Any error inside the locked block releases the lock and yields 0
     * instead of an exception.
     */
    private final static String CREATE_SCHEMA =
        "declare\n"
        + "  USER_NAME   varchar2(255);\n"
        + "  TS_NAME     varchar2(255);\n"
        + "  SCHEMA_NAME varchar2(255);\n"
        + "  SQL_TEXT    varchar2(1000);\n"
        + "  DO_ORDS     number := 1;\n"
        + "  CNT         number := 0;\n"
        + "  LOCKH       varchar2(255);\n"
        + "  LOCK_NAME   varchar2(255);\n"
        + "  STATUS      number;"
        + "begin\n"
        + "  USER_NAME := ?;\n"
        + "  DO_ORDS := ?;\n"
        + "  LOCK_NAME := 'ML_SCHEMA_LOCK_' || USER_NAME;\n"
        + "  DBMS_LOCK.ALLOCATE_UNIQUE(LOCK_NAME, LOCKH);\n"
        + "  STATUS := DBMS_LOCK.REQUEST(LOCKH, DBMS_LOCK.X_MODE, 60, FALSE);\n"
        + "  if STATUS = 0 then \n"
        + "    begin\n"
        + "      SCHEMA_NAME := DBMS_ASSERT.ENQUOTE_NAME(USER_NAME);\n"
        + "      select DEFAULT_TABLESPACE into TS_NAME\n"
        + "        from USER_USERS where USERNAME = USER;\n"
        + "      SQL_TEXT := 'create user '||SCHEMA_NAME||' no authentication';\n"
        + "      execute immediate SQL_TEXT;\n"
        + "      SQL_TEXT := 'grant SODA_APP to '||SCHEMA_NAME;\n"
        + "      execute immediate SQL_TEXT;\n"
        + "      SQL_TEXT := 'grant create SESSION to '||SCHEMA_NAME;\n"
        + "      execute immediate SQL_TEXT;\n"
        + "      SQL_TEXT := 'grant create TABLE to '||SCHEMA_NAME;\n"
        + "      execute immediate SQL_TEXT;\n"
        + "      SQL_TEXT := 'grant create VIEW to '||SCHEMA_NAME;\n"
        + "      execute immediate SQL_TEXT;\n"
        + "      SQL_TEXT := 'grant create SEQUENCE to '||SCHEMA_NAME;\n"
        + "      execute immediate SQL_TEXT;\n"
        + "      SQL_TEXT := 'grant create PROCEDURE to '||SCHEMA_NAME;\n"
        + "      execute immediate SQL_TEXT;\n"
        + "      SQL_TEXT := 'grant create JOB to '||SCHEMA_NAME;\n"
        + "      execute immediate SQL_TEXT;\n"
        + "      begin\n"
        + "        SQL_TEXT := 'grant CTXAPP to '||SCHEMA_NAME;\n"
        + "        execute immediate SQL_TEXT;\n"
        + "      exception when others then\n"
        + "        null;\n"
        + "      end;\n"
        + "      begin\n"
        + "        SQL_TEXT := 'grant create notification directive to '||SCHEMA_NAME;\n"
        + "        execute immediate SQL_TEXT;\n"
        + "      exception when others then\n"
        + "        null;\n"
        + "      end;\n"
        + "      begin\n"
        + "        SQL_TEXT := 'grant execute on cs_session to '||SCHEMA_NAME;\n"
        + "        execute immediate SQL_TEXT;\n"
        + "      exception when others then\n"
        + "        null;\n"
        + "      end;\n"
        + "      if (TS_NAME is not null) then\n"
        + "        TS_NAME := DBMS_ASSERT.ENQUOTE_NAME(TS_NAME);\n"
        + "        SQL_TEXT := 'alter user '||SCHEMA_NAME||' default tablespace '||TS_NAME;\n"
        + "        execute immediate SQL_TEXT;\n"
        + "        SQL_TEXT := 'alter user '||SCHEMA_NAME||' quota unlimited on '||TS_NAME;\n"
        + "        execute immediate SQL_TEXT;\n"
        + "      end if;\n"
        + "      if (DO_ORDS > 0) then\n"
        + "        SQL_TEXT := 'begin ORDS_ADMIN.ENABLE_SCHEMA(P_ENABLED=>true,'"
        + "||'P_SCHEMA=>:USER_NAME); end;';\n"
        + "        execute immediate SQL_TEXT using USER_NAME;\n"
        + "      end if;\n"
        + "      CNT := 1;\n"
        + "      STATUS :=  DBMS_LOCK.RELEASE(LOCKH);"
        + "    exception when others then\n"
        + "      CNT := 0;\n"
        + "      STATUS :=  DBMS_LOCK.RELEASE(LOCKH);"
        + "    end;"
        + "  else"
        + "    CNT := 0;\n"
        + "  end if;\n"
        + "  ? := CNT;\n"
        + "end;\n";

    /**
     * A user is dropped only if it exists with AUTHENTICATION_TYPE 'NONE' and is neither the
     * session user nor the current user. The name must equal USERNAME exactly, case included. A
     * missing or non-matching user yields 0, while a failing drop raises an error out of the
     * block.
     */
    private final static String DROP_SCHEMA =
        "declare\n"
        + "  SCHEMA_NAME varchar2(128);\n"
        + "  SQL_TEXT    varchar2(1000);\n"
        + "  CNT         number := 0;\n"
        + "begin\n"
        + "  begin\n"
        + "    select USERNAME into SCHEMA_NAME\n"
        + "      from SYS.DBA_USERS\n"
        + "     where USERNAME = ?\n"
        + "       and AUTHENTICATION_TYPE = 'NONE'\n"
        + "       and SYS_CONTEXT('USERENV','SESSION_USER') <> USERNAME\n"
        + "       and SYS_CONTEXT('USERENV','CURRENT_USER') <> USERNAME;\n"
        + "    SQL_TEXT := 'drop user '||DBMS_ASSERT.ENQUOTE_NAME(SCHEMA_NAME);\n"
        + "    execute immediate SQL_TEXT;\n"
        + "    CNT := 1;\n"
        + "  exception when no_data_found then\n"
        + "    CNT := 0;\n"
        + "  end;"
        + "  ? := CNT;\n"
        + "end;\n";



    /**
     * The connection must stay open for as long as methods on this object are called.
     */
    public GrantManager(Connection conn) {
        this.conn = conn;
    }

    /**
     * True only when the block reports 1: the user was created, given SODA_APP and the create
     * privileges, and enabled for ORDS. The CTXAPP, notification directive and cs_session grants
     * may fail without changing the result. When the connected user has a default tablespace, the
     * new user gets that tablespace with unlimited quota. False covers both a lock timeout and any
     * failure inside the locked section.
     */
    public boolean createSchema(String schemaName) throws SQLException {
        CallableStatement stmt = null;
        try {
            stmt = conn.prepareCall(CREATE_SCHEMA);
            stmt.setString(1, schemaName);
            // Any value above 0 makes the block run ORDS_ADMIN.ENABLE_SCHEMA for the new user.
            stmt.setInt(2, 1);  // ORDS enabled
            stmt.registerOutParameter(3, Types.INTEGER);
            try {
                stmt.execute();
                int result = stmt.getInt(3);
                if (result > 0)
                    return true;

                return false;
            } catch (SQLException e) {
                throw e;
            }
        } finally {
            closeStatement(stmt);
        }
    }

    /**
     * False means no user matched the name and DROP_SCHEMA's conditions; errors from the drop
     * itself reach the caller as SQLException.
     */
    public boolean dropSchema(String schemaName) throws SQLException {
        CallableStatement stmt = null;
        try {
            stmt = conn.prepareCall(DROP_SCHEMA);
            stmt.setString(1, schemaName);
            stmt.registerOutParameter(2, Types.INTEGER);
            stmt.execute();
            int result = stmt.getInt(2);
            if (result > 0)
                return true;

            return false;
        } finally {
            closeStatement(stmt);
        }
    }

    /**
     * True only when all three privileges are held. For example, a session with CREATE USER and
     * ALTER USER but not DROP USER counts 2 and gets false. No role is checked.
     */
    public boolean isDBA() throws SQLException {
        CallableStatement stmt = null;
        try {
            stmt = conn.prepareCall(CHECK_PROVISIONER);
            stmt.registerOutParameter(1, Types.INTEGER);
            stmt.execute();
            int result = stmt.getInt(1);
            if (result < 3)
                return false;

            return true;
        } finally {
            closeStatement(stmt);
        }
    }

    /**
     * Close failures are logged and not rethrown, so they never replace the method's result or its
     * exception.
     */
    private void closeStatement(Statement stmt) {
        try {
            if (stmt != null)
                stmt.close();
        } catch (SQLException e) {
            log.warning(e.getMessage());
        }
    }
}
