/*
 * Lists the database authentication modes accepted by the db.authentication setting.
 */
package oracle.dbtools.ords.mcp;

public enum McpDatabaseAuthentication {

    PASSWORD,

    APP_TOKEN,

    APP_TOKEN_WITH_END_USER_TOKEN
}
