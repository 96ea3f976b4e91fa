/*
 * Runs one APEX application export over JDBC and keeps the returned files in memory, keyed by file
 * name. The caller builds it with the command options, session context and connection, may call
 * setDisableConsistency, then calls exportApplication and reads getResults. exportApplication
 * checks the options, looks up the application's name, workspace and alias, binds every option to
 * the EXPORT block in placeholder order, and turns each row of the returned cursor into a
 * RowDetails. Unless consistency is disabled, the connection runs serializable during the export
 * and gets its former isolation level back afterwards.
 */
package oracle.dbtools.extension.apex.core;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.extension.apex.command.ApexOptions.Symbol;
import oracle.dbtools.extension.apex.command.MutableCommand;
import oracle.dbtools.extension.apex.exceptions.ApexQueryException;
import oracle.dbtools.extension.apex.exceptions.AppNotInstalledException;
import oracle.dbtools.extension.apex.exceptions.InvalidApexExportException;
import oracle.dbtools.extension.apex.exceptions.OutputBufferNotInitialized;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * Exports an APEX application through the database's export API ({@code apex_export}), with the
 * options of an {@code apex export} command, into files held in memory by name.
 */
public class APEXExport {
    /**
     * Only the first row is read: name, workspace, alias and workspace id for the bound
     * application id, the id coming from the join to apex_workspaces.
     */
    private static final String APPLICATION = "select a.application_name, a.workspace, a.alias, w.workspace_id"
            + " from apex_applications a join apex_workspaces w on w.workspace = a.workspace where a.application_id = ?";
    /**
     * Has 18 placeholders, bound by exportApplication in this order: application id, the comma
     * list of types, the ten FLAGS values as 0 or 1, supporting objects, ACL assignments,
     * components, audit info, runtime instances, and last the cursor out parameter. p_with_date is
     * true when its flag is 0, and p_with_comments needs the comments flag at 1 and the following
     * flag at 0.
     */
    private static final String EXPORT = "declare l_files apex_t_export_files; begin"
            + " l_files := apex_export.get_application(p_application_id => ?, p_type => ?, p_split => ? = 1,"
            + " p_with_date => ? = 0, p_with_ir_public_reports => ? = 1, p_with_ir_private_reports => ? = 1,"
            + " p_with_ir_notifications => ? = 1, p_with_translations => ? = 1, p_with_original_ids => ? = 1,"
            + " p_with_no_subscriptions => ? = 1, p_with_comments => ? = 1 and ? = 0, p_with_supporting_objects => ?,"
            + " p_with_acl_assignments => ? = 1, p_components => apex_string.split(?, ','), p_with_audit_info => ?,"
            + " p_with_runtime_instances => apex_string.split(?, ','));"
            + " open ? for select name, contents from table(l_files); end;";

    private final MutableCommand command;
    private final ScriptRunnerContext context;
    private final Connection connection;
    private final boolean quiet;
    /**
     * Insertion ordered, so files keep the cursor's order; a repeated name replaces the earlier
     * value at its first position, and a later export adds to the same map.
     */
    private final Map<String, RowDetails> results = new LinkedHashMap<>();
    /**
     * False by default, so an export runs serializable unless this is set before
     * exportApplication.
     */
    private boolean disableConsistency;

    /**
     * @param command the export's options
     * @param context the context of the tool's session, where the export is reported
     * @param connection the connection to the database with APEX
     * @param quiet true to report nothing to the context
     */
    public APEXExport(MutableCommand command, ScriptRunnerContext context, Connection connection, boolean quiet) {
        this.command = command;
        this.context = context;
        this.connection = connection;
        this.quiet = quiet;
    }

    /**
     * @param disableConsistency true to read the application as it changes, not as of the export's start
     */
    public void setDisableConsistency(boolean disableConsistency) {
        this.disableConsistency = disableConsistency;
    }

