/*
 * Rewrites SQL statements so the database returns one page of rows, and works out the bind values
 * for that page from the request. A pagination context comes from a request attribute or, failing
 * that, from the offset, page and limit query parameters, and limit() caps the page size at the
 * configured maximum. paginate wraps the query in one of three SQL shapes picked by the
 * PaginationSyntax and declares the implicit parameters; paginationParameters then supplies their
 * values, asking for one row beyond the limit. The maximum and the syntax are fixed when the
 * instance is built, so it keeps no per-request state.
 */
package oracle.dbtools.rest.resource.pagination.impl;

import jakarta.inject.Inject;

import java.sql.Connection;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.common.util.Template;
import oracle.dbtools.http.HttpMethod;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.Translatable;
import oracle.dbtools.plugin.api.pagination.Pagination;
import oracle.dbtools.plugin.api.pagination.PaginationContext;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.plugin.api.pagination.PaginationState;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.rest.requests.ImplicitParameter;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMessages;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameter;
import oracle.dbtools.rest.resource.pagination.jdbc.JDBCPagination;
import oracle.dbtools.rest.resource.pagination.jdbc.PaginationSyntax;

@Provides({ JDBCPagination.class, Pagination.class })
public class PaginationProvider implements JDBCPagination {

    // Upper bound on the page size: limit() clamps both client-requested and metadata limits to
    // this value.
    private final long maximumLimit;
    private final PaginationSyntax paginationSyntax;

    public PaginationProvider(long maximumLimit) {
        // Defaults to the row_number() wrapper, the only syntax that also declares the page and
        // fetch parameters.
        this(maximumLimit, PaginationSyntax.ROW_NUMBER_WITH_ORDER);
    }

    public PaginationProvider(long maximumLimit, PaginationSyntax paginationSyntax) {
        this.maximumLimit = maximumLimit;
        this.paginationSyntax = paginationSyntax;
    }

    @Inject
    PaginationProvider(SecureConfiguration conf, @Optional Connection conn) {
        // The connection may be absent, and the syntax is whatever PaginationSyntax.from derives
        // from it.
        this(maximumLimit(conf), paginationSyntax(conn));
    }

    @Override
    public boolean ignore(String name) {
        // Matches the column name that the row_number() wrapper gives its computed row number, so
        // that column can be skipped.
        return IMPLICIT_ROW_NUMBER_COLUMN.equals(name);
    }

    public long maximumLimit() {
        return maximumLimit;
    }

    @Override
    public Statement paginate(Statement stmt, PaginationMetadata metadata) {
        // The query is left untouched for the NONE and RESULT_SET_PAGINATION strategies, or when
        // the author already placed the implicit paging binds in the SQL. This avoids wrapping it
        // a second time.
        if (PaginationStrategy.NONE != metadata.type() && PaginationStrategy.RESULT_SET_PAGINATION != metadata.type() && !hasManualPaginationInQuery(stmt, metadata.type())) {
            Statement.Builder builder = stmt.modify();

            // Each branch wraps the original query text between a prefix and a suffix and declares
            // the binds those fragments name. A syntax outside these three yields a rebuilt
            // statement with no wrapper.
            if (paginationSyntax == PaginationSyntax.LIMIT) {
                builder.prepend(LIMIT_PAGINATE_PREFIX);
                builder.append(LIMIT_PAGINATE_SUFFIX);
                ROW_OFFSET.add(builder);
                ROW_COUNT.add(builder);
                
            } else if (paginationSyntax == PaginationSyntax.LIMIT_WITH_OFFSET) {
                builder.prepend(LIMIT_PAGINATE_PREFIX);
                builder.append(LIMIT_WITH_OFFSET_PAGINATE_SUFFIX);
                ROW_OFFSET.add(builder);
                ROW_COUNT.add(builder);

            } else if (paginationSyntax == PaginationSyntax.ROW_NUMBER_WITH_ORDER) {
                builder.prepend(AUTO_PAGINATE_PREFIX);
                builder.append(AUTO_PAGINATE_SUFFIX);

                // Only the page-offset strategy needs the page number declared; the other binds
                // are declared for both strategies.
                if (PaginationStrategy.PAGE_OFFSET == metadata.type()) {
                    PAGE_OFFSET.add(builder);
                }

                FETCH_OFFSET.add(builder);
                FETCH_SIZE.add(builder);
                PAGE_SIZE.add(builder);
                ROW_OFFSET.add(builder);
                ROW_COUNT.add(builder);
            }

            return (Statement) builder.build();
        }

        return stmt;
    }

