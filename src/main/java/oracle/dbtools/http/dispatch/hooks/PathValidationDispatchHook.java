/*
 * Rejects requests whose path contains a "." or ".." segment, but only on routes scored by
 * MetaDataScore whose template asks for CHECK path validation. Other scores and other policies
 * pass untouched. A match throws BadRequestException, which ends the request before the servlet
 * runs.
 */
package oracle.dbtools.http.dispatch.hooks;

import jakarta.inject.Inject;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.HttpMessages;
import oracle.dbtools.http.dispatch.MetaDataScore;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.PathSyntaxPolicy;

/**
 * Refuses paths that try to climb out of a route, i.e. that have a {@code .} or {@code ..}
 * segment, on routes whose path syntax policy is CHECK (400).
 */
@Provides
@Priority(DispatchHookOrder.PATH_VALIDATION)
public class PathValidationDispatchHook extends DispatchHookBase implements DispatchHook {

    @Inject
    PathValidationDispatchHook() {
    }

    @Override
    public HttpServletRequest before(final Servlet servlet, final HttpServletRequest request, final HttpServletResponse response)
            throws ServletResponseException, IOException {
        DispatchScore score = score(request);
        if (score instanceof MetaDataScore
                && ((MetaDataScore) score).pathTemplate().pathValidation() == PathSyntaxPolicy.CHECK) {
            // Splitting on "/" turns "/a/../b" into "", "a", "..", "b", so that path is refused.
            // Empty segments from leading or doubled slashes pass.
            String path = UriRequest.uriRequest(request).getPathInfo();
            for (String segment : path.split("/")) {
                // Only whole segments count: "/a/..b" and "/a/.hidden" pass, because "..b" and
                // ".hidden" equal neither string.
                if (".".equals(segment) || "..".equals(segment)) {
                    // The reason quotes the whole path, not just the offending segment.
                    throw new BadRequestException(Reason.reason("path", HttpMessages.from("PathSyntaxError", path)));
                }
            }
        }
        return request;
    }
}
