/*
 * Writes the rows of a result set as JSON for REST resources. collection() and item() return
 * builders whose build() yields a Collection or an Item, and both reuse this provider's columns,
 * writeItem and links helpers. columns reads the current row, leaving out the columns pagination
 * says to ignore. Each value goes through the item writer of a Context built on the shared
 * dependencies. The item filter decides, row by row, whether the row appears and which links it
 * gets. Collection writes one page of items, then paging properties and navigation links; Item
 * writes only the first row, with self and parent links.
 */
package oracle.dbtools.rest.resource.jdbc;

import jakarta.inject.Inject;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.rest.resource.jdbc.writer.JSONAbstractWriterPlugin;
import oracle.dbtools.rest.resource.pagination.jdbc.JDBCPagination;

/**
 * Writes rows as the JSON collections and items of REST resources, each value written by the item
 * writer plugins; the columns that pagination adds to rows are left out.
 */
@Provides
public class JDBCCollectionResourcesProvider implements JDBCCollectionResources {
    /**
     * Default filter: it keeps every row and adds no links of its own. Returning an empty list
     * rather than null is what keeps a row.
     */
    private static final ItemFilter ALL = (uri, item) -> List.of();

    private final JSONStreams json;
    private final JDBCPagination pagination;
    private final JSONAbstractWriterPlugin.Dependencies dependencies;

    @Inject
    public JDBCCollectionResourcesProvider(final JSONStreams json, final SecureConfiguration conf,
            final ResultSets resultSets, final JDBCPagination pagination) {
        this.json = json;
        this.pagination = pagination;
        // Built once and shared by every Context this provider creates, one per written response.
        this.dependencies = new JSONAbstractWriterPlugin.Dependencies(conf, resultSets);
    }

