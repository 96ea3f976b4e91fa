package oracle.dbtools.rest.resource.jdbc;

import java.util.List;
import java.util.Map;

import oracle.dbtools.common.util.Pair;
import oracle.dbtools.http.servlet.UriRequest;

/**
 * Writes the rows of result sets as JSON collections and items.
 */
public interface JDBCCollectionResources {
    /**
     * @return a builder of a collection resource
     */
    CollectionBuilder collection();

    /**
     * @return a builder of an item resource
     */
    ItemBuilder item();

    /**
     * Decides which rows a resource shows and the links of each.
     */
    interface ItemFilter {
        /**
         * @param uri the request
         * @param item the values of a row, by alias
         * @return the links of the item as relation and location pairs (a location starting
         *         with {@code ^} is relative to the context path), or null to leave the row out
         */
        List<Pair<String, String>> links(UriRequest uri, Map<String, Object> item);
    }

    /**
     * Builds a {@link JDBCCollectionResource}.
     */
    interface CollectionBuilder {
        /**
         * @param hasMetadata whether the collection links to its metadata ({@code describedby})
         * @return this builder
         */
        CollectionBuilder hasMetadata(boolean hasMetadata);

        /**
         * @param editable whether items may be added to the collection ({@code edit} link)
         * @return this builder
         */
        CollectionBuilder editable(boolean editable);

        /**
         * Rows for which the filter returns null are left out; without a call, every row is kept
         * with no links of its own.
         */
        CollectionBuilder itemFilter(ItemFilter filter);

        /**
         * @param pageSize the number of items of a page; 0 when the collection is not paginated
         * @return this builder
         */
        CollectionBuilder pageSize(long pageSize);

        /**
         * Each call makes a new resource from the current settings, so later builder calls do not
         * change one already built.
         */
        JDBCCollectionResource build();
    }

    /**
     * Builds a {@link JDBCItemResource}.
     */
    interface ItemBuilder {
        /**
         * A null from the filter answers the request with 404, as if there were no row.
         */
        ItemBuilder itemFilter(ItemFilter filter);

        /**
         * @param parent the location of the collection the item belongs to
         * @return this builder
         */
        ItemBuilder parent(String parent);

        /**
         * Without a parent, the item gets no collection link.
         */
        JDBCItemResource build();
    }
}
