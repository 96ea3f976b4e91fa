package oracle.dbtools.rest.requests;

import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameter;

/**
 * How the body of a request is read for a statement: a statement that binds the raw body
 * ({@code :body} or {@code :body_text}) without declaring a parameter of that name gets it as it
 * is; for any other statement the body's form fields or JSON properties are parameters, so the
 * statements of a REST enabled table, which declare a parameter for each column, read a column
 * named BODY from the payload too.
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
        // BODY is tried first. A statement that binds both :body and :body_text gets the raw body
        // only as bytes under :body.
        if (rawBody(ImplicitParameter.BODY, stmt)) {
            return new RequestBodyParsing(ImplicitParameter.BODY);
        }
        if (rawBody(ImplicitParameter.BODY_TEXT, stmt)) {
            return new RequestBodyParsing(ImplicitParameter.BODY_TEXT);
        }
        // A null raw body means the body's JSON properties, form fields or files become
        // parameters.
        return new RequestBodyParsing(null);
    }

    /**
     * Whether the statement binds the implicit parameter: it binds the name and declares no
     * parameter of it (the parameters a handler's statement declares are those of its metadata)
     */
    private static boolean rawBody(final ImplicitParameter implicit, final Statement stmt) {
        // A declared parameter named body or body_text, such as a table column called BODY, keeps
        // the raw body from being bound under that name.
        return implicit.usedIn(stmt) && !(stmt.parameter(implicit.parameterName()) instanceof ResourceGeneratorParameter);
    }

    /**
     * @return the implicit parameter the raw body is bound to, null when the body's fields are
     *         parameters
     */
    public ImplicitParameter rawBody() {
        return rawBody;
    }
}
