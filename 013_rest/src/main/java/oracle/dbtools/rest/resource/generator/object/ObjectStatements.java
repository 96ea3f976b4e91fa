package oracle.dbtools.rest.resource.generator.object;

import static oracle.dbtools.rest.resource.generator.object.ObjectGenericStatements.id;
import static oracle.dbtools.rest.resource.generator.object.ObjectGenericStatements.quoted;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameter;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameterImpl;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCTabularGeneratorMetadata;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCTabularGeneratorMetadata.Column;

/**
 * The statements that change the rows of REST enabled tables.
 */
@Provides
public class ObjectStatements {
    private static final Pattern BIND_NAME = Pattern.compile("[A-Za-z][A-Za-z0-9_$#]*");
    private static final String ROWID = "ROWID";

    /**
     * The insert of an item: each column the database does not fill (not virtual, not a generated
     * identity, not a left out field) takes the payload property of its alias; the key columns, or
     * the row id of an object without key, are returned under their aliases.
     * @param metadata the metadata of the table
     * @return the metadata whose source is the insert, with its parameters
     */
    public JDBCTabularGeneratorMetadata insertItem(final JDBCTabularGeneratorMetadata metadata) {
        final List<String> names = new ArrayList<>();
        final List<String> binds = new ArrayList<>();
        final JDBCTabularGeneratorMetadata.Builder<?> builder = metadata.modify();
        int position = 0;
        for (final Column column : metadata.columns()) {
            position++;
            if (column.virtual() || column.generatedIdentity() || metadata.ignoredFields().contains(column.name())) {
                continue;
            }
            final String bind = bindName(column, position);
            names.add(id(column));
            binds.add(":" + bind);
            builder.add(parameter(column, bind, metadata.getAlias(column), ParameterAccess.IN));
        }
        final StringBuilder sql = new StringBuilder("INSERT INTO ").append(quoted(metadata.objectName()))
                .append(" (").append(String.join(", ", names)).append(") VALUES (").append(String.join(", ", binds))
                .append(")");
        final Set<Column> keys = metadata.keyColumns();
        final List<String> returned = new ArrayList<>();
        final List<String> into = new ArrayList<>();
        position = 0;
        for (final Column column : metadata.columns()) {
            position++;
            if (keys.contains(column) || column.generatedIdentity()) {
                final String bind = "RET_" + bindName(column, position);
                returned.add(id(column));
                into.add(":" + bind);
                builder.add(parameter(column, bind, metadata.getAlias(column), ParameterAccess.OUT));
            }
        }
        if (returned.isEmpty()) {
            returned.add(ROWID);
            into.add(":RET_" + ROWID);
            builder.add(ResourceGeneratorParameterImpl.builder().name("RET_" + ROWID).aliasing(ROWID.toLowerCase())
                    .type(String.class).access(ParameterAccess.OUT).build());
        }
        sql.append(" RETURNING ").append(String.join(", ", returned)).append(" INTO ").append(String.join(", ", into));
        return builder.content(sql.toString()).build();
    }

    private static String bindName(final Column column, final int position) {
        return BIND_NAME.matcher(column.name()).matches() ? column.name() : "C" + position;
    }

    private static ResourceGeneratorParameter parameter(final Column column, final String bind, final String alias,
            final ParameterAccess access) {
        final ResourceGeneratorParameter.Builder parameter = ResourceGeneratorParameterImpl.builder().name(bind)
                .aliasing(alias).access(access);
        if (column.datatype() != null) {
            parameter.type(column.datatype());
        } else {
            parameter.type(column.type());
        }
        return parameter.build();
    }
}
