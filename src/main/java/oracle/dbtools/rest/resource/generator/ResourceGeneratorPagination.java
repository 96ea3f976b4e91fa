package oracle.dbtools.rest.resource.generator;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import oracle.dbtools.plugin.api.pagination.PaginationStrategy;

/**
 * How the {@link ResourceGenerator} it annotates paginates its results.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ResourceGeneratorPagination {
    /**
     * @return the pagination strategy
     */
    PaginationStrategy value();
}
