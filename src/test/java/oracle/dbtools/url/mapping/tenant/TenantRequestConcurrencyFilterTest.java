/*
 * Drives TenantRequestConcurrencyFilter directly with synthetic requests that differ only in host,
 * holding one request open inside the filter chain while others arrive. With a cap of 1, a nested
 * request for the same tenant is rejected while another tenant passes, and a request made after
 * the outer one returns is served again. The served list records, in order, each request that
 * reached the chain.
 */
package oracle.dbtools.url.mapping.tenant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.http.errors.TooManyRequestsException;
import oracle.dbtools.http.servlet.HttpResponses;
import oracle.dbtools.http.servlet.SyntheticRequest;

/**
 * The per tenant concurrency cap ({@code tenant.maxConcurrentRequests}): a request past the cap of
 * its tenant gets 429 while other tenants go on, and a finished request frees its place.
 */
class TenantRequestConcurrencyFilterTest {

    private static HttpServletRequest request(final String host) {
        // Only the host varies; the context path /ords and the path /hr/emp are the same for every
        // tenant.
        return new SyntheticRequest("GET", URI.create("http://" + host + "/ords"), "/hr/emp", null);
    }

    /**
     * Sends one request through the filter with a chain that records the host and then runs inside
     * while this request still holds its place; a rejected request never reaches the chain, so it
     * leaves no entry.
     */
    private static void filter(final TenantRequestConcurrencyFilter filter, final String host, final List<String> served,
            final Runnable inside) throws Exception {
        final HttpServletRequest request = request(host);
        filter.doFilter(request, HttpResponses.getInstance().response(request), (req, resp) -> {
            served.add(host);
            inside.run();
        });
    }

    @Test
    void capsTheConcurrentRequestsOfEachTenant() throws Exception {
        final TenantConcurrencyLimiter limiter = new TenantConcurrencyLimiter(FallbackLog.log(),
                ConfigurationMap.builder().add("tenant.maxConcurrentRequests", "1").build());
        final TenantRequestConcurrencyFilter filter = new TenantRequestConcurrencyFilter(new TenantMappingIdentifiers(null), limiter);
        final List<String> served = new ArrayList<>();

        // The outer acme request holds the only place while the nested calls run.
        filter(filter, "acme.test", served, () -> {
            // ACME.test is refused as the same tenant as acme.test, so the host comparison ignores
            // case.
            final TooManyRequestsException rejected = assertThrows(TooManyRequestsException.class,
                    () -> filter(filter, "ACME.test", served, () -> { }));
            assertEquals(429, rejected.statusCode());
            // Runnable can't throw checked exceptions, so a failure here is rethrown as
            // AssertionError.
            try {
                filter(filter, "other.test", served, () -> { });
            } catch (final Exception e) {
                throw new AssertionError(e);
            }
        });
        // After the outer request has finished, acme is served again: its place was freed.
        filter(filter, "acme.test", served, () -> { });

        assertEquals(List.of("acme.test", "other.test", "acme.test"), served);
        // A positive cap leaves the limiter enabled.
        assertTrue(limiter.enabled());
    }
}
