/*
 * Reads the "idcs" entry from the database secret store through the inherited fetchCredential,
 * parses it as JSON and builds an IDCSSecretHandler from its domain_url, adminClientId and
 * adminClientSecret fields, sharing the provider's HTTP clients.
 */
package oracle.dbtools.idcs;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.StringReader;
import java.sql.Connection;

import oracle.dbtools.baas.crypto.BAASSecretHandler;
import oracle.dbtools.baas.crypto.BAASSecretHandlerProvider;
import oracle.dbtools.baas.http.BAASHttpClients;

/**
 * Retrieves the IDCS secret stored in the database secret store and constructs an {@link IDCSSecretHandler}.
 */
public class IDCSSecretHandlerProvider extends BAASSecretHandlerProvider{
    /**
     * Passed unchanged to each handler that getHandler creates.
     */
    private final BAASHttpClients httpClients;

    public IDCSSecretHandlerProvider(final Connection conn, final IDCSSecretStoreAdapter adapter) {
        this(conn, adapter, BAASHttpClients.defaults());
    }

    public IDCSSecretHandlerProvider(final Connection conn, final IDCSSecretStoreAdapter adapter,
            final BAASHttpClients httpClients) {
        super(conn,adapter);
        this.httpClients = httpClients;
    }


    @Override
	public BAASSecretHandler getHandler() throws BAASSecretHandlerProvider.GetException {
        final String config = fetchCredential("idcs");
        final JsonObject idcsConfig = Json.createReader(new StringReader(config)).readObject();
        // getString throws if any of the three keys is missing or is not a string, so a partial
        // configuration fails here instead of producing a handler.
        final String domainURL = idcsConfig.getString("domain_url");
        final String clientId = idcsConfig.getString("adminClientId");
        final String clientSecret = idcsConfig.getString("adminClientSecret");
        return new IDCSSecretHandler(domainURL, clientId, clientSecret, httpClients);
    }
}
