package oracle.dbtools.oauth.crypto.tokens;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Listed by OAuthModule; no code of the first commit calls it.
 */
@Provides
public class OAuthTokenServlet {
}
