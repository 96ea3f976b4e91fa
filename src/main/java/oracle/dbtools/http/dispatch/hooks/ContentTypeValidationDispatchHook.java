/*
 * Checks a request's declared body type against the media types its route accepts. Requests with
 * no Content-Type pass untouched. Otherwise the header is parsed, and if the dispatch score
 * carries common settings with a non-empty accepts list, each listed type is parsed and tested in
 * turn. The first match lets the request through, and no match ends it with a 415. The request is
 * never changed, only passed on or refused.
 */
package oracle.dbtools.http.dispatch.hooks;

import jakarta.inject.Inject;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.mime.ContentType;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.HttpMessages;
import oracle.dbtools.http.dispatch.HasCommonMetaData;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Parses the {@code Content-Type} of a request (an unparsable one is a 400) and, when the route
 * lists the media types it accepts, refuses any other (415).
 */
@Provides
@Priority(DispatchHookOrder.CONTENT_TYPE_VALIDATION)
public class ContentTypeValidationDispatchHook extends DispatchHookBase implements DispatchHook {

    @Inject
    ContentTypeValidationDispatchHook() {
    }

    @Override
    public HttpServletRequest before(final Servlet servlet, final HttpServletRequest request, final HttpServletResponse response)
            throws ServletResponseException, IOException {
        String text = request.getContentType();
        // Without a declared type there is nothing to check, even on routes that list accepted
        // types.
        if (NullOrEmpty.nullOrEmpty(text)) {
            return request;
        }
        // Parsing happens before the route is consulted, so requests on every route are subject to
        // it, whether the route lists types or not.
        ContentType contentType = ContentType.contentType(text);
        DispatchScore score = score(request);
        if (score instanceof HasCommonMetaData) {
            Iterable<String> accepts = ((HasCommonMetaData) score).common().accepts();
            if (!NullOrEmpty.nullOrEmpty(accepts)) {
                for (String accepted : accepts) {
                    // The listed type is the one doing the matching and the request's type is the
                    // argument. Listed types are reparsed on every request.
                    if (ContentType.contentType(accepted).matches(contentType)) {
                        return request;
                    }
                }
                // The reason names the Content-Type header and quotes the header text exactly as
                // sent.
                throw new ServletResponseException(415, ServletResponseException.USER_ERROR,
                        Reason.reason("Content-Type", HttpMessages.from("InvalidContentType", text)));
            }
        }
        return request;
    }
}
