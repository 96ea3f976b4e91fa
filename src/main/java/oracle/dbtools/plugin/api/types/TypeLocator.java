package oracle.dbtools.plugin.api.types;

import java.util.Set;

/**
 * Locates the registered types that match a qualifier.
 */
public interface TypeLocator {
    /**
     * Select the registered types that match a qualifier
     * @param <T> the service type
     * @param qualifier the qualifier
     * @return the matching types, in priority order
     */
    <T> Set<TypeReflection<? extends T>> selectType(TypeQualifier<T> qualifier);
}
