package oracle.dbtools.ocs.configuration;

import io.swagger.v3.oas.models.OpenAPI;

/**
 * An API of a pool described by an OpenAPI document ({@code openAPI}).
 */
public class ApiSpec extends BaseConfig {
    private OpenAPI openAPI;

    /** @return the OpenAPI document, or null */
    public OpenAPI getOpenAPI() {
        // The document is returned as held, not copied.
        return openAPI;
    }
}
