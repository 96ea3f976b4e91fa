package oracle.dbtools.rest.par.cache;

import java.sql.Connection;
import java.util.Objects;

import oracle.dbtools.rest.par.state.PARStateDecoder;

/**
 * A lookup of the state of a pre-authenticated request token. As a cache key, lookups are equal
 * when they are for the same token, whatever their connection.
 */
final class PARRequest {
    final Connection conn;
    final PARStateDecoder decoder;
    final String parToken;

    PARRequest(final Connection conn, final PARStateDecoder decoder, final String parToken) {
        this.conn = conn;
        this.decoder = decoder;
        this.parToken = parToken;
    }

    @Override
    public boolean equals(final Object obj) {
        // Only the token is compared. A state loaded over one connection and decoder therefore
        // answers later lookups of that token made with any other connection or decoder.
        return obj instanceof PARRequest && Objects.equals(parToken, ((PARRequest) obj).parToken);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(parToken);
    }
}
