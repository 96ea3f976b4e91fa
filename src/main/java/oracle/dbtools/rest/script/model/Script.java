package oracle.dbtools.rest.script.model;

import java.util.Iterator;
import java.util.List;

/**
 * A script sent to the REST enabled SQL service: its processes, run in order, and the form of the
 * response it asks for.
 */
public final class Script implements Iterable<SQLProcess> {
    private final List<SQLProcess> processes;
    private final ResponseFormat responseFormat;

    public Script(final List<SQLProcess> processes, final ResponseFormat responseFormat) {
        // Copied so the caller's list cannot change the script; the response format is kept as
        // given, null included.
        this.processes = List.copyOf(processes);
        this.responseFormat = responseFormat;
    }

    public ResponseFormat getResponseFormat() {
        return responseFormat;
    }

    @Override
    public Iterator<SQLProcess> iterator() {
        return processes.iterator();
    }
}
