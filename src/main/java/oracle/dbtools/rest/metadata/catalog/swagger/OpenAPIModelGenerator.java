package oracle.dbtools.rest.metadata.catalog.swagger;

/**
 * Writes API descriptions in the OpenAPI 3 format.
 */
public interface OpenAPIModelGenerator extends SwaggerModelGenerator {
}
