package oracle.dbtools.rest.resource.generator.object;

import static oracle.dbtools.rest.resource.generator.object.ObjectGenericStatements.id;
import static oracle.dbtools.rest.resource.generator.object.ObjectGenericStatements.quoted;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameter;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameterImpl;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCTabularGeneratorMetadata;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCTabularGeneratorMetadata.Column;

/**
 * The statements that read and change the rows of REST enabled tables. An item is found by its key
 * columns, each bound from the parameter of the same name (an item pattern's {@code :id}, see
 * {@link JDBCTabularGeneratorMetadata#itemParameters}), or by its row id ({@code :id}) when the
 * object has no key.
 */
@Provides
public class ObjectStatements {
    /**
     * A column name of this form, such as ENAME, is bound under that name; any other name gets a
     * positional one (see bindName).
     */
    private static final Pattern BIND_NAME = Pattern.compile("[A-Za-z][A-Za-z0-9_$#]*");
    private static final String ROWID = "ROWID";

    /**
     * The query of the items: the columns payloads show, in column order.
     * @param metadata the metadata of the table
     * @return the metadata whose source is the query
     */
    public JDBCTabularGeneratorMetadata queryItems(final JDBCTabularGeneratorMetadata metadata) {
        return metadata.modify().content(select(metadata)).build();
    }

    /**
     * The query of one item, by its key.
     * @param metadata the metadata of the table, with the parameters of an item
     * @return the metadata whose source is the query
     */
    public JDBCTabularGeneratorMetadata queryItem(final JDBCTabularGeneratorMetadata metadata) {
        return metadata.modify().content(select(metadata) + " WHERE " + keyCondition(metadata)).build();
    }

    /**
     * The insert of an item: each column the database does not fill (not virtual, not a generated
     * identity, not a left out field) takes the payload property of its alias; the key columns, or
     * the row id of an object without key, are returned under their aliases.
     * @param metadata the metadata of the table
     * @return the metadata whose source is the insert, with its parameters
     */
    public JDBCTabularGeneratorMetadata insertItem(final JDBCTabularGeneratorMetadata metadata) {
        final JDBCTabularGeneratorMetadata.Builder<?> builder = metadata.modify();
        // Key columns are included, so a row created by PUT takes the key bound from the location.
        final StringBuilder sql = insert(metadata, builder, writable(metadata, false));
        return builder.content(returning(metadata, builder, sql)).build();
    }

    /**
     * The insert of rows of a batch: the given columns, each bound from its alias, nothing returned.
     * @param metadata the metadata of the table
     * @param columns the columns the rows give
     * @return the metadata whose source is the insert, with its parameters
     */
    public JDBCTabularGeneratorMetadata insertRows(final JDBCTabularGeneratorMetadata metadata,
            final List<Column> columns) {
        final JDBCTabularGeneratorMetadata.Builder<?> builder = metadata.modify();
        // There is no RETURNING clause, so a batch gets no key back for its rows.
        return builder.content(insert(metadata, builder, columns).toString()).build();
    }

    /**
     * The update of an item, by its key: each writable column that is not part of the key takes the
     * payload property of its alias; the key is returned, so no value comes back when there was no
     * such item.
     * @param metadata the metadata of the table, with the parameters of an item
     * @return the metadata whose source is the update, with its parameters
     */
    public JDBCTabularGeneratorMetadata updateItem(final JDBCTabularGeneratorMetadata metadata) {
        final JDBCTabularGeneratorMetadata.Builder<?> builder = metadata.modify();
        final List<String> assignments = new ArrayList<>();
        for (final Column column : writable(metadata, true)) {
            final String bind = bindName(metadata, column);
            assignments.add(id(column) + " = :" + bind);
            builder.add(parameter(column, bind, metadata.getAlias(column), ParameterAccess.IN));
        }
        // When every writable column is part of the key, SET would be empty. Assigning each key
        // column to itself keeps the statement valid and still returns the key when the row
        // exists. For example, a table of only ID gives SET "ID" = "ID".
        if (assignments.isEmpty()) {
            for (final Column column : metadata.keyColumns()) {
                assignments.add(id(column) + " = " + id(column));
            }
        }
        final StringBuilder sql = new StringBuilder("UPDATE ").append(quoted(metadata.objectName())).append(" SET ")
                .append(String.join(", ", assignments)).append(" WHERE ").append(keyCondition(metadata));
        return builder.content(returning(metadata, builder, sql)).build();
    }

