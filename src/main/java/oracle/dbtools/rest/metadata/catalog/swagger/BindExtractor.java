package oracle.dbtools.rest.metadata.catalog.swagger;

import java.util.List;

import oracle.dbtools.raptor.query.Bind;
import oracle.dbtools.rest.metadata.catalog.swagger.model.Handler;

/**
 * Finds the binds of the source of handlers.
 */
public interface BindExtractor {
    /**
     * @param handler a handler
     * @return the binds its source uses
     */
    List<Bind> getBinds(Handler handler);
}
