/*
 * Rejects requests whose Host header is not in a configured allow list, before the rest of the
 * chain runs. The list is filled once in the constructor from the security.host.headers setting;
 * while it is empty, every request passes.
 */
package oracle.dbtools.http.secure;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.http.auth.HostValidationException;
import oracle.dbtools.http.filters.HttpFilter;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
@Priority(ring=0, value=2147483637)
public class HostHeaderFilter extends HttpFilter {

    @Inject
    HostHeaderFilter(@Named("security.host.headers") String httpsHeaderFilter) {
        // Entries are split on commas and the whitespace around each comma is dropped, so
        // "a.com, b.com" stores "b.com".
        if(! NullOrEmpty.nullOrEmpty(httpsHeaderFilter)) {
            String[] hosts = httpsHeaderFilter.split("\\s*,\\s*");
            this.allowList.addAll(Arrays.asList(hosts));
        }
    }

    @Override
    protected void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
        // An unset or empty setting leaves the list empty and turns the check off.
        if(!allowList.isEmpty()) {
            String host = request.getHeader(hostHeader);
            // Matches exact, case-sensitive whole entries, so "EXAMPLE.com" or "example.com:8443"
            // fail against "example.com". A missing Host header yields null and also fails.
            if(!allowList.contains(host)) {
                throw new HostValidationException();
            }
        }
        chain.doFilter(request, response);
    }

    private final List<String> allowList = new ArrayList<>();

    private static final String hostHeader = "Host";

}
