/*
 * Each test builds an ApplicationContext from the AuthModule types with encryption and MAC key
 * settings, acquires Sessions, creates a token for a valid result and reads it back with session.
 * Reading returns null, not an exception, when the domain, the token text, its lifetime or the
 * keys do not match. A badly encoded key fails only when CryptoKeys is acquired.
 */
package oracle.dbtools.auth.sessions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;

import oracle.dbtools.auth.AuthModule;
import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.crypto.CryptoKeys;
import oracle.dbtools.auth.crypto.InvalidCryptoKeysException;
import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.conf.ConfigurationSettings;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.types.TypeReflection;

/**
 * Session tokens sealed with the configured crypto keys of the application.
 */
class SessionsTest {
    private static final IdentityDomain DOMAIN = IdentityDomain.identityDomain("tenant1", null);

    @Test
    void sessionIsResumedFromItsToken() {
        // A 16-byte encryption key and a 32-byte MAC key.
        try (ApplicationContext app = context(key(16), key(32))) {
            final Sessions sessions = app.services().acquire(Sessions.class);
            final AuthenticationResult result = AuthenticationResult.valid("alice").add("SQL Developer").build();
            // Lives one hour; toString gives the text later passed to session.
            final String token = sessions.create(SecurityToken.Kind.FIRST_PARTY, DOMAIN, result, TimeDuration.parse("1h")).toString();

            final Session session = sessions.session(SecurityToken.Kind.FIRST_PARTY, DOMAIN, token);
            assertEquals("alice", session.principal().getName());
            assertTrue(session.principal().isUserInRole("SQL Developer"));
            // The principal carries the name, role and domain the token was created with.
            assertEquals(DOMAIN, session.principal().identityDomain());

            // The same token read under another domain gives null, so the domain is bound into the
            // token.
            assertNull(sessions.session(SecurityToken.Kind.FIRST_PARTY, IdentityDomain.none(), token));
            final char last = token.charAt(token.length() - 2);
            // Swaps the second-to-last character, A to B or anything else to A so it always
            // differs, and keeps the final character; the altered token is refused.
            assertNull(sessions.session(SecurityToken.Kind.FIRST_PARTY, DOMAIN, token.substring(0, token.length() - 2) + (last == 'A' ? 'B' : 'A') + token.charAt(token.length() - 1)));
            final String expired = sessions.create(SecurityToken.Kind.FIRST_PARTY, DOMAIN, result, TimeDuration.parse("0s")).toString();
            // A lifetime of 0s is already over when the token is read.
            assertNull(sessions.session(SecurityToken.Kind.FIRST_PARTY, DOMAIN, expired));
            // keys of another application do not open the token
            try (ApplicationContext other = context(key(16), Base64.getUrlEncoder().encodeToString(new byte[32]))) {
                // This context has the same encryption key and differs only in the MAC key
                // setting.
                assertNull(other.services().acquire(Sessions.class).session(SecurityToken.Kind.FIRST_PARTY, DOMAIN, token));
            }
        }
    }

    @Test
    void invalidConfiguredKeyIsRefused() {
        // Building the context succeeds with an undecodable key; the InvalidCryptoKeysException
        // comes only when CryptoKeys is acquired.
        try (ApplicationContext app = context("not base64!", key(32))) {
            assertThrows(InvalidCryptoKeysException.class, () -> app.services().acquire(CryptoKeys.class));
        }
    }

    private static ApplicationContext context(final String encryptionKey, final String macKey) {
        final List<Class<?>> types = new ArrayList<>();
        for (final TypeReflection<?> type : new AuthModule().types()) {
            types.add(type.type());
        }
        final ConfigurationMap settings = ConfigurationMap.builder()
                .add("security.crypto.enc.password", encryptionKey)
                .add("security.crypto.mac.password", macKey)
                .build();
        // The settings are injected into the scope while the context is built, so services see
        // both key settings from the start.
        return ApplicationContext.builder().log(FallbackLog.log()).types(types)
                .configure(scope -> ConfigurationSettings.inject(scope, settings))
                .build();
    }

    private static String key(final int bytes) {
        final byte[] raw = new byte[bytes];
        for (int i = 0; i < bytes; i++) {
            // The cast wraps values above 127: i = 18 gives 127, and i = 19 gives 134, stored as
            // -122. With padding, 16 bytes encode to 24 characters and 32 bytes to 44.
            raw[i] = (byte) (i * 7 + 1);
        }
        return Base64.getUrlEncoder().encodeToString(raw);
    }
}
