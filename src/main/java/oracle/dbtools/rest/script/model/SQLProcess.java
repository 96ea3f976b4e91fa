package oracle.dbtools.rest.script.model;

import java.util.Iterator;
import java.util.List;

/**
 * A part of a script: the requests it runs, in order.
 */
public final class SQLProcess implements Iterable<SQLRequest> {
    private final List<SQLRequest> requests;

    public SQLProcess(final List<SQLRequest> requests) {
        // Copied so later changes to the caller's list do not reach it; a null element makes the
        // copy throw.
        this.requests = List.copyOf(requests);
    }

    @Override
    public Iterator<SQLRequest> iterator() {
        return requests.iterator();
    }
}