    /**
     * Export the application
     * @param listFiles true to report each file's name to the context
     */
    public void exportApplication(boolean listFiles) throws SQLException, IOException, InvalidApexExportException,
            OutputBufferNotInitialized, AppNotInstalledException, ApexQueryException {
        final Object id = command.getOptionValue(Symbol.APPLICATIONID);
        final Object types = command.getOptionValue(Symbol.EXPTYPE);
        // The id must be a BigDecimal and the types a non-empty list; anything else, a missing
        // option included, stops before the database is touched.
        if (!(id instanceof BigDecimal) || !(types instanceof List) || ((List<?>) types).isEmpty()) {
            throw new InvalidApexExportException("An export needs an application id and at least one export type");
        }
        // Null means no listing; the stream is fetched only when reporting and listing are both
        // asked for, and then it must exist.
        final OutputStream out = quiet || !listFiles ? null : context.getOutputStream();
        if (!quiet && listFiles && out == null) {
            throw new OutputBufferNotInitialized("The session has no output for the export");
        }
        final BigDecimal applicationId = (BigDecimal) id;
        // Kept so the finally block can restore it; serializable makes the lookup and the export
        // read one snapshot.
        final int isolation = connection.getTransactionIsolation();
        if (!disableConsistency) {
            connection.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
        }
        try {
            // Throws AppNotInstalledException when the id matches no application, before the
            // export block is prepared.
            final String[] application = application(applicationId);
            try (CallableStatement call = connection.prepareCall(EXPORT)) {
                // Positions count from 1 and must follow the placeholder order of EXPORT; each
                // bind below advances i.
                int i = 1;
                call.setBigDecimal(i++, applicationId);
                // A list such as [A, B] binds as "A,B".
                call.setString(i++, String.join(",", ((List<?>) types).stream().map(String::valueOf).toArray(String[]::new)));
                // The ten flags bind placeholders 3 to 12, each 1 when the command line names the
                // flag, else 0.
                for (Function<MutableCommand, Boolean> flag : FLAGS) {
                    call.setInt(i++, flag.apply(command) ? 1 : 0);
                }
                call.setString(i++, text(command.getOptionValue(Symbol.EXPSUPPORTINGOBJECTS)));
                call.setInt(i++, command.isFlagSet(Symbol.EXPACLASSIGNMENTS) ? 1 : 0);
                call.setString(i++, text(command.getOptionValue(Symbol.EXPCOMPONENTS)));
                call.setString(i++, text(command.getOptionValue(Symbol.AUDITTYPE)));
                final Object instances = command.getOptionValue(Symbol.EXPRUNTIMEINSTANCES);
                // A list is joined like the types, e.g. [X, Y] gives "X,Y", which the block splits
                // on commas; a single value goes through text, so "NULL" binds as null.
                call.setString(i++, instances instanceof List ? text(String.join(",",
                        ((List<?>) instances).stream().map(String::valueOf).toArray(String[]::new))) : text(instances));
                // After 17 binds i is 18, the cursor's placeholder, which is reused to read the
                // cursor.
                call.registerOutParameter(i, Types.REF_CURSOR);
                call.execute();
                try (ResultSet files = call.getObject(i, ResultSet.class)) {
                    while (files.next()) {
                        final Clob contents = files.getClob(2);
                        final String text;
                        // The CLOB is read whole into a string, then stored as UTF-8 bytes.
                        try (Reader in = contents.getCharacterStream()) {
                            text = StreamCopy.string(in);
                        }
                        // toPlainString writes an id held as 1E+2 as "100"; the lookup array
                        // supplies index 3 workspace id, 0 name, 1 workspace and 2 alias.
                        final RowDetails row = new RowDetails(files.getString(1), text.getBytes(StandardCharsets.UTF_8),
                                applicationId.toPlainString(), application[3], application[0], application[1], application[2]);
                        results.put(row.getFileName(), row);
                        if (out != null) {
                            // Each name goes out on its own line, in the session's output
                            // encoding, as it is read.
                            out.write((row.getFileName() + System.lineSeparator()).getBytes(ScriptRunnerContext.getOutputEncoding()));
                        }
                    }
                }
            }
            if (out != null) {
                out.flush();
            }
        } finally {
            // Restored only when it was changed, and also when the export throws.
            if (!disableConsistency) {
                connection.setTransactionIsolation(isolation);
            }
        }
    }

    /**
     * @return the exported files, by name
     */
    public Map<String, RowDetails> getResults() {
        return results;
    }

    /** The flags bound in order after the export types */
    private static final List<Function<MutableCommand, Boolean>> FLAGS = List.of(
            c -> c.isFlagSet(Symbol.SPLIT), c -> c.isFlagSet(Symbol.SKIPEXPORTDATE), c -> c.isFlagSet(Symbol.EXPPUBREPORTS),
            c -> c.isFlagSet(Symbol.EXPSAVEDREPORTS), c -> c.isFlagSet(Symbol.EXPIRNOTIF), c -> c.isFlagSet(Symbol.EXPTRANSLATIONS),
            c -> c.isFlagSet(Symbol.EXPORIGINALIDS), c -> c.isFlagSet(Symbol.EXPNOSUBSCRIPTIONS), c -> c.isFlagSet(Symbol.EXPCOMMENTS),
            c -> c.isFlagSet(Symbol.DISABLE_EXP_COMMENTS));

    /**
     * @return the application's name, workspace, alias and workspace id
     */
    private String[] application(final BigDecimal applicationId) throws SQLException, AppNotInstalledException {
        // The returned array is indexed name 0, workspace 1, alias 2, workspace id 3.
        try (PreparedStatement stmt = connection.prepareStatement(APPLICATION)) {
            stmt.setBigDecimal(1, applicationId);
            try (ResultSet rs = stmt.executeQuery()) {
                if (!rs.next()) {
                    throw new AppNotInstalledException("Application " + applicationId + " is not installed");
                }
                return new String[] { rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4) };
            }
        }
    }

    /** "NULL" (or nothing) stands for no value */
    private static String text(final Object value) {
        // Case-insensitive, so "null" and "NULL" both become null; any other value binds as its
        // toString.
        return value == null || "NULL".equalsIgnoreCase(value.toString()) ? null : value.toString();
    }

    /**
     * One exported file and the application it belongs to
     */
    public static final class RowDetails {
        private final String fileName;
        /**
         * getContentsBytes hands out this same array.
         */
        private final byte[] contents;
        private final String appId;
        private final String workId;
        private final String appName;
        private final String workName;
        private final String alias;

        RowDetails(String fileName, byte[] contents, String appId, String workId, String appName, String workName, String alias) {
            this.fileName = fileName;
            this.contents = contents;
            this.appId = appId;
            this.workId = workId;
            this.appName = appName;
            this.workName = workName;
            this.alias = alias;
        }

        public String getFileName() {
            return fileName;
        }

        public byte[] getContentsBytes() {
            return contents;
        }

        public String getAppId() {
            return appId;
        }

        public String getWorkId() {
            return workId;
        }

        public String getAppName() {
            return appName;
        }

        public String getWorkName() {
            return workName;
        }

        public String getAlias() {
            return alias;
        }
    }
}
