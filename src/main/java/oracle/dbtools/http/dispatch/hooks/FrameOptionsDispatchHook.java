/*
 * Adds an X-Frame-Options header to the response according to the frame policy in the route's
 * common settings. The request is always handed on unchanged.
 */
package oracle.dbtools.http.dispatch.hooks;

import jakarta.inject.Inject;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.dispatch.HasCommonMetaData;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.FramePolicy;

/**
 * Sets {@code X-Frame-Options} from the route's frame policy: SAME_ORIGIN pages may only be framed
 * by the server's own pages, DENY pages not at all.
 */
@Provides
@Priority(DispatchHookOrder.FRAME_OPTIONS)
public class FrameOptionsDispatchHook extends DispatchHookBase implements DispatchHook {

    @Inject
    FrameOptionsDispatchHook() {
    }

    @Override
    public HttpServletRequest before(final Servlet servlet, final HttpServletRequest request, final HttpServletResponse response)
            throws ServletResponseException, IOException {
        DispatchScore score = score(request);
        // Scores without common settings count as having no policy.
        FramePolicy policy = score instanceof HasCommonMetaData ? ((HasCommonMetaData) score).common().frameOptions() : null;
        // Only SAME_ORIGIN and DENY set the header. A null or any other policy leaves the response
        // as it was, including any value set earlier.
        if (policy == FramePolicy.SAME_ORIGIN) {
            // setHeader replaces any value already on the response, so the route's policy wins
            // over an earlier one.
            response.setHeader(HttpHeader.X_FRAME_OPTIONS.text(), "SAMEORIGIN");
        } else if (policy == FramePolicy.DENY) {
            response.setHeader(HttpHeader.X_FRAME_OPTIONS.text(), "DENY");
        }
        return request;
    }
}
