/*
 * Stand-in for the document store library (see OracleDatabaseImpl): distinct values and the
 * count and size of the documents a filter selects.
 */
package oracle.soda.rdbms.impl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.jdbc.driver.json.tree.JsonTree;
import oracle.json.common.DistinctValue;
import oracle.json.parser.ExternalOperatorProvider;
import oracle.json.util.Pair;
import oracle.soda.OracleDocument;
import oracle.soda.OracleException;
import oracle.sql.json.OracleJsonDatum;
import oracle.sql.json.OracleJsonValue;

public class CollectionAggregationImpl {

    /**
     * An iterator over results that holds resources until closed.
     */
    public interface CloseableIterator<T> extends Iterator<T>, AutoCloseable {
        @Override
        void close();
    }

    private final OracleCollectionImpl coll;

    public CollectionAggregationImpl(OracleCollectionImpl coll) {
        this.coll = coll;
    }

    private List<OracleCollectionImpl.Row> rows(OracleDocument filter, ExternalOperatorProvider provider)
        throws OracleException {
        OracleOperationBuilderImpl builder = (OracleOperationBuilderImpl) coll.find();
        if (provider != null) {
            builder.provider(provider);
        }
        if (filter != null) {
            builder.filter(filter);
        }
        return builder.selected();
    }

    /**
     * The distinct values at a path, an array's items counted one by one, in the order first met.
     */
    private List<OracleJsonValue> values(String path, OracleDocument filter, ExternalOperatorProvider provider)
        throws OracleException {
        List<OracleJsonValue> distinct = new ArrayList<>();
        for (OracleCollectionImpl.Row row : rows(filter, provider)) {
            for (OracleJsonValue v : QueryByExample.resolve(row.value(), path)) {
                List<OracleJsonValue> items = v.getOracleJsonType() == OracleJsonValue.OracleJsonType.ARRAY
                    ? v.asJsonArray() : List.of(v);
                for (OracleJsonValue item : items) {
                    boolean seen = false;
                    for (OracleJsonValue d : distinct) {
                        if (QueryByExample.same(d, item)) {
                            seen = true;
                            break;
                        }
                    }
                    if (!seen) {
                        distinct.add(item);
                    }
                }
            }
        }
        return distinct;
    }

    public List<DistinctValue> distinct(String path, OracleDocument filter) throws OracleException {
        List<DistinctValue> out = new ArrayList<>();
        for (OracleJsonValue v : values(path, filter, null)) {
            out.add(new DistinctValue(v));
        }
        return out;
    }

    /**
     * The distinct values as binary JSON values (OracleJsonDatum).
     */
    public <T> CloseableIterator<T> distinctStrict(String path, OracleDocument filter, Class<T> type,
                                                   ExternalOperatorProvider provider, boolean strict)
        throws OracleException {
        if (type != OracleJsonDatum.class) {
            throw new OracleException("distinct values come as " + OracleJsonDatum.class.getName());
        }
        Iterator<OracleJsonValue> it = values(path, filter, provider).iterator();
        return new CloseableIterator<T>() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public T next() {
                return type.cast(new OracleJsonDatum(JsonTree.encode(it.next())));
            }

            @Override
            public void close() {
            }
        };
    }

    /**
     * The number of documents the filter selects and the bytes of their content.
     */
    public Pair<Long, Long> summarize(OracleDocument filter) throws OracleException {
        long count = 0;
        long size = 0;
        for (OracleCollectionImpl.Row row : rows(filter, null)) {
            count++;
            size += row.image == null ? 0 : row.image.length;
        }
        return new Pair<>(count, size);
    }
}