    private boolean hasManualPaginationInQuery(Statement stmt, PaginationStrategy strategy) {
        // Counts as manual only when a complete pair of binds is present. For example, row_offset
        // without row_count still gets wrapped.
        if (PaginationStrategy.ITEM_OFFSET == strategy) {
            return (ImplicitParameter.ROW_OFFSET.usedIn(stmt) && ImplicitParameter.ROW_COUNT.usedIn(stmt)) || (ImplicitParameter.FETCH_OFFSET.usedIn(stmt) && ImplicitParameter.FETCH_SIZE.usedIn(stmt));
        } else {
            // Any strategy other than ITEM_OFFSET or PAGE_OFFSET always reports false here.
            return PaginationStrategy.PAGE_OFFSET == strategy && ImplicitParameter.PAGE_OFFSET.usedIn(stmt) && ImplicitParameter.PAGE_SIZE.usedIn(stmt);
        }
    }

    @Override
    public Map<String, Object> paginationParameters(PaginationMetadata metadata, HttpServletRequest request) {
        // A LinkedHashMap keeps the binds in the order they are added.
        Map<String, Object> params = new LinkedHashMap<>();

        PaginationContext ctx = paginationContext(metadata, request);

        // The limit is already clamped here, so every bind below is bounded by maximumLimit plus a
        // small constant.
        long limit = limit(ctx, metadata, maximumLimit());

        // With no context the request has no paging input, so a paginated query gets its first
        // page. With limit 25 it binds page 0, row_offset 1, row_count 26, fetch_offset 0, and
        // page and fetch size 26.
        if (ctx == null) {
            switch (metadata.type()) {
                case NONE:
                    // For NONE, a non-positive limit means no "limit" entry at all.
                    if (limit > 0) {
                        params.put("limit", limit);
                    }
                    break;
                default:
                    PAGE_OFFSET.bind(params, 0L);
                    ROW_OFFSET.bind(params, 1L);
                    PAGE_SIZE.bind(params, limit + 1);
                    // rowCount(0, limit + 1) gives 1 + (limit + 1) - 1, which is limit + 1.
                    ROW_COUNT.bind(params, rowCount(0L, limit + 1));
                    FETCH_OFFSET.bind(params, 0L);
                    FETCH_SIZE.bind(params, limit + 1);
            }
        } else {
            switch (metadata.type()) {
                case NONE:
                    // Unlike the no-context case, the limit is stored even when it is not
                    // positive. offset and page are only added when the client sent them, since
                    // absent values are -1.
                    params.put("limit", limit);

                    if (ctx.itemOffset() >= 0) {
                        params.put("offset", ctx.itemOffset());
                    }

                    if (ctx.pageOffset() >= 0) {
                        params.put("page", ctx.pageOffset());
                    }
                    
                    break;
                case PAGE_OFFSET:
                    PAGE_OFFSET.bind(params, ctx.pageOffset());
                    // Page 2 with limit 25 gives row_offset 51 and row_count 76.
                    ROW_OFFSET.bind(params, rowOffset(ctx.pageOffset(), limit));
                    PAGE_SIZE.bind(params, limit + 1);
                    // Rows are numbered from 1, so the window for page p of size s runs from 1 +
                    // p*s to p*s + s. With one extra row added to the end, page 0 and limit 25
                    // give rows 1 through 26.
                    ROW_COUNT.bind(params, rowCount(ctx.pageOffset(), limit) + 1);
                    // The fetch offset is zero-based: page 2 with limit 25 skips 50 rows and then
                    // fetches 26.
                    FETCH_OFFSET.bind(params, rowOffset(ctx.pageOffset(), limit) - 1);
                    FETCH_SIZE.bind(params, limit + 1);
                    break;
                case ITEM_OFFSET:
                    // The item offset is zero-based, while row numbers start at 1. Offset 10 with
                    // limit 25 binds row_offset 11, row_count 37, fetch_offset 10 and fetch_size
                    // 26.
                    ROW_OFFSET.bind(params, ctx.itemOffset() + 1);
                    ROW_COUNT.bind(params, ctx.itemOffset() + 1 + limit + 1);
                    PAGE_SIZE.bind(params, limit + 1);
                    FETCH_OFFSET.bind(params, ctx.itemOffset());
                    FETCH_SIZE.bind(params, limit + 1);
                    break;
                default:
                    // A context taken from the request attribute can reach here with a strategy
                    // other than NONE, PAGE_OFFSET or ITEM_OFFSET; such requests are rejected.
                    throw new BadRequestException();
            }
        }

        return params;
    }

