package oracle.dbtools.rest.resource.jdbc;

import jakarta.inject.Inject;

import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.rest.requests.ImplicitParameter;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameter;

/**
 * Builds the statements of resource handlers from their source and declared parameters; the
 * implicit outbound parameters that a statement sets ({@code :status_code},
 * {@code :forward_location}) are declared as OUT parameters unless the handler declares them.
 */
@Provides
public class JDBCResourceStatementsProvider implements JDBCResourceStatements {
    private final Statements stmts;

    @Inject
    public JDBCResourceStatementsProvider(final Statements stmts) {
        this.stmts = stmts;
    }

    @Override
    public Statement call(final ResourceGeneratorMetadata metadata) {
        return declare(stmts.call(), metadata);
    }

    @Override
    public Statement query(final ResourceGeneratorMetadata metadata) {
        return declare(stmts.query(), metadata);
    }

    /**
     * Order matters: first the source text, then the declared parameters, then the implicit
     * outbound ones found in a statement built from both.
     */
    private static Statement declare(final Statement.Builder builder, final ResourceGeneratorMetadata metadata) {
        builder.append(metadata.content().text());
        for (final ResourceGeneratorParameter parameter : metadata.parameters()) {
            parameter.add(builder);
        }
        // The builder is built early only to scan for implicit names; a name the handler already
        // uses is not declared twice.
        for (final ResourceGeneratorParameter implicit : ImplicitParameter.outbound(builder.build())) {
            if (!metadata.uses(implicit.name())) {
                implicit.add(builder);
            }
        }
        return builder.build();
    }
}
