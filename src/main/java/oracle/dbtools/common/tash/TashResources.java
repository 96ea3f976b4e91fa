package oracle.dbtools.common.tash;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import oracle.dbtools.common.resources.Resource;
import oracle.dbtools.common.resources.Resources;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Reads {@link TashTemplate}s from a set of resources.
 */
public final class TashResources {

    private final Log log;
    private final Resources resources;

    /**
     * @param log       the log
     * @param resources where the templates are read from
     */
    public TashResources(final Log log, final Resources resources) {
        this.log = log;
        this.resources = resources;
    }

    /**
     * @param name the name of the template's resource
     * @return the template
     * @throws IOException when there is no such resource, or it cannot be read
     */
    public TashTemplate template(final String name) throws IOException {
        final Resource resource = resources.get(name);
        // A missing template is logged and reported as FileNotFoundException, so callers can tell
        // it apart from a failed read.
        if (resource == null) {
            log.fine("No template: " + name + " in " + resources);
            throw new FileNotFoundException(name);
        }
        // The stream is closed even when reading or decoding fails.
        try (InputStream in = resource.inputStream()) {
            return new TashTemplate(Text.toString(in.readAllBytes()));
        }
    }
}
