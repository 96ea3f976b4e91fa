/*
 * Moves the pagination query parameters out of a request into a PaginationContext request
 * attribute, and can put them back. modify reads page, offset and limit from the incoming request
 * and strips every pagination query field from a copy. It then stores the built context under the
 * attribute key, and revert reads that attribute to rebuild the query parameters. hasPagination
 * tells whether modify has anything to move, and withoutPaginationFields does the same stripping
 * on a path string.
 */
package oracle.dbtools.http.resource.pagination.impl;

import jakarta.inject.Inject;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.Translatables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.common.util.QueryString;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.resource.pagination.PaginatedRequests;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.http.servlet.HttpServletRequestBuilder;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.pagination.PaginationContext;

@Provides
public class PaginatedRequestsProvider implements PaginatedRequests {
  /**
   * Attribute key shared by modify, revert and paginationContext; it is the fully qualified name
   * of PaginationContext.
   */
  private final static String PAGINATION_CONTEXT_ATTR = PaginationContext.class.getName();

  /**
   * One Dependencies instance is handed to every context builder this provider creates.
   */
  private final PaginationContextImpl.Dependencies deps = new PaginationContextImpl.Dependencies();
  private final HttpRequests requests;

  @Inject
  public PaginatedRequestsProvider(HttpRequests requests) {
    this.requests = requests;
  }

  @Override
  public boolean hasPagination(HttpServletRequest request) {
    for (String field : PaginationContext.QUERY_FIELDS) {
      String value = request.getParameter(field);
      // An empty value still counts here, since only null means the parameter is absent.
      if (value != null) {
        return true;
      }
    }
    return false;
  }

  @Override
  public HttpServletRequest modify(HttpServletRequest request) {
    PaginationContext.Builder context = PaginationContextImpl.builder(deps);
    HttpServletRequestBuilder modified = requests.modify(request);

    // pagination parameters are moved from the query into the pagination context attribute
    for (String name : PaginationContext.QUERY_FIELDS) {
      modified.removeParameter(name);
    }

    // Values are read from the original request, not the copy, so the removal above does not hide
    // them; an absent or empty parameter gives -1.
    context.pageOffset(getPaginationParameter(request, "page"));
    context.itemOffset(getPaginationParameter(request, "offset"));
    context.limit(getPaginationParameter(request, "limit"));

    modified.addAttribute(PAGINATION_CONTEXT_ATTR, context.build());

    return modified.build();
  }

  @Override
  public HttpServletRequest revert(HttpServletRequest request) {
    PaginationContext ctx = paginationContext(request);
    // A request that never went through modify has no attribute and is returned as it is.
    if (ctx == null) {
      return request;
    }

    HttpServletRequestBuilder reverted = requests.modify(request);
    reverted.removeAttribute(PAGINATION_CONTEXT_ATTR);

    // page wins over offset, so if both are positive only page is restored; zero and -1 are not
    // written back, so offset=0 reverts to no offset parameter.
    if (ctx.pageOffset() > 0) {
      reverted.setParameter("page", Long.toString(ctx.pageOffset()));
    }
    else if (ctx.itemOffset() > 0) {
      reverted.setParameter("offset", Long.toString(ctx.itemOffset()));
    }
    if (ctx.limit() > 0) {
      reverted.setParameter("limit", Long.toString(ctx.limit()));
    }

    return reverted.build();
  }

  @Override
  public String withoutPaginationFields(String path) {
    QueryString qs = QueryString.parse(path);
    for (String name : PaginationContext.QUERY_FIELDS) {
      // remove returns a new QueryString, so the result is reassigned on each pass.
      qs = qs.remove(name);
    }
    return qs.toString();
  }

  /**
   * Obtains the value of a pagination parameter ({@code page}, {@code offset} or {@code limit})
   */
  private long getPaginationParameter(HttpServletRequest request, String name) {
    long value = -1;

    String text = request.getParameter(name);
    if (!NullOrEmpty.nullOrEmpty(text)) {
      try {
        value = (long)PrimitiveTypes.valueOf(text, Long.class, true);
      } catch (IllegalArgumentException e) {
        throw new BadRequestException(
          Reason.reason(name, Translatables.notTranslatable("Invalid pagination parameter " + name + ". Value is outside the supported range."))
        );
      }
      // -1 passes and behaves exactly like an absent parameter, while anything lower is rejected:
      // "-5" fails here and "0" is returned as 0.
      if (value < -1) {
        throw new BadRequestException(
          Reason.reason(name, Translatables.notTranslatable("Invalid pagination parameter " + name))
        );
      }
    }

    return value;
  }

  /**
   * Obtains the {@code PaginationContext} attribute from the specified {@code request}.
   */
  private PaginationContext paginationContext(HttpServletRequest request) {
    PaginationContext ctx = (PaginationContext)request.getAttribute(PAGINATION_CONTEXT_ATTR);
    return ctx;
  }

}