    @Override
    public PaginationState startPagination(HttpServletRequest request, PaginationMetadata pagination) {
        PaginationContext ctx = paginationContext(pagination, request);

        // Paging input on a resource declared as not paginated is rejected with a reason that
        // names the query string.
        if (PaginationStrategy.NOT_PAGINATED == pagination.type() && ctx != null) {
            throw new BadRequestException(Reason.reason("query.string", NOT_PAGINATED));
        }

        return new PaginationStateImpl(request, ctx, maximumLimit(), pagination);
    }

    @Override
    public PaginationSyntax syntax() {
        return paginationSyntax;
    }

    private PaginationContext paginationContext(PaginationMetadata metadata, HttpServletRequest request) {
        // A context stored on the request under the PaginationContext class name takes precedence
        // over the query-string parameters.
        PaginationContext ctx = (PaginationContext) request.getAttribute(PAGINATION_CONTEXT_ATTR);
        return ctx != null ? ctx : queryPaginationContext(metadata, request);
    }

    private QueryPaginationContext queryPaginationContext(PaginationMetadata metadata, HttpServletRequest request) {
        // A query-string context is only built for read methods on paginated strategies, and only
        // when at least one paging field is present. Otherwise the result is null, which callers
        // treat as "first page".
        if (HttpMethod.isRead(request.getMethod()) && PaginationStrategy.paginated(metadata.type()) && hasPaginationParameter(request)) {
            return new QueryPaginationContext(getPaginationParameter(request, "offset"),  getPaginationParameter(request, "page"),  getPaginationParameter(request, "limit"));
        } else {
            return null;
        }
    }

    private boolean hasPaginationParameter(HttpServletRequest request) {
        for (String parameter : PaginationContext.QUERY_FIELDS) {
            if (request.getParameter(parameter) != null) {
                return true;
            }
        }

        return false;
    }

    private long getPaginationParameter(HttpServletRequest request, String name) {
        // -1 marks a parameter as absent. limit(), offset() and the NONE branch all test for it.
        long value = -1;
        
        String text = request.getParameter(name);

        if (!NullOrEmpty.nullOrEmpty(text)) {
            // Non-numeric text is handled by PrimitiveTypes.valueOf, not caught here.
            value = (Long) PrimitiveTypes.valueOf(text, Long.class, true);
        }

        return value;
    }

    private long rowCount(long pageOffset, long itemsPerPage) {
        long rowOffset = rowOffset(pageOffset, itemsPerPage);
        // This is the last row number of the page, inclusive. Page 0 with 25 items gives 1 + 25 -
        // 1 = 25.
        long rowCount = rowOffset + itemsPerPage - 1;

        return rowCount;
    }

    private long rowOffset(long pageOffset, long itemsPerPage) {
        // Row numbers are one-based: page 3 of 10 starts at row 31.
        return 1 + (pageOffset * itemsPerPage);
    }

    static long limit(PaginationContext ctx, PaginationMetadata pagination, long maximumLimit) {
        long limit = -1;

        if (ctx != null) {
            limit = ctx.limit();
        }

        // A negative context limit (-1 when the limit parameter was absent) falls back to the
        // metadata's limit.
        if (limit < 0) {
            limit = pagination.limit();
        }

        if (limit > maximumLimit) {
            limit = maximumLimit;
        }

        return limit;
    }

    static long offset(PaginationContext ctx, PaginationMetadata pagination, long maximumLimit) {
        long offset = 0;

        if (ctx != null) {
            // The item offset wins when both are given; otherwise the page offset is scaled by the
            // clamped limit, so page 4 with limit 25 gives offset 100. No context gives 0.
            if (ctx.itemOffset() != -1) {
                offset = ctx.itemOffset();
            } else if (ctx.pageOffset() != -1) {
                long limit = limit(ctx, pagination, maximumLimit);

                offset = ctx.pageOffset() * limit;
            }
        }

        return offset;
    }

    private static final String encode(String sqlWithImplicitRowNumber) {
        // Fills the "rn" template name with IMPLICIT_ROW_NUMBER_COLUMN, so the wrappers and
        // ignore() use the same column name.
        Template t = new Template(sqlWithImplicitRowNumber);
        return t.encode("rn", IMPLICIT_ROW_NUMBER_COLUMN);

    }

  private static long maximumLimit(SecureConfiguration conf) {
    // Lookup order is misc.pagination.maxRows, then jdbc.maxRows, then the default of 10000.
    String text = conf.get(MAX_ITEMS_PER_PAGE_PROP);

    if (text == null) {
      text = conf.get("jdbc.maxRows");
    }

    if (text == null) {
      text = MAX_ITEMS_PER_PAGE;
    }

    return (Long) PrimitiveTypes.valueOf(text, Long.class);
  }

