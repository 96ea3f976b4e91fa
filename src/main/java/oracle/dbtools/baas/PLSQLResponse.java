package oracle.dbtools.baas;

import jakarta.json.JsonObject;

/**
 * Status code and JSON response returned by a BaaS database procedure.
 */
public class PLSQLResponse {
    private final int statusCode;
    private final JsonObject response;

    public PLSQLResponse(int statusCode, JsonObject response) {
        this.statusCode = statusCode;
        this.response = response;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public JsonObject getResponse() {
        return response;
    }

    /**
     * A null response is allowed, so callers check this before reading it; the status code is set
     * either way.
     */
    public boolean responseExists() {
        return response != null;
    }
}
