package oracle.dbtools.extension.apex.utility;

import com.fasterxml.jackson.jr.ob.JSON;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import oracle.apexlang.core.DeploymentValue;
import oracle.dbtools.extension.apex.core.apexlang.APEXLangDeploymentFile;
import oracle.dbtools.extension.apex.core.apexlang.APEXSessionProperty;
import oracle.dbtools.extension.apex.exceptions.ApexQueryException;
import oracle.dbtools.raptor.newscriptrunner.parameterparser.exception.InvalidParameterException;

/**
 * The APEXlang side of installing an application: the model version of its sources, and the
 * database's install session ({@code apex_application_install}): workspace, application id and the
 * deployment settings.
 */
public final class APEXLangUtils {
    /**
     * Includes the leading dot, so it is appended straight to a base name.
     */
    private static final String EXTENSION = ".apx";
    /**
     * Uses the current schema, not the session user, so it follows an ALTER SESSION SET
     * CURRENT_SCHEMA. Only the first returned row is read.
     */
    private static final String SCHEMA_WORKSPACE = "select workspace_id from apex_workspace_schemas"
            + " where schema = sys_context('userenv', 'current_schema')";
    private static final String SET_WORKSPACE_ID = "begin apex_application_install.set_workspace_id(?); end;";
    private static final String SET_WORKSPACE = "begin apex_application_install.set_workspace(?); end;";
    private static final String SET_APPLICATION_ID = "begin apex_application_install.set_application_id(?); end;";
    /**
     * Generates an id into the install session, and the same block reads it back into its single
     * out bind.
     */
    private static final String GENERATE_APPLICATION_ID = "begin apex_application_install.generate_application_id; "
            + "? := apex_application_install.get_application_id; end;";

    private APEXLangUtils() {
    }

    /**
     * The value an install session setting was given
     */
    public static final class SetApexSessionPropertyResult {
        private final String property;
        private final Object value;

        /**
         * Package-private, so only this class creates results.
         */
        SetApexSessionPropertyResult(String property, Object value) {
            this.property = property;
            this.value = value;
        }

        /**
         * @return the value given
         */
        public Object getValue() {
            return value;
        }

        @Override
        public String toString() {
            // For example "app.id=100" or "workspace=DEV".
            return property + "=" + value;
        }
    }

    /**
     * @return the file name extension of APEXlang sources
     */
    public static String getAPEXlangExtension() {
        return EXTENSION;
    }

    /**
     * @param root the application's folder
     * @param connection a connection to the database, may be null
     * @return the model version named by {@code .apex/apexlang.json}, else that of the database's
     *         APEX when a connection is given, else null
     * @throws IOException if {@code .apex/apexlang.json} cannot be read
     * @throws InvalidParameterException if its {@code mmdVersion} is not text
     * @throws SQLException if the database's version cannot be read
     */
    public static String findMmdVersion(Path root, Connection connection) throws IOException, InvalidParameterException, SQLException {
        // Reads <root>/.apex/apexlang.json.
        final Path info = root.resolve(".apex").resolve("apexlang.json");
        if (Files.exists(info)) {
            // When the file exists it decides alone. A file without mmdVersion returns null, even
            // when a connection could supply the database's version.
            final Object version = JSON.std.mapFrom(Files.readString(info)).get("mmdVersion");
            // A JSON number such as 24.2 is rejected; the version must be written as the string
            // "24.2".
            if (version != null && !(version instanceof String)) {
                throw new InvalidParameterException("mmdVersion of " + info + " is not text: " + version);
            }
            return (String) version;
        }
        // No file and no connection gives null.
        return connection == null ? null : ApexUtil.getApexLangVersion(connection);
    }

    /**
     * Set the workspace of the install session: the given id, else the given name, else the
     * deployment file's {@code workspace}, else the workspace of the connection's schema
     * @return the id or name set
     * @throws SQLException if the install session cannot be set
     * @throws ApexQueryException if the schema belongs to no workspace
     */
    public static SetApexSessionPropertyResult setApexSessionWorkspace(Connection connection, BigDecimal workspaceId, String workspaceName,
            APEXLangDeploymentFile deploymentFile) throws SQLException, ApexQueryException {
        // An id takes precedence: when both an id and a name are given, the name is ignored.
        BigDecimal id = workspaceId;
        // The file's workspace can be any JSON value; it is sent as its toString.
        Object name = workspaceName != null ? workspaceName : deploymentFile == null ? null : deploymentFile.get("workspace");
        if (id == null && name == null) {
            // The schema lookup runs only when neither an id nor a name came from the arguments or
            // the file.
            try (PreparedStatement stmt = connection.prepareStatement(SCHEMA_WORKSPACE); ResultSet rs = stmt.executeQuery()) {
                if (!rs.next()) {
                    throw new ApexQueryException("The schema " + connection.getSchema() + " belongs to no APEX workspace");
                }
                id = rs.getBigDecimal(1);
            }
        }
        // set_workspace_id takes the id; set_workspace takes the name.
        try (CallableStatement call = connection.prepareCall(id != null ? SET_WORKSPACE_ID : SET_WORKSPACE)) {
            if (id != null) {
                call.setBigDecimal(1, id);
            } else {
                call.setString(1, name.toString());
            }
            call.execute();
        }
        // The id when one was used, else the name as given, which may be a non-String value from
        // the file.
        return new SetApexSessionPropertyResult("workspace", id != null ? id : name);
    }

