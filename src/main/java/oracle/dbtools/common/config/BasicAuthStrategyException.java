package oracle.dbtools.common.config;

/**
 * A pool enables both a request authentication function ({@code security.requestAuthenticationFunction})
 * and database authentication of requests ({@code jdbc.auth.enabled}); only one may be used.
 */
public class BasicAuthStrategyException extends Exception {
    private static final long serialVersionUID = 1L;

    public BasicAuthStrategyException() {
        // The message names both settings, since disabling either one removes the conflict.
        super("security.requestAuthenticationFunction and jdbc.auth.enabled cannot both be enabled");
    }
}
