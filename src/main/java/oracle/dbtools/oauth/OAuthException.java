/*
 * Carries an OAuth error code, an HTTP status and an optional translatable description, and sends
 * them to the client in one of two ways. Static factories fix the status and message for each
 * error case. The caller then either lets service write a JSON error body, plus a Bearer
 * WWW-Authenticate header when fromBearer is set, or calls redirect to turn the error into a
 * FoundException whose URI carries the error as parameters. The state field is shared by both
 * paths and each overwrites it: service reads it from the request, and redirect takes it as an
 * argument.
 */
package oracle.dbtools.oauth;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.auth.AuthMessages;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.util.Forms;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.http.errors.FoundException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.json.JSONBuilder;
import oracle.dbtools.json.JSONFormatter;
import oracle.dbtools.json.JSONOptions;
import oracle.dbtools.plugin.api.i18n.Translatable;

public class OAuthException extends ServletResponseException{
        /**
         * Optional; when null, error_description is left out of both the JSON body and the
         * redirect parameters, as happens for serverError.
         */
        private Translatable description;
        private final Error error;
        private String state; // OAuth RFC: The exact value received from the client
        /**
         * When true, service also sets the WWW-Authenticate header; only the public four-argument
         * constructor sets it, so every other path leaves it false.
         */
        private boolean fromBearer;
        
        public static final String AUTHENTICATE_HEADER = "WWW-Authenticate";

        // 400 is the default
        private static final int HTTP_DEFAULT_ERROR_CODE = 400;
        
        /**
         * Used for server errors: the description stays null, so the JSON body carries only the
         * error code, while the Throwable is kept as the cause.
         */
        private OAuthException(final int statusCode, final Error error, final Throwable t)
        {
            super(statusCode, USER_ERROR, t);
            this.error = error;
        }

        /**
         * Keeps both a description and a cause; fromBearer stays false.
         */
        private OAuthException(final int statusCode, final Error error, final TranslatableMessage desc, final Throwable t)
        {
            super(statusCode, USER_ERROR, t);
            this.error = error;
            this.description = desc;
        }

        /**
         * Delegates with fromBearer false, so no WWW-Authenticate header is sent for these errors.
         */
        private OAuthException(final int statusCode, final Error error, final TranslatableMessage desc)
        {
        	this(statusCode, error, desc, false);
        }
        /**
         * The only constructor that can set fromBearer; it records no cause.
         */
        public OAuthException(final int statusCode, final Error error, final TranslatableMessage desc, boolean fromBearer)
        {
            super(statusCode, USER_ERROR);
            this.error = error;
            this.description = desc;
            this.fromBearer = fromBearer;
        }
        
        public Translatable description()
        {
            return description;
        }

        /**
         * Fluent setter returning this, so a factory result can be given another description
         * before it is thrown or redirected.
         */
        public OAuthException description(Translatable description)
        {
            this.description = description;
            return this;
        }
        
        public Error error()
        {
            return error;
        }

        public String state()
        {
            return state;
        }
        
        /**
         * When issuing oauth errors via response it's important to include the clients state
         * @param state
         */
        public void setState(String state) {
            this.state = state;
        }

        /**
         * The cause is read through getCause, so it prints null when the exception was built
         * without a Throwable.
         */
        @Override
        public String toString()
        {
            StringBuilder builder = new StringBuilder();
            builder.append("OAuthException [error=");
            builder.append(error);
            builder.append(", description=");
            builder.append(description);
            builder.append(", cause=");
            builder.append(super.getCause());
            builder.append("]");
            return builder.toString();
        }

        /**
         * 401 with a fixed "Access Denied" message.
         */
        public static OAuthException accessDenied()
        {
            return new OAuthException(401, Error.ACCESS_DENIED,
                    new TranslatableMessage(OAuthTemplateMessages.class, "OAuthError.0", "Access Denied", new Object[0]));
        }

        /**
         * 500 with no description; the Throwable becomes the cause.
         */
        public static OAuthException serverError(final Throwable t)
        {
            return new OAuthException(500, Error.SERVER_ERROR, t);
        }
        
        public static OAuthException serviceUnavailable()
        {
            return new OAuthException(503, Error.SERVICE_UNAVAILABLE,
                    new TranslatableMessage(OAuthTemplateMessages.class, "OAuthError.10", "Service Unavailable", new Object[0]));
        }

        /**
         * The args string fills placeholder {0}, e.g. args "client_id" gives "One of the following
         * request parameter values is incorrect: client_id".
         */
        public static OAuthException invalidRequest(final Throwable t, String args)
        {
            return new OAuthException(HTTP_DEFAULT_ERROR_CODE, Error.INVALID_REQUEST,
                    new TranslatableMessage(OAuthTemplateMessages.class, "OAuthError.8",
                            "One of the following request parameter values is incorrect: {0}", new Object[] { args }), t);
        }

        
        public static OAuthException invalidRequest(String args)
        {
            return new OAuthException(HTTP_DEFAULT_ERROR_CODE, Error.INVALID_REQUEST,
                    new TranslatableMessage(OAuthTemplateMessages.class, "OAuthError.8",
                            "One of the following request parameter values is incorrect: {0}", new Object[] { args }));
        }
        
