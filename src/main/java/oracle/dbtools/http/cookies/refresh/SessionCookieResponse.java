package oracle.dbtools.http.cookies.refresh;

import java.io.IOException;
import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.util.MultiAssociativeArray;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;

/**
 * Describes a session cookie to its holder: a JSON object of the cookie's content, one property a
 * name (an array when the name has several values), e.g. its expiry time and the CSRF token that
 * a request to extend it must send back. The description is not to be stored by caches.
 */
class SessionCookieResponse {
    private final JSONStreams json;
    private final MultiAssociativeArray<String, String> values;
    private final HttpServletResponse response;

    /**
     * @param json writes the description
     * @param values the content of the cookie
     * @param request the request
     * @param response the response the description is written to
     */
    SessionCookieResponse(final JSONStreams json, final MultiAssociativeArray<String, String> values,
            final HttpServletRequest request, final HttpServletResponse response) {
        this.json = json;
        this.values = values;
        this.response = response;
    }

    /**
     * Writes the description
     * @throws IOException if the response cannot be written
     */
    void write() throws IOException {
        // The description holds the CSRF token that an extension request must send back, so
        // no-store keeps caches from retaining it.
        response.setContentType("application/json");
        response.setHeader(HttpHeader.CACHE_CONTROL.text(), "no-store");
        JSONWriter writer = json.jsonWriter(response.getOutputStream()).startObject();
        for (String name : values.keySet()) {
            Collection<String> all = values.values(name);
            // A name with exactly one value becomes a plain string property. Zero or several
            // values become an array, so a name with no values is written as an empty array.
            if (all.size() == 1) {
                writer.property(name, all.iterator().next());
            } else {
                writer.propertyName(name).startArray();
                for (String value : all) {
                    writer.value(value);
                }
                writer.endArray();
            }
        }
        // endObject closes the object opened above, and flush pushes the buffered JSON out to the
        // response stream.
        writer.endObject().flush();
    }
}
