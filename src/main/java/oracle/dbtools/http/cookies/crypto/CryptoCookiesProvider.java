/*
 * Opens a sealed cookie value into an immutable multi-map of strings. Both get overloads only pick
 * out the raw token, from the request's cookie of that name or from a cookie the server sets, and
 * hand it to open. open asks the injected SecurityTokens to verify the token as a first-party
 * token and to give its expiry. It then parses the verified payload as a JSON object and flattens
 * its members into the map, adding the expiry last.
 */
package oracle.dbtools.http.cookies.crypto;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonException;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.io.StringReader;
import java.time.Instant;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.sessions.SecurityToken;
import oracle.dbtools.auth.sessions.SecurityTokens;
import oracle.dbtools.common.immutables.ImmutableMultiMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.MultiAssociativeArray;
import oracle.dbtools.http.cookies.HttpCookies;
import oracle.dbtools.http.cookies.HttpResponseCookie;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Opens sealed cookies with the {@link SecurityTokens} of the scope. The content is the members of
 * the JSON object the token carries (an array gives one value per element), plus {@value #EXPIRES},
 * the time the token expires.
 */
@Provides
public class CryptoCookiesProvider implements CryptoCookies {

    /**
     * The name of the expiry time (ISO-8601) in the content of a cookie
     */
    public static final String EXPIRES = "expires";

    private final SecurityTokens tokens;
    private final HttpCookies cookies;

    @Inject
    CryptoCookiesProvider(final SecurityTokens tokens, final HttpCookies cookies) {
        this.tokens = tokens;
        this.cookies = cookies;
    }

    @Override
    public MultiAssociativeArray<String, String> get(final HttpServletRequest request, final String name) {
        return open(cookies.value(request, name));
    }

    @Override
    public MultiAssociativeArray<String, String> get(final HttpResponseCookie cookie) {
        return open(cookie.value());
    }

    private MultiAssociativeArray<String, String> open(final String token) {
        ImmutableMultiMap.Builder<String, String> values = Immutables.multiMaps().builder();
        String payload = tokens.verify(SecurityToken.Kind.FIRST_PARTY, token);
        Instant expires = tokens.expires(SecurityToken.Kind.FIRST_PARTY, token);
        // Both the payload and the expiry are required, so every non-empty result carries EXPIRES;
        // a token that fails either check gives an empty map.
        if (payload == null || expires == null) {
            return values.build();
        }
        try (JsonReader reader = Json.createReader(new StringReader(payload))) {
            JsonObject object = reader.readObject();
            for (Map.Entry<String, JsonValue> member : object.entrySet()) {
                if (member.getValue().getValueType() == JsonValue.ValueType.ARRAY) {
                    for (JsonValue element : member.getValue().asJsonArray()) {
                        // An array member repeats its key, so {"roles":["a","b"]} gives roles→a
                        // and roles→b.
                        values.add(member.getKey(), text(element));
                    }
                } else {
                    values.add(member.getKey(), text(member.getValue()));
                }
            }
        } catch (JsonException | IllegalStateException e) {
            // readObject parses the whole payload before the loop runs, so a payload that is not a
            // JSON object gives an empty map, not a partial one.
            return values.build();
        }
        return values.add(EXPIRES, expires.toString()).build();
    }

    private static String text(final JsonValue value) {
        // Strings lose their quotes; other values keep their JSON text, e.g. 42 becomes "42" and a
        // nested object becomes its serialized form.
        return value instanceof JsonString ? ((JsonString) value).getString() : value.toString();
    }
}
