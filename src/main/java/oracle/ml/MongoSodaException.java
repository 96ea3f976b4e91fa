/*
 * Carries a Mongo error code, an error prefix and an expected prefix alongside the message.
 * Constructors take these from a MongoMessage, set only a code, or derive them from a causing
 * exception. For a cause, a SQLException found directly or one level down inside an
 * OracleException supplies the error number and the "ORA" prefix; otherwise the code is 0 and the
 * prefix is empty. An ecid byte array can be attached later and is read back as hex.
 */
package oracle.ml;

import java.sql.SQLException;

import oracle.json.util.ByteArray;
import oracle.soda.OracleException;

/**
 * Error raised while serving a Mongo request. It carries the code, prefix and text that
 * MongoContext.formatError writes into the error reply.
 */
public class MongoSodaException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Prefix of errors that come from the database.
     */
    public enum ErrorPrefixes {
        SQL_ERROR_PREFIX("ORA");

        private final String prefix;

        ErrorPrefixes(final String prefix) {
            this.prefix = prefix;
        }

        public String getPrefix() {
            return prefix;
        }
    }

    /**
     * The shared error for a namespace (collection) that does not exist.
     */
    public static final MongoSodaException MONGO_ERROR_NSNOTFOUND =
        new MongoSodaException("ns not found", 26, null, "NamespaceNotFound");

    private final int code;
    private final String prefix;
    private final String expectedPrefix;
    /**
     * Not final, since it is set after construction.
     */
    private byte[] ecid;

    private MongoSodaException(final String message, final int code, final String prefix,
                               final String expectedPrefix) {
        super(message);
        this.code = code;
        this.prefix = prefix;
        this.expectedPrefix = expectedPrefix;
    }

    public MongoSodaException(final String message) {
        // Code 0 with null prefixes means no specific error code.
        this(message, 0, null, null);
    }

    public MongoSodaException(final String message, final int code) {
        this(message, code, null, null);
    }

    public MongoSodaException(final String message, final Throwable cause) {
        this(message, 0, null, null);
        // initCause is needed because the private constructor passes no cause to Exception.
        initCause(cause);
    }

    /**
     * A database error keeps its error number and gets the SQL prefix; any other cause keeps its
     * message only.
     */
    public MongoSodaException(final Throwable cause) {
        // Example: a SQLException with error code 942 gives code 942 and prefix "ORA"; a non-SQL
        // cause gives code 0 and an empty prefix, not null.
        this(cause.getMessage(), sqlCode(cause), sqlCause(cause) != null
            ? ErrorPrefixes.SQL_ERROR_PREFIX.getPrefix() : "", null);
        initCause(cause);
    }

    public MongoSodaException(final MongoMessage msg, final Object... params) {
        this(msg.get(params), msg.getKey(), msg.getPrefix(), msg.getExpectedPrefix());
    }

    public static MongoSodaException buildException(final MongoMessage msg, final Object... params) {
        return new MongoSodaException(msg, params);
    }

    public static MongoSodaException fromSqlException(final SQLException e) {
        return new MongoSodaException(e);
    }

    private static SQLException sqlCause(final Throwable e) {
        if (e instanceof SQLException) {
            return (SQLException) e;
        }
        // Only one level of wrapping is searched, so a SQLException nested deeper is not found.
        if (e instanceof OracleException && e.getCause() instanceof SQLException) {
            return (SQLException) e.getCause();
        }
        return null;
    }

    private static int sqlCode(final Throwable e) {
        final SQLException sql = sqlCause(e);
        return sql == null ? 0 : sql.getErrorCode();
    }

    public int getErrorCode() {
        return code;
    }

    public String getErrorMessage() {
        return getMessage();
    }

    public String getErrorPrefix() {
        return prefix;
    }

    public String getExpectedPrefix() {
        return expectedPrefix;
    }

    public void setEcid(final byte[] ecid) {
        this.ecid = ecid;
    }

    public String getEcidString() {
        // Null when no ecid was set.
        return ecid == null ? null : ByteArray.rawToHex(ecid);
    }
}
