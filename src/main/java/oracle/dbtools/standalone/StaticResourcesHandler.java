package oracle.dbtools.standalone;

import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.resource.Resource;

/**
 * Serves the files of the static resources folder ({@code standalone.static.path}); folders are
 * not listed.
 */
class StaticResourcesHandler extends ResourceHandler {
    StaticResourcesHandler(Resource folder) {
        setBaseResource(folder);
        // A request for a folder never gets a listing of its contents.
        setDirAllowed(false);
        setMimeTypes(MimeTypes.jettyMimeTypes());
    }
}
