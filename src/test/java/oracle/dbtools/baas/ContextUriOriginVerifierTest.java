/*
 * Builds the verifier from a configuration whose allowed-origin list holds two space-separated
 * origins, then drives it with proxy requests that answer only getParameter. Accepted requests
 * return normally; refused ones throw BAASVerifier.Exception, and the status helper returns its
 * status code.
 */
package oracle.dbtools.baas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Proxy;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.conf.ConfigurationMap;

import org.junit.jupiter.api.Test;

/**
 * The sign-in flows return only to a context_uri whose origin is in dynamic.allowed.origins.baas.
 */
class ContextUriOriginVerifierTest {

    /**
     * Every method other than getParameter returns null, so these checks rely on the parameters
     * alone.
     */
    private static HttpServletRequest request(Map<String, String> parameters) {
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
                new Class<?>[] { HttpServletRequest.class },
                (proxy, method, args) -> "getParameter".equals(method.getName()) ? parameters.get(args[0]) : null);
    }

    private static final ContextUriOriginVerifier VERIFIER = new ContextUriOriginVerifier(ConfigurationMap.builder()
            .add("dynamic.allowed.origins.baas", "https://App.Example.com:443  http://localhost:8080").build());

    private static int status(Map<String, String> parameters) {
        return assertThrows(BAASVerifier.Exception.class, () -> VERIFIER.verify(request(parameters))).statusCode;
    }

    @Test
    void acceptsOnlyConfiguredOrigins() throws Exception {
        ContextUriOriginVerifier verifier = VERIFIER;
        // Host matching ignores case, and the configured :443 matches an https URI with no port,
        // 443 being the https default.
        verifier.verify(request(Map.of("context_uri", "https://app.example.com/done?x=1")));
        verifier.verify(request(Map.of("context_uri", "http://LOCALHOST:8080/")));
        // device with code_challenge and no context_uri is accepted, while device alone gives 400.
        verifier.verify(request(Map.of("device", "mobile", "code_challenge", "abc")));

        // A host that only begins with the allowed name, or the right host on port 8081 instead of
        // 8080, gives 403; a relative URI or no context_uri gives 400.
        assertEquals(403, status(Map.of("context_uri", "https://app.example.com.evil.org/")));
        assertEquals(403, status(Map.of("context_uri", "http://localhost:8081/")));
        assertEquals(400, status(Map.of("context_uri", "/relative/path")));
        assertEquals(400, status(Map.of()));
        assertEquals(400, status(Map.of("device", "mobile")));
    }
}
