package oracle.dbtools.web.client;

/**
 * A token endpoint rejected the resource owner's credentials ({@code invalid_grant}).
 */
public class InvalidResourceOwnerCredentials extends OAuthTokenRequestException {
    private static final long serialVersionUID = 1L;

    /**
     * Transient, so the error is not serialized and is null in a deserialized copy.
     */
    private final transient OAuthTokenRequestError error;

    /**
     * Constructor
     * @param response the token endpoint's response
     * @param error the error it described
     */
    public InvalidResourceOwnerCredentials(WebResponse response, OAuthTokenRequestError error) {
        super(response);
        this.error = error;
    }

    /** @return the error the token endpoint described */
    public OAuthTokenRequestError error() { return error; }
}
