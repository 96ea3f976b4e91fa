package oracle.dbtools.json;

import java.io.Writer;

import oracle.dbtools.plugin.api.json.JSONWriter;

/**
 * Where {@link JSONBuilder#render(JSONFormatter, JSONOptions, Object)} writes JSON text.
 */
public final class JSONFormatter {

    private final JSONWriter writer;

    /**
     * @param out where to write the JSON text
     */
    public JSONFormatter(final Writer out) {
        // A formatter keeps one writer for its whole life, so successive renders to it append to
        // the same output.
        this.writer = new JSONStreamsProvider().jsonWriter(out);
    }

    JSONWriter writer() {
        return writer;
    }
}
