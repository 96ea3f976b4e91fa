/*
 * Provides the MCP JWT parser by handing the shared base parser the MCP key-state provider, the
 * clock and the log; the two remaining base arguments are passed as null.
 */
package oracle.dbtools.ords.mcp.access;

import jakarta.inject.Inject;

import java.time.Clock;

import oracle.dbtools.oauth.jwt.common.JWTBaseParser;
import oracle.dbtools.oauth.jwt.schema.JWTParser;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

@Provides(McpJWTParser.class)
public final class McpJWTParser extends JWTBaseParser implements JWTParser {

    @Inject
    public McpJWTParser(McpJWKStateProvider jwkStateProvider, Clock clock, Log log) {
        super(jwkStateProvider, clock, log, null, null);
    }
}
