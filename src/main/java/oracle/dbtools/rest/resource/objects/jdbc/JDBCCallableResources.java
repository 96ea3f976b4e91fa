/*
 * Handles only object/execute resources and returns null for any other source type. It splits the
 * resource name at its last dot into an optional package and a program, then looks the program up
 * over the injected connection. From the program's signature it builds a PL/SQL call block and one
 * generator parameter per argument. Each argument is bound by name, except a RETURN argument,
 * which becomes the target of an assignment in front of the call.
 */
package oracle.dbtools.rest.resource.objects.jdbc;

import static oracle.dbtools.rest.resource.generator.object.ObjectGenericStatements.quoted;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import oracle.dbtools.common.jdbc.JDBCDataTypeFactory;
import oracle.dbtools.common.jdbc.JDBCType;
import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.raptor.datatypes.BindingMode;
import oracle.dbtools.raptor.datatypes.NamedValue;
import oracle.dbtools.raptor.datatypes.TypeMetadata;
import oracle.dbtools.raptor.datatypes.metadata.ArgMetadata;
import oracle.dbtools.raptor.datatypes.metadata.MetadataUtil;
import oracle.dbtools.raptor.datatypes.metadata.ProgMetadata;
import oracle.dbtools.raptor.datatypes.metadata.SigMetadata;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameterImpl;
import oracle.dbtools.rest.resource.jdbc.JDBCChosenResource;
import oracle.dbtools.rest.resource.jdbc.JDBCResource;

/**
 * The generator metadata of REST enabled procedures, functions and procedures of packages
 * ({@code object/execute}, named {@code PROC} or {@code PKG.PROC}): a PL/SQL block that calls the
 * program, each argument of its signature in the database bound by name under its lower-cased
 * name, a function's result under {@code ~ret}. 404 when the schema has no such program.
 */
@Provides
@Priority(Integer.MAX_VALUE)
public class JDBCCallableResources implements JDBCResource {
    /**
     * Bind variable that takes a function's result, as in "BEGIN :RET := F(...); END;".
     */
    private static final String RESULT = "RET";
    private final Connection conn;

    @Inject
    public JDBCCallableResources(final @Named("ords") Connection conn) {
        this.conn = conn;
    }

    @Override
    public ResourceGeneratorMetadata generatorMetadata(final JDBCChosenResource chosen) {
        // Other source types yield null, not an error.
        if (!"object/execute".equals(chosen.sourceType())) {
            return null;
        }
        final String name = chosen.name();
        // For "PKG.RUN", dot is 3, the program is "RUN" and the package is "PKG". With no dot,
        // lastIndexOf gives -1, so the whole name is the program and the package is null.
        final int dot = name.lastIndexOf('.');
        final String program = name.substring(dot + 1).toUpperCase(Locale.ROOT);
        try {
            final Map<ProgMetadata.ProgIdentifier, ProgMetadata> programs = MetadataUtil.getProgMetadata(conn,
                    dot < 0 ? null : name.substring(0, dot).toUpperCase(Locale.ROOT), null, program, null);
            // Any count of matches other than exactly one, including zero, gives a 404.
            if (programs.size() != 1) {
                throw new NotFoundException();
            }
            final SigMetadata signature = programs.values().iterator().next().getSignature(null);
            final JDBCCallableGeneratorMetadata.Builder<?> builder = new JDBCCallableGeneratorMetadata.Builder<>();
            builder.pattern(chosen.pattern()).sourceType(chosen.sourceType()).pagination(chosen.pagination())
                    .editable(chosen.editable());
            final List<String> arguments = new ArrayList<>();
            String result = "";
            final Integer first = signature.getMinArgPosition();
            final int last = first == null ? 0 : signature.getMaxArgPosition();
            for (int position = first == null ? 1 : first; position <= last; position++) {
                final ArgMetadata argument = signature.getArgument(position);
                if (argument == null) {
                    continue;
                }
                final NamedValue<TypeMetadata> typed = JDBCDataTypeFactory.getInstance().extractTypeMetadata(argument);
                final boolean returned = argument.getMode() == BindingMode.RETURN;
                // A RETURN argument is bound as RET and only sets the ":RET := " prefix. Every
                // other argument adds "quoted(name) => :name" to the call's list.
                final String bind = returned ? RESULT : typed.getName();
                if (returned) {
                    result = ":" + RESULT + " := ";
                } else {
                    arguments.add(quoted(bind) + " => :" + bind);
                }
                // When JDBCType maps the database type to no Java class, the parameter is typed as
                // String.
                final Class<?> type = JDBCType.javaType(typed.getValue().get_data_type());
                // IN_OUT maps to INOUT and IN maps to IN; every other mode, RETURN included, maps
                // to OUT.
                builder.add(ResourceGeneratorParameterImpl.builder().name(bind)
                        .aliasing(returned ? "~ret" : bind.toLowerCase(Locale.ROOT))
                        .access(argument.getMode() == BindingMode.IN_OUT ? ParameterAccess.INOUT
                                : argument.getMode() == BindingMode.IN ? ParameterAccess.IN : ParameterAccess.OUT)
                        .type(type == null ? String.class : type).build());
            }
            // The name goes into the block as given, not upper-cased. A function F with one IN
            // argument X gives "BEGIN :RET := F(quoted(X) => :X); END;".
            return builder.content("BEGIN " + result + name + "(" + String.join(", ", arguments) + "); END;").build();
        } catch (final SQLException e) {
            // SQL failures are rethrown as whatever JDBCServletResponseExceptions.handle returns
            // for them.
            throw JDBCServletResponseExceptions.handle(e);
        }
    }
}
