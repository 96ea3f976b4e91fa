package oracle.dbtools.rest.requests;

import oracle.dbtools.common.stmt.Statement;

/**
 * How the body of a request is read for a statement: a statement that binds the raw body
 * ({@code :body} or {@code :body_text}) gets it as it is; for any other statement the body's
 * form fields or JSON properties are parameters.
 */
public final class RequestBodyParsing {
    private final ImplicitParameter rawBody;

    private RequestBodyParsing(final ImplicitParameter rawBody) {
        this.rawBody = rawBody;
    }

    /**
     * @param stmt the statement the request's parameters are bound to
     * @return how the body is read for it
     */
    public static RequestBodyParsing requestBodyParsing(final Statement stmt) {
        if (ImplicitParameter.BODY.usedIn(stmt)) {
            return new RequestBodyParsing(ImplicitParameter.BODY);
        }
        if (ImplicitParameter.BODY_TEXT.usedIn(stmt)) {
            return new RequestBodyParsing(ImplicitParameter.BODY_TEXT);
        }
        return new RequestBodyParsing(null);
    }

    /**
     * @return the implicit parameter the raw body is bound to, null when the body's fields are
     *         parameters
     */
    public ImplicitParameter rawBody() {
        return rawBody;
    }
}