        /**
         * Reported as invalid_request with status 400 rather than as a distinct error code.
         */
        public static OAuthException implicitGrantDisabled()
        {
            return new OAuthException(HTTP_DEFAULT_ERROR_CODE, Error.INVALID_REQUEST,
                    new TranslatableMessage(OAuthTemplateMessages.class, "OAuthError.12",
                            "OAuth implicit grant is disabled; response_type=token is not allowed.", new Object[0]));
        }

        
        /**
         * Same as calling invalidClient(false).
         */
        public static OAuthException invalidClient()
        {
        	return invalidClient(false);
        }
        
        public static OAuthException invalidClient(boolean fromBearer)
        {
        	return new OAuthException(401, Error.INVALID_CLIENT,
                    new TranslatableMessage(OAuthTemplateMessages.class, "OAuthError.2", "Invalid client", new Object[0]), true);
        }

        /**
         * Default message, used when no more specific reason is passed to
         * invalidGrant(TranslatableMessage).
         */
        public static OAuthException invalidGrant()
        {
            TranslatableMessage msg = new TranslatableMessage(OAuthTemplateMessages.class, "OAuthError.3",
                    "Grant type, or refresh token invalid, expired or revoked.", new Object[0]);
            return invalidGrant(msg);
        }

        public static OAuthException invalidGrant(TranslatableMessage msg)
        {
            return new OAuthException(HTTP_DEFAULT_ERROR_CODE, Error.INVALID_GRANT, msg);
        }
        
        public static OAuthException unauthorizedClient()
        {
            return new OAuthException(HTTP_DEFAULT_ERROR_CODE, Error.UNAUTHORIZED_CLIENT,
                    new TranslatableMessage(OAuthTemplateMessages.class, "OAuthError.4", "Unauthorized client.", new Object[0]));
        }

        public static OAuthException unsupportedGrantType(final Throwable t)
        {
            return new OAuthException(HTTP_DEFAULT_ERROR_CODE, Error.UNSUPPORTED_GRANT_TYPE,
                    new TranslatableMessage(OAuthTemplateMessages.class, "OAuthError.5", "Unsupported grant type.", new Object[0]));
        }

        public static OAuthException invalidScope()
        {
            return new OAuthException(HTTP_DEFAULT_ERROR_CODE, Error.INVALID_SCOPE,
                    new TranslatableMessage(OAuthTemplateMessages.class, "OAuthError.7",
                            "Not authorized to access the requested scope or scopes", new Object[0]));
        }

        /**
         * Uses INVALID_TOKEN with 401, the same code and status as invalidToken; only the message
         * differs.
         */
        public static OAuthException invalidRefreshToken()
        {
            return new OAuthException(401, Error.INVALID_TOKEN,
                    new TranslatableMessage(OAuthTemplateMessages.class, "OAuthError.9",
                            "The supplied refresh token is invalidated", new Object[0]));
        }
        
        
        public static OAuthException invalidToken(final Throwable t)
        {
            return new OAuthException(401, Error.INVALID_TOKEN,
            		new TranslatableMessage(AuthMessages.class, "BearerTokens.0", "Invalid Bearer Token.", new Object[0]));
        }
        
        /**
         * 403 is used only by this factory in the class.
         */
        public static OAuthException insufficientScope(final Throwable t)
        {
            return new OAuthException(403, Error.INSUFFICIENT_SCOPE,
            		new TranslatableMessage(AuthMessages.class, "BearerTokens.3",
            		        "The provided token has not enough privileges.", new Object[0]));
        }
        
 
        /**
         * Writes the error as a JSON object into the response body and then hands off to the base
         * class; it always returns true. The state parameter of the current request is echoed only
         * when non-empty, e.g. Error.INVALID_GRANT with state "xyz" gives
         * {"error":"invalid_grant","error_description":...,"state":"xyz"}, and with no state the
         * state member is absent.
         */
        @Override
        public boolean service(ServletRequest request, ServletResponse response) throws ServletException, IOException {
            HttpServletRequest req = (HttpServletRequest) request;
            HttpServletResponse resp = (HttpServletResponse) response;
            
            // Replaces any value stored by setState or redirect; it is null when the request has
            // no state parameter.
            state = req.getParameter("state");
            if (fromBearer) {
            	setAuthenticateHeader(request, resp);
            }
            String json = null;
            if (state != null && !"".equals(state)) {
            	// The enum name lowercased is the OAuth error string, e.g. INVALID_SCOPE becomes
            	// invalid_scope.
            	json = buildJsonError("error", error.toString()
            			.toLowerCase(), "error_description", description, "state", state);
            } else {
            	json = buildJsonError("error", error.toString()
            			.toLowerCase(), "error_description", description);
            }
            resp.setContentType("application/json");
            resp.getWriter().append(json);
            super.service(request, response);
            return true;
        }

