package oracle.dbtools.rest.resource;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * An item is identified by the values of its key separated by commas, each URL-encoded (a comma in
 * a value is encoded too, so the values can be told apart).
 */
@Provides
public class ResourceIdentifiersProvider implements ResourceIdentifiers {

    @Override
    public String encode(final Iterable<?> keyValues) {
        final List<String> values = new ArrayList<>();
        for (final Object value : keyValues) {
            // URLEncoder uses form encoding, where a space becomes "+". A literal plus is already
            // "%2B", so replacing "+" only changes spaces. A null value gives an empty segment:
            // (1, null, "a b") becomes "1,,a%20b".
            values.add(URLEncoder.encode(value == null ? "" : PrimitiveTypes.string(value), StandardCharsets.UTF_8)
                    .replace("+", "%20"));
        }
        return String.join(",", values);
    }
}