    /**
     * Set the application id of the install session: the given id, else the deployment file's
     * {@code app.id}, else a new one
     * @return the application id set, a BigDecimal
     * @throws SQLException if the install session cannot be set
     * @throws ApexQueryException if no new id is given
     */
    public static SetApexSessionPropertyResult setApexSessionApplicationId(APEXLangDeploymentFile deploymentFile, Connection connection,
            BigDecimal applicationId) throws SQLException, ApexQueryException {
        // Precedence: the argument, then the file's app.id, then a newly generated id.
        BigDecimal id = applicationId != null ? applicationId : deploymentFile == null ? null : deploymentFile.getNumber("app.id");
        if (id == null) {
            try (CallableStatement call = connection.prepareCall(GENERATE_APPLICATION_ID)) {
                // Registered as NUMERIC so it reads back as a BigDecimal.
                call.registerOutParameter(1, Types.NUMERIC);
                call.execute();
                id = call.getBigDecimal(1);
            }
            // A null out value is reported as an error rather than returned.
            if (id == null) {
                throw new ApexQueryException("No application id was generated");
            }
        } else {
            try (CallableStatement call = connection.prepareCall(SET_APPLICATION_ID)) {
                call.setBigDecimal(1, id);
                call.execute();
            }
        }
        // Reported under "app.id", the same key the deployment file uses.
        return new SetApexSessionPropertyResult("app.id", id);
    }

    /**
     * Gather the deployment values: the special settings from the deployment file, and each install
     * session setting from the override provider or else the deployment file; with a connection,
     * the install session settings are applied to the session and each reported to the consumer
     * @param deploymentInfo the values, by setting name
     * @param specialDeploymentFileProps settings read from the deployment file only
     * @param sessionProperties the install session settings
     * @param deploymentFile the deployment file, may be null
     * @param connection the connection, null to only gather the values
     * @param overrideProvider the value given for a setting, or null
     * @param resultConsumer told of each setting applied, may be null
     * @throws SQLException if a setting cannot be applied
     * @throws InvalidParameterException if a value is neither text nor a number
     */
    public static void populateDeploymentInfo(Map<String, DeploymentValue> deploymentInfo, List<String> specialDeploymentFileProps,
            List<APEXSessionProperty> sessionProperties, APEXLangDeploymentFile deploymentFile, Connection connection,
            Function<APEXSessionProperty, Object> overrideProvider, Consumer<SetApexSessionPropertyResult> resultConsumer)
            throws SQLException, InvalidParameterException {
        // Special settings come only from the file. They take no override and no type check, and
        // are never applied to the session or reported.
        for (String key : specialDeploymentFileProps) {
            final Object value = deploymentFile == null ? null : deploymentFile.get(key);
            if (value != null) {
                deploymentInfo.put(key, new DeploymentValue(value, DeploymentValue.Type.DEPLOYMENT_FILE));
            }
        }
        for (APEXSessionProperty property : sessionProperties) {
            final String key = property.getDeploymentInfoMapKey();
            // An override wins; an override of null falls back to the file.
            Object value = overrideProvider == null ? null : overrideProvider.apply(property);
            if (value == null && deploymentFile != null) {
                value = deploymentFile.get(key);
            }
            // A setting absent from both sources is skipped. Any entry already in the map under
            // its key is left as it was.
            if (value == null) {
                continue;
            }
            // Settings earlier in the list have already been applied to the session when a later
            // value is rejected here.
            if (!(value instanceof String || value instanceof Number)) {
                throw new InvalidParameterException("The deployment setting " + key + " takes text or a number, not " + value);
            }
            // Tagged DEPLOYMENT_FILE whatever the value's source, override included.
            deploymentInfo.put(key, new DeploymentValue(value, DeploymentValue.Type.DEPLOYMENT_FILE));
            if (connection != null) {
                try (CallableStatement call = connection.prepareCall(property.setterCall())) {
                    // Every value is bound as text. A BigDecimal uses its toString, so new
                    // BigDecimal("1E3") is sent as "1E+3".
                    call.setString(1, value.toString());
                    call.execute();
                }
                // The consumer is told only when the setting was applied, and only after the call
                // succeeded.
                if (resultConsumer != null) {
                    resultConsumer.accept(new SetApexSessionPropertyResult(key, value));
                }
            }
        }
    }
}
