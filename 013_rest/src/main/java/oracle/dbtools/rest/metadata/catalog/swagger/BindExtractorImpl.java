package oracle.dbtools.rest.metadata.catalog.swagger;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.raptor.query.Bind;
import oracle.dbtools.rest.metadata.catalog.swagger.model.Handler;

/**
 * Finds the binds ({@code :name}, outside literals and comments) of the source of handlers, in
 * the order they first appear; each is taken as an inbound bind.
 */
@Provides(BindExtractor.class)
public class BindExtractorImpl implements BindExtractor {

    @Override
    public List<Bind> getBinds(final Handler handler) {
        final List<Bind> binds = new ArrayList<>();
        if (handler.source == null) {
            return binds;
        }
        final Statement stmt = Statements.getInstance().query().append(handler.source).build();
        for (final String name : stmt) {
            binds.add(new Bind(name, (String) null, null, null, null, Bind.Mode.IN));
        }
        return binds;
    }
}