        /**
         * Builds a value of the form Bearer error="invalid_token",error_description="..." and sets
         * it, replacing any earlier header of that name. Requires description to be non-null,
         * since it is converted with toString.
         */
        private void setAuthenticateHeader(ServletRequest request, ServletResponse resp) {
        	StringBuilder s = new StringBuilder("");
        	s.append("Bearer ");
        	s.append("error=\"");
        	s.append(error.toString().toLowerCase());
        	s.append("\",");
        	s.append("error_description=\"");
            s.append(description.toString());
            s.append("\"");
            HttpServletResponse response = (HttpServletResponse) resp;
            response.setHeader(AUTHENTICATE_HEADER,  s.toString());
        }
		/**
		 * Takes alternating name and value arguments, so the array must have even length with a
		 * String at each even index; a pair whose value is null is skipped. Example: ("error",
		 * "invalid_grant", "error_description", null) renders {"error":"invalid_grant"}.
		 */
		private String buildJsonError(Object... parameters)
        {
            JSONBuilder json = JSONBuilder.o(JSONOptions.DEFAULT_JSON_OPTIONS);
            for (int i = 0; i < parameters.length; i++)
            {
                String name = (String) parameters[i];
                // The pre-increment moves i to the value slot, and the loop's own increment then
                // moves it to the next name.
                Object value = parameters[++i];
                if (value != null)
                {
                    json.p(name, value);
                }
            }

            StringWriter text = new StringWriter();
            // Rendered with the builder's own options into a StringWriter, so the returned string
            // is the complete JSON document.
            JSONBuilder.render(new JSONFormatter(text), json.options(), json.build());
            return text.toString();
        }
 
        /**
         * Turns the error into a redirect back to the client. With a null or empty redirect URI it
         * returns a REDIRECT response with this status and a Reason built from the lowercased
         * error and the description. Otherwise it appends error, error_description and state as
         * form-encoded parameters to the URI, in the query when useFragment is false or the
         * fragment when true. It returns a FoundException to that URI with this exception as
         * cause.
         */
        public ServletResponseException redirect(boolean useFragment, String redirectUri, String state)
        {
            if (NullOrEmpty.nullOrEmpty(redirectUri))
            {
                return new ServletResponseException(statusCode(), REDIRECT, this, Reason.reason(error.toString()
                        .toLowerCase(), description));
            }
            // The argument replaces any stored state even when it is null, and in that case the
            // state parameter is omitted.
            this.state = state; // we must return the clients requested state
            List<Pair<String, String>> parameters = new ArrayList<>();
            parameters.add(Pair.pair("error", error.toString()
                    .toLowerCase()));
            if (description != null)
            {
                parameters.add(Pair.pair("error_description", description.toString()));
            }
            if (this.state != null)
            {
                parameters.add(Pair.pair("state", this.state));
            }
            String encodedParameters = Forms.encode(parameters.iterator());
            StringBuilder uri = new StringBuilder();
            uri.append(redirectUri);
            String delimiter = "?";
            if (useFragment)
            {
                delimiter = "#";
            }
            // If the URI already holds the delimiter, the new parameters are joined with '&'.
            // Example: "/cb?x=1" with useFragment false gives "/cb?x=1&error=access_denied...",
            // "/cb" gives "/cb?error=access_denied...", and "/cb?x=1" with useFragment true gives
            // "/cb?x=1#error=access_denied...".
            if (uri.indexOf(delimiter) == -1)
            {
                uri.append(delimiter);
            }
            else
            {
                uri.append('&');
            }
            uri.append(encodedParameters);
            return new FoundException(uri.toString(), this);
        }

        private static final long serialVersionUID = 806696797513975678L;
        
        /**
         * OAuth error codes.
         */
        public enum Error
        {
            /**
             * Each constant's name, lowercased, is the error string sent to the client, e.g.
             * ACCESS_DENIED becomes access_denied.
             */
            ACCESS_DENIED,
            INVALID_TOKEN,
            INVALID_CLIENT,
            INVALID_GRANT, 
            INVALID_REQUEST, 
            INVALID_SCOPE, 
            SERVER_ERROR, 
            TEMPORARILY_UNAVAILABLE, 
            UNAUTHORIZED_CLIENT, 
            UNSUPPORTED_GRANT_TYPE, 
            UNSUPPORTED_REPONSE_TYPE,
            INSUFFICIENT_SCOPE,
            SERVICE_UNAVAILABLE
        };
    }
