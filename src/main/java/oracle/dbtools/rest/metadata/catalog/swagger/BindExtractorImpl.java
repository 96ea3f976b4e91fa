package oracle.dbtools.rest.metadata.catalog.swagger;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.raptor.query.Bind;
import oracle.dbtools.rest.metadata.catalog.swagger.model.Handler;
import oracle.dbtools.rest.requests.ImplicitParameter;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameter;

/**
 * Finds the binds ({@code :name}, outside literals and comments) of the source of handlers, in
 * the order they first appear; the implicit outbound parameters that the source sets
 * ({@code :status_code}, {@code :forward_location}) are OUT binds, as the handler's statement
 * declares them, every other bind is inbound.
 */
@Provides(BindExtractor.class)
public class BindExtractorImpl implements BindExtractor {

    @Override
    public List<Bind> getBinds(final Handler handler) {
        final List<Bind> binds = new ArrayList<>();
        // A handler without source has no binds.
        if (handler.source == null) {
            return binds;
        }
        final Statement.Builder builder = Statements.getInstance().query().append(handler.source);
        // The implicit outbound parameters that the source sets are declared on the builder before
        // the second build, so the final statement reports them as OUT.
        for (final ResourceGeneratorParameter implicit : ImplicitParameter.outbound(builder.build())) {
            implicit.add(builder);
        }
        final Statement stmt = builder.build();
        for (final String name : stmt) {
            // The mode is taken by name from the parameter's access, so every access name must
            // also be a Bind.Mode constant or valueOf throws.
            binds.add(new Bind(name, (String) null, null, null, null, Bind.Mode.valueOf(stmt.parameter(name).access().name())));
        }
        return binds;
    }
}