    /**
     * The delete of an item, by its key, which is returned: no value comes back when there was no
     * such item.
     * @param metadata the metadata of the table, with the parameters of an item
     * @return the metadata whose source is the delete, with its parameters
     */
    public JDBCTabularGeneratorMetadata deleteItem(final JDBCTabularGeneratorMetadata metadata) {
        final JDBCTabularGeneratorMetadata.Builder<?> builder = metadata.modify();
        final StringBuilder sql = new StringBuilder("DELETE FROM ").append(quoted(metadata.objectName()))
                .append(" WHERE ").append(keyCondition(metadata));
        return builder.content(returning(metadata, builder, sql)).build();
    }

    /**
     * The delete of the items a query of the items selects (such as the items query restricted by
     * a filter), matched by their key, or by all the columns payloads show when there is none.
     * @param metadata the metadata of the table
     * @param items the query of the items, which selects their key columns
     * @return the metadata whose source is the delete, declaring the parameters of the query
     */
    public JDBCTabularGeneratorMetadata deleteItems(final JDBCTabularGeneratorMetadata metadata, final Statement items) {
        final List<String> keys = new ArrayList<>();
        // Without a key the rows are matched on every shown column. All rows equal on those
        // columns to a selected row are deleted too, and a row with a null in a matched column
        // never matches, since null never compares equal.
        for (final Column column : metadata.keyColumns().isEmpty() ? shown(metadata) : metadata.keyColumns()) {
            keys.add(id(column));
        }
        final String key = String.join(", ", keys);
        final JDBCTabularGeneratorMetadata.Builder<?> builder = metadata.modify();
        // Iterating the statement gives its parameter names. Those the table's metadata does not
        // already use are declared IN with the query's type, so the filter's binds are filled from
        // the request.
        for (final String name : items) {
            if (!metadata.uses(name)) {
                builder.add(ResourceGeneratorParameterImpl.builder().name(name).type(items.parameter(name).type())
                        .access(ParameterAccess.IN).build());
            }
        }
        // For example, key ID gives DELETE FROM "EMP" WHERE ("ID") IN (SELECT "ID" FROM (items
        // query) D_). The inner select reads the key from the wrapped query.
        return builder.content("DELETE FROM " + quoted(metadata.objectName()) + " WHERE (" + key + ") IN (SELECT " + key
                + " FROM (" + items.text() + ") D_)").build();
    }

    private static String select(final JDBCTabularGeneratorMetadata metadata) {
        final List<String> names = new ArrayList<>();
        for (final Column column : shown(metadata)) {
            names.add(id(column));
        }
        return "SELECT " + String.join(", ", names) + " FROM " + quoted(metadata.objectName());
    }

    /**
     * The columns payloads show: all but the left out fields.
     */
    private static List<Column> shown(final JDBCTabularGeneratorMetadata metadata) {
        final List<Column> columns = new ArrayList<>();
        for (final Column column : metadata.columns()) {
            // A left out field is matched by the column's name, not its alias.
            if (!metadata.ignoredFields().contains(column.name())) {
                columns.add(column);
            }
        }
        return columns;
    }

    private static String keyCondition(final JDBCTabularGeneratorMetadata metadata) {
        final List<String> conditions = new ArrayList<>();
        for (final Column column : metadata.keyColumns()) {
            // Key binds use the column name as it is, not bindName, because the item's parameters
            // carry the key columns' names.
            conditions.add(id(column) + " = :" + column.name());
        }
        // An object without key is found by ROWID, bound from the :id of the item's location.
        return conditions.isEmpty() ? ROWID + " = :id" : String.join(" AND ", conditions);
    }

