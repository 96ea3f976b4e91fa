package oracle.dbtools.rest.resource.pagination.impl;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.plugin.api.pagination.PaginationContext;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.plugin.api.pagination.PaginationState;

/**
 * The page a request asks for, as {@link PaginationProvider#startPagination} starts it. The
 * {@link PaginationState} type declares no members and no other type reads one, so
 * the state keeps nothing.
 */
final class PaginationStateImpl implements PaginationState {
    /**
     * The arguments are not stored, so every instance is alike whatever it is given.
     */
    PaginationStateImpl(final HttpServletRequest request, final PaginationContext ctx, final long maximumLimit,
            final PaginationMetadata pagination) {
    }
}
