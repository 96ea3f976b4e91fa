/*
 * Checks how SecretsUtil wraps characters in a TextSecret: it erases the source array on request,
 * hides the text from toString, and compares by text. It also checks how a Wallet stores OAuth
 * client credentials under keys of the form "oauth:<field>:<host>" and finds them by host.
 */
package oracle.dbtools.common.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;

import org.junit.jupiter.api.Test;

import oracle.dbtools.common.wallet.Wallet;
import oracle.dbtools.common.wallet.WalletException;
import oracle.dbtools.core.secrets.TextSecret;

/**
 * Secrets keep their text out of sight, erase what they copied, and compare by text.
 */
class SecretsUtilTest {

    @Test
    void secretsEraseTheirSourceAndRevealTheirText() {
        final char[] password = "s3cret".toCharArray();
        // Passing true makes toTextSecret overwrite the given array with zero characters, so the
        // array equals new char[6].
        final TextSecret secret = SecretsUtil.toTextSecret(password, true);
        assertArrayEquals(new char[6], password);
        assertEquals("s3cret", SecretsUtil.decryptSecret(secret));
        assertFalse(secret.toString().contains("s3cret"));
        // areSecretsEqual compares the text, so two different secret objects holding "s3cret"
        // count as equal.
        assertTrue(SecretsUtil.areSecretsEqual(secret, SecretsUtil.toTextSecret("s3cret".toCharArray(), false)));
        assertNotEquals(secret, SecretsUtil.toTextSecret("other".toCharArray(), false));
        // A secret made from an empty array counts as empty.
        assertTrue(SecretsUtil.isNullOrEmpty(SecretsUtil.toTextSecret(new char[0], false)));
    }

    @Test
    void walletHoldsOAuthClientCredentialsPerHost() throws WalletException {
        // clientCredentials stores its fields under host "idp", e.g. the token endpoint and the
        // client secret read below. set adds the scope under the same prefix.
        final Wallet wallet = Wallet.builder()
                .clientCredentials("idp", "client", SecretsUtil.toTextSecret("pw".toCharArray(), false), "form_data",
                        URI.create("https://idp/token"), "BASIC")
                .set("oauth:scope:idp", "a,b".toCharArray()).build();
        assertTrue(wallet.hasOAuthCredentials(URI.create("https://idp/x")));
        assertEquals("https://idp/token", wallet.get("oauth:token_endpoint:idp"));
        assertEquals("pw", SecretsUtil.decryptSecret(wallet.getSecret("oauth:client_secret:idp")));
        assertEquals("a,b", wallet.get("oauth:scope:idp"));
        // An unset key throws WalletException rather than returning null.
        assertThrows(WalletException.class, () -> wallet.get("oauth:password:idp"));
    }
}