    /**
     * The columns a payload may give: not virtual, not a generated identity, not a left out field,
     * and, when asked, not part of the key.
     */
    private static List<Column> writable(final JDBCTabularGeneratorMetadata metadata, final boolean withoutKey) {
        final List<Column> columns = new ArrayList<>();
        final Set<Column> keys = metadata.keyColumns();
        for (final Column column : metadata.columns()) {
            if (!column.virtual() && !column.generatedIdentity() && !metadata.ignoredFields().contains(column.name())
                    && !(withoutKey && keys.contains(column))) {
                columns.add(column);
            }
        }
        return columns;
    }

    private static StringBuilder insert(final JDBCTabularGeneratorMetadata metadata,
            final JDBCTabularGeneratorMetadata.Builder<?> builder, final List<Column> columns) {
        final List<String> names = new ArrayList<>();
        final List<String> binds = new ArrayList<>();
        for (final Column column : columns) {
            final String bind = bindName(metadata, column);
            names.add(id(column));
            binds.add(":" + bind);
            builder.add(parameter(column, bind, metadata.getAlias(column), ParameterAccess.IN));
        }
        return new StringBuilder("INSERT INTO ").append(quoted(metadata.objectName())).append(" (")
                .append(String.join(", ", names)).append(") VALUES (").append(String.join(", ", binds)).append(")");
    }

    /**
     * Ends a statement with the return of the key columns and generated identities, or of the row
     * id of an object without key, each into an OUT parameter under the column's alias.
     */
    private static String returning(final JDBCTabularGeneratorMetadata metadata,
            final JDBCTabularGeneratorMetadata.Builder<?> builder, final StringBuilder sql) {
        final Set<Column> keys = metadata.keyColumns();
        final List<String> returned = new ArrayList<>();
        final List<String> into = new ArrayList<>();
        for (final Column column : metadata.columns()) {
            // Generated identities come back too, since the database fills them.
            if (keys.contains(column) || column.generatedIdentity()) {
                // The RET_ prefix keeps the OUT bind apart from an IN bind of the same column. For
                // example, key ID gives WHERE "ID" = :ID ... RETURNING "ID" INTO :RET_ID.
                final String bind = "RET_" + bindName(metadata, column);
                returned.add(id(column));
                into.add(":" + bind);
                builder.add(parameter(column, bind, metadata.getAlias(column), ParameterAccess.OUT));
            }
        }
        if (returned.isEmpty()) {
            // With no key and no identity, the row id comes back as a String under the alias
            // rowid. The item delete and update take this returned value as the sign that a row
            // changed.
            returned.add(ROWID);
            into.add(":RET_" + ROWID);
            builder.add(ResourceGeneratorParameterImpl.builder().name("RET_" + ROWID).aliasing(ROWID.toLowerCase())
                    .type(String.class).access(ParameterAccess.OUT).build());
        }
        return sql.append(" RETURNING ").append(String.join(", ", returned)).append(" INTO ")
                .append(String.join(", ", into)).toString();
    }

    private static String bindName(final JDBCTabularGeneratorMetadata metadata, final Column column) {
        // The positional name counts from 1 in the order columns() yields them. For example, a
        // column "ORDER DATE" third in that order binds as C3.
        return BIND_NAME.matcher(column.name()).matches() ? column.name()
                : "C" + (new ArrayList<>(metadata.columns()).indexOf(column) + 1);
    }

    private static ResourceGeneratorParameter parameter(final Column column, final String bind, final String alias,
            final ParameterAccess access) {
        final ResourceGeneratorParameter.Builder parameter = ResourceGeneratorParameterImpl.builder().name(bind)
                .aliasing(alias).access(access);
        // The column's datatype, when set, takes precedence over its type for the bind.
        if (column.datatype() != null) {
            parameter.type(column.datatype());
        } else {
            parameter.type(column.type());
        }
        return parameter.build();
    }
}
