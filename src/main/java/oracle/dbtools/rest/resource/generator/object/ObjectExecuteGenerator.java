package oracle.dbtools.rest.resource.generator.object;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.rest.resource.generator.plsql.PLSQLGenerator;
import oracle.dbtools.rest.resource.jdbc.JDBCResources;

/**
 * Handles a POST that runs a REST enabled procedure, function or procedure of a package: the
 * PL/SQL block of the call (see {@link oracle.dbtools.rest.resource.objects.jdbc.JDBCCallableResources})
 * runs like a {@code plsql/block} handler, with the JSON body's properties as its arguments, and
 * answers with a JSON object of its OUT arguments.
 */
@Provides
@Named("object/execute")
public class ObjectExecuteGenerator extends PLSQLGenerator {
    /**
     * All behaviour is inherited from PLSQLGenerator, with the same JDBC and JSON services; this
     * class only makes it available under the name object/execute.
     */
    @Inject
    public ObjectExecuteGenerator(final JDBCResources jdbc, final JSONStreams json) {
        super(jdbc, json);
    }
}
