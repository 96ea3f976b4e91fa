package oracle.dbtools.rest.resource.generator.json;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.List;

import oracle.dbtools.common.util.Pair;
import oracle.dbtools.common.util.URLEncoding;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorPagination;
import oracle.dbtools.rest.resource.jdbc.JDBCCollectionResources;
import oracle.dbtools.rest.resource.jdbc.JDBCResources;

/**
 * A handler whose source is a query, answered with one page of its rows as a JSON feed: the first
 * column identifies each row, which links to {@code <the feed's location>/<its first column>}.
 */
@Provides
@Named("json/query;type=feed")
@ResourceGeneratorPagination(PaginationStrategy.ITEM_OFFSET)
public class JSONFeedResourceGenerator extends JSONCollectionResourceGenerator {
    @Inject
    public JSONFeedResourceGenerator(final JDBCResources jdbc, final JDBCCollectionResources collections) {
        super(jdbc, collections);
    }

    @Override
    protected JDBCCollectionResources.ItemFilter items() {
        // The first value the item yields is taken as its id; an empty item yields the text null.
        return (uri, item) -> {
            final String feed = uri.getRequestURL().toString();
            final Object id = item.isEmpty() ? null : item.values().iterator().next();
            // A slash is added only when missing, so .../emp and .../emp/ both link to .../emp/7.
            // A + in the encoded id becomes %20, the path form of a space.
            return List.of(Pair.pair("self", (feed.endsWith("/") ? feed : feed + "/")
                    + URLEncoding.encode(String.valueOf(id)).replace("+", "%20")));
        };
    }
}