    private static PaginationSyntax paginationSyntax(Connection conn) {
        return PaginationSyntax.from(conn);
    }

    // An immutable snapshot of the three query parameters, where -1 means not supplied. modify()
    // returns a builder seeded with the current values, and build() creates a new instance,
    // leaving this one unchanged.
    private static class QueryPaginationContext implements PaginationContext {

        private final long itemOffset;
	private final long pageOffset;
        private final long limit;

        private QueryPaginationContext(long itemOffset, long pageOffset, long limit) {
            this.itemOffset = itemOffset;
	    this.pageOffset = pageOffset;
            this.limit = limit;
        }

        @Override
        public long itemOffset() {
            return itemOffset;
        }

        @Override
        public long limit() {
            return limit;
        }

        @Override
        public Builder modify() {
            return new Builder(itemOffset, pageOffset, limit);
        }

	@Override
        public long pageOffset() {
            return pageOffset;
        }        

        /**
         * A mutable copy used only to derive a changed context. Each setter returns this, so calls
         * can be chained before build().
         */
        private static class Builder implements PaginationContext.Builder {

            private long itemOffset;
	    private long pageOffset;
            private long limit;

            private Builder(long itemOffset, long pageOffset, long limit) {
                this.itemOffset = itemOffset;
		this.pageOffset = pageOffset;
                this.limit = limit;
            }

            public PaginationContext build() {
                return new QueryPaginationContext(itemOffset, pageOffset, limit);
            }

            public PaginationContext.Builder itemOffset(long itemOffset) {
                this.itemOffset = itemOffset;
                return this;
            }

            public PaginationContext.Builder limit(long limit) {
                this.limit = limit;
                return this;
            }

            public PaginationContext.Builder pageOffset(long pageOffset) {
                this.pageOffset = pageOffset;
                return this;
            }
        }
    }

    // encode runs during static initialisation, before the line that declares
    // IMPLICIT_ROW_NUMBER_COLUMN. That works because the column name is a compile-time constant
    // and is inlined. The outer filter keeps rows whose number lies between row_offset and
    // row_count inclusive.
    private static final String AUTO_PAGINATE_PREFIX = encode("select * from (\nselect q_.* , row_number() over (order by 1) {rn} from (\n"); 
    private static final String AUTO_PAGINATE_SUFFIX = encode("\n) q_\n) \nwhere {rn} between :row_offset and :row_count");

    private static final ResourceGeneratorParameter FETCH_OFFSET = ImplicitParameter.FETCH_OFFSET.asParameter();
    private static final ResourceGeneratorParameter FETCH_SIZE = ImplicitParameter.FETCH_SIZE.asParameter();
    public static final String IMPLICIT_ROW_NUMBER_COLUMN = "RN___";
    public static final String IMPLICIT_SCN_COLUMN = "CURRENT_SCN___";

    // Both LIMIT syntaxes share this prefix and differ only in the order of the two binds in their
    // suffix.
    private static final String LIMIT_PAGINATE_PREFIX = encode("select ords_limit_paginated.* from (\n");
    private static final String LIMIT_PAGINATE_SUFFIX = encode("\n) ords_limit_paginated limit :row_offset, :row_count");
    private static final String LIMIT_WITH_OFFSET_PAGINATE_SUFFIX = encode("\n) ords_limit_paginated limit :row_count offset :row_offset");

    // Used when neither configuration property is set; it is parsed back into a long by
    // maximumLimit(SecureConfiguration).
    private static final String MAX_ITEMS_PER_PAGE = Integer.toString(10000);

    private static final String MAX_ITEMS_PER_PAGE_PROP = "misc.pagination.maxRows";

    private static final Translatable NOT_PAGINATED = new TranslatableMessage(ResourceGeneratorMessages.class, "ResourceNotPaginated", "");

    private static final ResourceGeneratorParameter PAGE_OFFSET = ImplicitParameter.PAGE_OFFSET.asParameter();

    private static final ResourceGeneratorParameter PAGE_SIZE = ImplicitParameter.PAGE_SIZE.asParameter();
  
    // This is the request attribute key that paginationContext reads first.
    private static final String PAGINATION_CONTEXT_ATTR = PaginationContext.class.getName();

  
    private static final ResourceGeneratorParameter ROW_COUNT = ImplicitParameter.ROW_COUNT.asParameter();

    private static final ResourceGeneratorParameter ROW_OFFSET = ImplicitParameter.ROW_OFFSET.asParameter();
}