    /**
     * @return the values of the current row, without the columns that pagination adds
     */
    private Map<String, Object> columns(final ResultSet rs) throws SQLException {
        // columns is called once per row, so the set of ignored names is rebuilt from the metadata
        // each time. A column is left out whenever pagination.ignore accepts its name.
        final Set<String> ignored = new HashSet<>();
        final ResultSetMetaData md = rs.getMetaData();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            if (pagination.ignore(md.getColumnName(i))) {
                ignored.add(md.getColumnName(i));
            }
        }
        return dependencies.resultSets.columns(rs, ignored);
    }

    @Override
    public CollectionBuilder collection() {
        return new CollectionBuilder() {
            private boolean hasMetadata;
            private boolean editable;
            // Unset builder values: every row is kept, pageSize 0 means the collection is not
            // paginated, and both link flags are false.
            private ItemFilter filter = ALL;
            private long pageSize;

            @Override
            public CollectionBuilder hasMetadata(final boolean hasMetadata) {
                this.hasMetadata = hasMetadata;
                return this;
            }

            @Override
            public CollectionBuilder editable(final boolean editable) {
                this.editable = editable;
                return this;
            }

            @Override
            public CollectionBuilder itemFilter(final ItemFilter filter) {
                this.filter = filter;
                return this;
            }

            @Override
            public CollectionBuilder pageSize(final long pageSize) {
                this.pageSize = pageSize;
                return this;
            }

            @Override
            public JDBCCollectionResource build() {
                // build captures the current settings in a new Collection, so later setter calls
                // on the builder do not change resources already built.
                return new Collection(hasMetadata, editable, filter, pageSize);
            }
        };
    }

    @Override
    public ItemBuilder item() {
        return new ItemBuilder() {
            private ItemFilter filter = ALL;
            private String parent;

            @Override
            public ItemBuilder itemFilter(final ItemFilter filter) {
                this.filter = filter;
                return this;
            }

            @Override
            public ItemBuilder parent(final String parent) {
                this.parent = parent;
                return this;
            }

            @Override
            public JDBCItemResource build() {
                // A null parent means the item gets no collection link.
                return new Item(filter, parent);
            }
        };
    }

    /**
     * Values are written in the map's iteration order, each through the context's item writer. The
     * links array comes last, inside the same object.
     */
    private void writeItem(final JSONAbstractWriterPlugin.Context context, final UriRequest uri,
            final Map<String, Object> values, final List<Pair<String, String>> links) throws SQLException {
        final JSONWriter writer = context.getJSONWriter();
        writer.startObject();
        for (final Map.Entry<String, Object> value : values.entrySet()) {
            writer.propertyName(value.getKey());
            context.getItemWriter().writeValue(value.getValue());
        }
        writeLinks(writer, uri, links);
        writer.endObject();
    }

    private static void writeLinks(final JSONWriter writer, final UriRequest uri, final List<Pair<String, String>> links) {
        writer.propertyName("links");
        writer.startArray();
        for (final Pair<String, String> link : links) {
            // Every location goes through resolveLocation, so the ^-prefixed locations of filters
            // become links relative to the context path.
            link(writer, link.first(), uri.resolveLocation(link.second()));
        }
        writer.endArray();
    }

    private static void link(final JSONWriter writer, final String rel, final String href) {
        writer.startObject();
        writer.property("rel", rel);
        writer.property("href", href);
        writer.endObject();
    }

    /**
     * A missing, empty or non-numeric offset gives 0, and a negative one is clamped to 0: "abc"
     * gives 0, "-5" gives 0, "25" gives 25. The value is only reported and used in links; no rows
     * are skipped here.
     */
    private static long offset(final HttpServletRequest request) {
        final String offset = request.getParameter("offset");
        try {
            return NullOrEmpty.nullOrEmpty(offset) ? 0 : Math.max(0, Long.parseLong(offset));
        } catch (final NumberFormatException e) {
            return 0;
        }
    }

    private final class Collection implements JDBCCollectionResource {
        private final boolean hasMetadata;
        private final boolean editable;
        private final ItemFilter filter;
        private final long pageSize;

        Collection(final boolean hasMetadata, final boolean editable, final ItemFilter filter, final long pageSize) {
            this.hasMetadata = hasMetadata;
            this.editable = editable;
            this.filter = filter;
            this.pageSize = pageSize;
        }

        @Override
        public void generate(final HttpServletRequest request, final HttpServletResponse response, final ResultSet rs)
                throws IOException {
            final UriRequest uri = UriRequest.uriRequest(request);
            final long offset = offset(request);
            response.setContentType(ContentTypes.JSON.mediaType());
            final JSONWriter writer = json.jsonWriter(response.getOutputStream());
            final JSONAbstractWriterPlugin.Context context = new JSONAbstractWriterPlugin.Context(writer, dependencies);
            long count = 0;
            boolean hasMore = false;
            try {
                writer.startObject();
                writer.propertyName("items");
                writer.startArray();
                // The loop reads one row past the page to learn whether more exist. With pageSize
                // 25, finding a 26th row sets hasMore and stops without writing that row. With
                // pageSize 0, every row is written.
                while (rs.next()) {
                    if (pageSize > 0 && count == pageSize) {
                        hasMore = true;
                        break;
                    }
                    final Map<String, Object> values = columns(rs);
                    final List<Pair<String, String>> links = filter.links(uri, values);
                    // Rows the filter rejects are skipped without counting. A page can therefore
                    // read more than pageSize rows from the result set while still writing at most
                    // pageSize items.
                    if (links != null) {
                        writeItem(context, uri, values, links);
                        ++count;
                    }
                }
                writer.endArray();
                // Paging properties appear only for a paginated collection. count is the number of
                // items written on this page, not a total.
                if (pageSize > 0) {
                    writer.property("hasMore", hasMore);
                    writer.property("limit", pageSize);
                    writer.property("offset", offset);
                    writer.property("count", count);
                }
                writer.propertyName("links");
                writer.startArray();
                link(writer, "self", uri.getRequestURL().toString());
                if (hasMetadata) {
                    // Points at the metadata catalog under the context path, followed by the
                    // request's path info: path info /emp gives ^/metadata-catalog/emp, which is
                    // then resolved.
                    link(writer, "describedby", uri.resolveLocation("^/metadata-catalog" + uri.getPathInfo()));
                }
                if (editable) {
                    link(writer, "edit", uri.getRequestURL().toString());
                }
                // Paging links: first always, prev only past offset 0, next only when hasMore.
                // With pageSize 25 and offset 30, prev is offset 5 and next is 55. With offset 10,
                // prev is clamped to offset 0.
                if (pageSize > 0) {
                    final String base = uri.getRequestURL().toString();
                    link(writer, "first", base);
                    if (offset > 0) {
                        link(writer, "prev", base + "?offset=" + Math.max(0, offset - pageSize));
                    }
                    if (hasMore) {
                        link(writer, "next", base + "?offset=" + (offset + pageSize));
                    }
                }
                writer.endArray();
                writer.endObject();
                writer.flush();
            } catch (final SQLException e) {
                // Row reads can fail after part of the JSON has already been written to the output
                // stream. The SQLException is converted for the servlet layer.
                throw JDBCServletResponseExceptions.handle(e);
            }
        }
    }

    private final class Item implements JDBCItemResource {
        private final ItemFilter filter;
        private final String parent;

        Item(final ItemFilter filter, final String parent) {
            this.filter = filter;
            this.parent = parent;
        }

        @Override
        public void generate(final HttpServletRequest request, final HttpServletResponse response, final ResultSet rs)
                throws IOException {
            final UriRequest uri = UriRequest.uriRequest(request);
            try {
                // With no row, the method throws NotFoundException before a content type or writer
                // is touched, so nothing is written.
                if (!rs.next()) {
                    throw new NotFoundException();
                }
                final Map<String, Object> values = columns(rs);
                final List<Pair<String, String>> links = filter.links(uri, values);
                // A row the filter rejects is treated the same as a missing row.
                if (links == null) {
                    throw new NotFoundException();
                }
                // Link order is self, then collection when a parent was given, then the filter's
                // own links. The parent location is resolved like any other link in the links
                // helper.
                final List<Pair<String, String>> all = new ArrayList<>();
                all.add(Pair.pair("self", uri.getRequestURL().toString()));
                if (parent != null) {
                    all.add(Pair.pair("collection", parent));
                }
                all.addAll(links);
                response.setContentType(ContentTypes.JSON.mediaType());
                final JSONWriter writer = json.jsonWriter(response.getOutputStream());
                writeItem(new JSONAbstractWriterPlugin.Context(writer, dependencies), uri, values, all);
                writer.flush();
            } catch (final SQLException e) {
                throw JDBCServletResponseExceptions.handle(e);
            }
        }
    }
}
