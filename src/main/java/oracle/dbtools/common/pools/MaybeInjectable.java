package oracle.dbtools.common.pools;

import java.sql.Connection;
import java.util.Set;

import oracle.dbtools.plugin.api.types.TypeQualifier;

/**
 * A kind of mapping target that may hand a {@link Connection} to the request scope, and under
 * which qualifiers it does so.
 */
public interface MaybeInjectable {
    /**
     * Whether a request mapped to this kind of target is given a connection
     * @return true when a connection is injected
     */
    boolean injectsConnection();

    /**
     * The qualifiers the injected connection is bound under
     * @return the qualifiers, empty when no connection is injected
     */
    Set<TypeQualifier<Connection>> injectionConstraints();
}
