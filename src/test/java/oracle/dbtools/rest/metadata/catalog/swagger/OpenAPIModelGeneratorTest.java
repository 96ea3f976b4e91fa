/*
 * Drives OpenAPIModelGeneratorImpl in two ways. It converts route patterns straight to OpenAPI
 * path lists, and it renders hand-built modules through writeJSONSwagger into a synthetic
 * response. The body is then read back as UTF-8 and checked either by substring or by walking the
 * parsed JSON.
 */
package oracle.dbtools.rest.metadata.catalog.swagger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

import oracle.dbtools.http.routes.RoutePatterns;
import oracle.dbtools.http.servlet.HttpResponses;
import oracle.dbtools.http.servlet.SyntheticHttpResponse;
import oracle.dbtools.http.servlet.SyntheticRequest;
import oracle.dbtools.json.JSONStreamsProvider;
import oracle.dbtools.rest.metadata.catalog.swagger.model.Handler;
import oracle.dbtools.rest.metadata.catalog.swagger.model.Module;
import oracle.dbtools.rest.metadata.catalog.swagger.model.Parameter;
import oracle.dbtools.rest.resource.modules.ResourceModulePatterns;

/**
 * The OpenAPI 3 description of a module: route patterns become OpenAPI paths (an optional
 * parameter gives a path with and one without it) whose parameters are declared as path
 * parameters.
 */
class OpenAPIModelGeneratorTest {
    /**
     * JUnit creates a fresh test instance for each test method by default, so each test gets its
     * own generator.
     */
    private final OpenAPIModelGeneratorImpl generator = new OpenAPIModelGeneratorImpl(
            new ResourceModulePatterns(RoutePatterns.getInstance()), new JSONStreamsProvider(), false, null);

    @Test
    void routePatternsBecomeOpenAPIPaths() {
        // The trailing "?" marks id as optional, so one pattern yields two paths: "/emp/" without
        // the parameter and "/emp/{id}" with it. Each path gains a leading slash.
        assertEquals(List.of("/emp/", "/emp/{id}"), generator.transformToOpenAPIUri("emp/:id?").getURIs());
        // The two parameters in the one segment ":a,:b" collapse into a single path parameter
        // named compound_1.
        assertEquals(List.of("/dept/{compound_1}/emp"), generator.transformToOpenAPIUri("dept/:a,:b/emp").getURIs());
    }

    @Test
    void moduleIsDescribed() throws Exception {
        // The module is assembled by hand: one template "emp/:id" holding one GET handler whose id
        // parameter binds to :id in the query.
        final Module module = new Module();
        module.name = "hr";
        module.prefix = "/hr/";
        module.setPayloadPrefix("hr");
        final Template template = new Template();
        template.uriTemplate = "emp/:id";
        final Handler handler = new Handler();
        handler.method = "GET";
        handler.sourceType = "json/collection";
        handler.source = "select * from emp where empno = :id";
        final Parameter id = new Parameter();
        id.name = "id";
        id.bindName = "id";
        // The URI source type is what the later check for "in":"path" depends on.
        id.sourceType = "URI";
        id.paramType = "INT";
        id.accessMethod = "IN";
        handler.parameters.put("id", id);
        template.handlers.add(handler);
        // Templates are keyed by their URI template string.
        module.getTemplates().put(template.uriTemplate, template);

        final HttpServletRequest request = new SyntheticRequest("GET", URI.create("http://localhost/ords/hr"),
                "/open-api-catalog/hr/", new ByteArrayInputStream(new byte[0]));
        final SyntheticHttpResponse response = HttpResponses.getInstance().response(request);
        generator.writeJSONSwagger(request, response, module);
        // The writer is flushed so that body() holds the whole document before it is decoded.
        response.getWriter().flush();
        final String document = new String(response.body(), StandardCharsets.UTF_8);
        assertTrue(document.contains("\"openapi\":\"3.0.0\""), document);
        assertTrue(document.contains("\"/emp/{id}\""), document);
        assertTrue(document.contains("\"in\":\"path\""), document);
        assertTrue(document.contains("\"url\":\"http://localhost/ords/hr/hr\""), document);
    }

    @Test
    void everyOutParameterOfAnExecuteIsInItsResponse() throws Exception {
        final Module module = new Module();
        module.name = "add";
        module.prefix = "/add/";
        // This module is marked as an execute module, unlike the one in the previous test.
        module.isExecute = true;
        module.setPayloadPrefix("add");
        final Template template = new Template();
        // The "." template is read back below under the path "/".
        template.uriTemplate = ".";
        final Handler handler = new Handler();
        handler.method = "POST";
        handler.sourceType = "plsql/block";
        handler.source = "begin :a := 1; :b := 2; end;";
        // Two OUT parameters with the RESPONSE source, a then b, both NUMBER.
        for (final String name : List.of("a", "b")) {
            final Parameter out = new Parameter();
            out.name = name;
            out.bindName = name;
            out.sourceType = "RESPONSE";
            out.paramType = "NUMBER";
            out.accessMethod = "OUT";
            handler.parameters.put(name, out);
        }
        template.handlers.add(handler);
        module.getTemplates().put(template.uriTemplate, template);

        final HttpServletRequest request = new SyntheticRequest("GET", URI.create("http://localhost/ords/hr"),
                "/open-api-catalog/add/", new ByteArrayInputStream(new byte[0]));
        final SyntheticHttpResponse response = HttpResponses.getInstance().response(request);
        generator.writeJSONSwagger(request, response, module);
        response.getWriter().flush();
        final String document = new String(response.body(), StandardCharsets.UTF_8);
        // The walk goes paths → "/" → post → responses → "200". A missing key on the way yields
        // null and fails the test with a NullPointerException.
        final JsonObject ok = Json.createReader(new StringReader(document)).readObject().getJsonObject("paths")
                .getJsonObject("/").getJsonObject("post").getJsonObject("responses").getJsonObject("200");
        // The property names are copied into a list, so both their count and their order a, b are
        // checked.
        assertEquals(List.of("a", "b"), List.copyOf(ok.getJsonObject("content").getJsonObject("application/json")
                .getJsonObject("schema").getJsonObject("properties").keySet()), document);
    }
}
