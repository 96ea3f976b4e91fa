/*
 * Fixed set of built-in OAuth clients, each with an identifier, privileges and either a stored
 * secret (confidential) or no secret (public). verify checks a presented secret according to that
 * kind, addCredentials rewrites a request to carry the client's credentials, and byClientId maps
 * an identifier back to its constant.
 */
package oracle.dbtools.oauth.clients.builtin;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.privileges.builtin.BuiltInPrivileges;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.SecretsUtil;
import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.http.servlet.HttpServletRequestBuilder;

public enum OAuthBuiltInClient {

  RESOURCE_MODULES(
    "com.oracle.dbtools.rest.client", 
    "Resource Modules Client", 
    "p6xycV-2QceFnFHkWyJlnA..", 
    SecretsUtil.toTextSecret("1VkAuTrKRv25vmNvHQs4Dw..".toCharArray(), true),
    BuiltInPrivileges.RESOURCE_MODULES
  ),
  
  RESOURCE_MODULES_PUBLIC(
    "com.oracle.dbtools.rest.public.client", 
    "Resource Modules Public Client", 
    "q7yzdW-3RdfGoGIlXzKmBp..", 
    true,
    BuiltInPrivileges.RESOURCE_MODULES
  );
  
  private final String name;
  private final String description;
  private final String id;
  private final boolean publicClient;
  private final TextSecret secret;
  private final Iterable<String> privileges;

  /**
   * Confidential client: publicClient is false and the given secret is kept for comparison and
   * Basic authentication.
   */
  private OAuthBuiltInClient(String name, String description, String id, TextSecret secret, String... privileges) {
    this(name, description, id, false, secret, privileges);
  }

  /**
   * Public client: the secret field stays null, so verify and addCredentials must branch on
   * publicClient before touching it.
   */
  private OAuthBuiltInClient(String name, String description, String id, boolean publicClient, String... privileges) {
    this(name, description, id, publicClient, null, privileges);
  }
  
  private OAuthBuiltInClient(String name, String description, String id, boolean publicClient, TextSecret secret, String... privileges) {
    this.name = name;
    this.description = description;
    this.id = id;
    this.publicClient = publicClient;
    this.secret = secret;
    this.privileges = Iterables.iterable(privileges);
  }

  /**
   * A public client passes only when no secret, null or empty, is presented; a confidential client
   * passes only when the presented secret equals the stored one.
   */
  public boolean verify(TextSecret clientSecret) {
    if(publicClient) {
      return SecretsUtil.isNullOrEmpty(clientSecret);
    }
    return SecretsUtil.areSecretsEqual(secret, clientSecret);
  }

  /**
   * Public clients identify themselves with a client_id parameter, while confidential ones get
   * HTTP Basic authentication built from the id and the decrypted secret.
   */
  public HttpServletRequest addCredentials(HttpServletRequest request) {
    HttpServletRequestBuilder modified = HttpRequests.getInstance().modify(request);
    if(publicClient) {
      modified.addParameter("client_id", id);
      return modified.build();
    }

    String decryptedSecret = SecretsUtil.decryptSecret(secret);
    modified.basicAuth(id, decryptedSecret);
    return modified.build();
  }
  
  /**
   * Linear scan comparing stored ids; returns null when nothing matches, including for a null
   * clientId.
   */
  public static OAuthBuiltInClient byClientId(String clientId) {
    for (OAuthBuiltInClient client : values()) {
      if (client.id.equals(clientId)) {
        return client;
      }
    }
    return null;
  }

  public Iterable<String> privileges() {
    return privileges;
  }
  
}
