/*
 * Stand-in for the document store library (not used here): the description of a collection,
 * read from its metadata JSON. Written from the calls of part 019.
 */
package oracle.soda.rdbms.impl;

import java.io.StringReader;

import oracle.jdbc.driver.json.tree.JsonTree;
import oracle.sql.json.OracleJsonObject;

/**
 * A collection's metadata: its database object and columns. The metadata JSON has schemaName,
 * tableName (or viewName, dualityViewName), keyColumn {name, sqlType, assignmentMethod},
 * contentColumn {name, sqlType, jsonFormat}, versionColumn, lastModifiedColumn,
 * creationTimeColumn, readOnly and native.
 */
public class CollectionDescriptor {

    private final String name;
    private final OracleJsonObject metadata;

    CollectionDescriptor(String name, String metadataJson) {
        this.name = name;
        this.metadata = JsonTree.parseText(new StringReader(metadataJson)).asJsonObject();
    }

    public String getName() {
        return name;
    }

    /**
     * The metadata JSON.
     */
    public String getDescription() {
        return metadata.toString();
    }

    public String getDbSchema() {
        return metadata.getString("schemaName", null);
    }

    public String getDbObjectName() {
        String table = metadata.getString("tableName", null);
        if (table != null) {
            return table;
        }
        String view = metadata.getString("viewName", null);
        return view != null ? view : metadata.getString("dualityViewName", null);
    }

    public boolean isView() {
        return metadata.containsKey("viewName") || isDualityView();
    }

    public boolean isDualityView() {
        return metadata.containsKey("dualityViewName");
    }

    public boolean isNative() {
        return metadata.getBoolean("native", false);
    }

    boolean isReadOnly() {
        return metadata.getBoolean("readOnly", false);
    }

    private String column(String column, String field) {
        OracleJsonObject c = metadata.getObject(column);
        return c == null ? null : c.getString(field, null);
    }

    public String getKeyColumnName() {
        return column("keyColumn", "name");
    }

    public String getKeyDataType() {
        return column("keyColumn", "sqlType");
    }

    public String getKeyAssignmentMethod() {
        return column("keyColumn", "assignmentMethod");
    }

    public boolean hasMaterializedEmbeddedID() {
        OracleJsonObject c = metadata.getObject("keyColumn");
        return c != null && c.getBoolean("materialized", false);
    }

    public String getContentColumnName() {
        return column("contentColumn", "name");
    }

    /**
     * Content in a JSON type column.
     */
    public boolean hasJsonType() {
        return "JSON".equals(column("contentColumn", "sqlType"));
    }

    /**
     * Content in a BLOB column in the binary format.
     */
    public boolean hasBinaryFormat() {
        return "BLOB".equals(column("contentColumn", "sqlType"))
            && "OSON".equals(column("contentColumn", "jsonFormat"));
    }

    String getVersionColumnName() {
        return column("versionColumn", "name");
    }

    String getLastModifiedColumnName() {
        return column("lastModifiedColumn", "name");
    }

    String getCreationTimeColumnName() {
        return column("creationTimeColumn", "name");
    }
}
