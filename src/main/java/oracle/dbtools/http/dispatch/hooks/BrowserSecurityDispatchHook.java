/*
 * Runs as a dispatch hook before a request is handled. When the matched route's common metadata
 * names a browser security policy other than NONE, it stores that policy and a random CSP nonce as
 * request attributes for BrowserSecurityResponseFilter to read once the response is produced. Its
 * priority is the lowest value in DispatchHookOrder, which that interface's comments place after
 * the other hooks.
 */
package oracle.dbtools.http.dispatch.hooks;

import jakarta.inject.Inject;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.SecureEntropy;
import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.dispatch.HasCommonMetaData;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.http.secure.BrowserSecurityResponseFilter;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.BrowserSecurityPolicy;

/**
 * Captures the resolved browser security policy into a request
 * attribute so the response filter can consult it once the
 * response is generated.
 *
 * @see BrowserSecurityResponseFilter
 */
@Provides
@Priority(DispatchHookOrder.BROWSER_SECURITY)
public class BrowserSecurityDispatchHook extends DispatchHookBase implements DispatchHook {

    /**
     * Supplies the random identifiers used as nonces.
     */
    private final SecureEntropy entropy;

    @Inject
    public BrowserSecurityDispatchHook(SecureEntropy entropy) {
        super();
        this.entropy = entropy;
    }

    @Override
    public HttpServletRequest before(Servlet servlet, HttpServletRequest request, HttpServletResponse response) throws ServletResponseException, IOException {
        // Only scores that carry common metadata can hold a policy; any other score passes through
        // with no attributes set.
        DispatchScore score = score(request);
        if (score instanceof HasCommonMetaData) {
            BrowserSecurityPolicy policy = ((HasCommonMetaData) score).common().browserSecurity();
            // A null policy and NONE both leave the request without any policy or nonce attribute.
            if (policy != null && policy != BrowserSecurityPolicy.NONE) {
                request.setAttribute(BrowserSecurityResponseFilter.BROWSER_SECURITY_POLICY_ATTRIBUTE, policy);
                // generate a random CSP nonce unless one is already present
                if (request.getAttribute(BrowserSecurityResponseFilter.CSP_NONCE_ATTRIBUTE) == null) {
                    request.setAttribute(BrowserSecurityResponseFilter.CSP_NONCE_ATTRIBUTE, entropy.randomIdentifier());
                }
            }
        }
        // Returns the same request object; the hook only adds attributes to it.
        return request;
    }
}
