package oracle.dbtools.plugin.api.di;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import oracle.dbtools.plugin.api.types.TypeDependencyNotAvailableException;
import oracle.dbtools.plugin.api.types.TypeQualifier;

/**
 * An immutable set of instances, each bound under a {@link TypeQualifier}.
 */
public final class Instances implements InstanceLocator {
    private final List<QualifiedInstance<?>> instances;

    private Instances(List<QualifiedInstance<?>> instances) {
        // The builder passes a fresh copy, so this view cannot change after construction.
        this.instances = Collections.unmodifiableList(instances);
    }

    /**
     * A builder of a new set
     * @return the builder
     */
    public static Builder builder() {
        return new Builder(new ArrayList<>());
    }

    /**
     * A builder seeded with these instances
     * @return the builder
     */
    public Builder modify() {
        // The copy lets the new builder change freely without affecting this set.
        return new Builder(new ArrayList<>(instances));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> InstanceProvider<T> select(TypeQualifier<T> qualifier) {
        List<T> matches = new ArrayList<>();
        for (QualifiedInstance<?> instance : instances) {
            // Matches keep binding order, so get() returns the earliest bound match.
            if (qualifier.matches(instance.qualifier().type(), instance.qualifier().name())) {
                // The unchecked cast relies on the qualifier matching only bindings whose type
                // fits T.
                matches.add((T) instance.get());
            }
        }
        return provider(qualifier, matches);
    }

    /**
     * The instances assignable to a type, with their qualifiers
     * @param <T> the type
     * @param type the type
     * @return the qualified instances
     */
    @SuppressWarnings("unchecked")
    public <T> List<QualifiedInstance<T>> qualifiedInstances(Class<T> type) {
        List<QualifiedInstance<T>> matches = new ArrayList<>();
        for (QualifiedInstance<?> instance : instances) {
            // Matching uses the bound qualifier type, not the instance's runtime class, and
            // ignores the name.
            if (type.isAssignableFrom(instance.qualifier().type())) {
                matches.add((QualifiedInstance<T>) instance);
            }
        }
        return matches;
    }

    /**
     * An {@link InstanceProvider} over a list of instances
     * @param <T> the type
     * @param qualifier what was selected, for error messages
     * @param matches the instances
     * @return the provider
     */
    public static <T> InstanceProvider<T> provider(TypeQualifier<T> qualifier, List<T> matches) {
        return new InstanceProvider<T>() {
            @Override
            public Iterator<T> iterator() {
                return matches.iterator();
            }

            @Override
            public boolean isAvailable() {
                return !matches.isEmpty();
            }

            @Override
            public T get() {
                if (matches.isEmpty()) {
                    // An empty selection fails only here. Check isAvailable() first to avoid the
                    // exception.
                    throw new TypeDependencyNotAvailableException("Not available: " + qualifier,
                            new NoSuchElementException());
                }
                return matches.get(0);
            }
        };
    }

    /**
     * An instance with the qualifier it is bound under
     * @param <T> the type
     */
    public static final class QualifiedInstance<T> {
        private final TypeQualifier<T> qualifier;
        private final T instance;

        QualifiedInstance(TypeQualifier<T> qualifier, T instance) {
            this.qualifier = qualifier;
            this.instance = instance;
        }

        /**
         * The qualifier
         * @return the qualifier
         */
        public TypeQualifier<T> qualifier() {
            return qualifier;
        }

        /**
         * The instance
         * @return the instance
         */
        public T get() {
            return instance;
        }
    }

    /**
     * Builds a set of instances
     */
    public static final class Builder {
        private final List<QualifiedInstance<?>> instances;

        Builder(List<QualifiedInstance<?>> instances) {
            this.instances = instances;
        }

        /**
         * Bind an instance under a type, replacing what is bound under that type
         * @param <T> the type
         * @param type the type
         * @param instance the instance
         * @return this builder
         */
        public <T> Builder set(Class<T> type, T instance) {
            return set(TypeQualifier.provides(type), instance);
        }

        /**
         * Bind an instance under a qualifier, replacing what is bound under that qualifier
         * @param <T> the type
         * @param qualifier the qualifier
         * @param instance the instance
         * @return this builder
         */
        public <T> Builder set(TypeQualifier<T> qualifier, T instance) {
            // Every binding with an equal qualifier is removed and the new one is appended at the
            // end. This can change which instance get() returns for a broader selection.
            instances.removeIf(existing -> existing.qualifier().equals(qualifier));
            return add(qualifier, instance);
        }

        /**
         * Add an instance under a type, beside what is bound under that type
         * @param <T> the type
         * @param type the type
         * @param instance the instance
         * @return this builder
         */
        public <T> Builder add(Class<T> type, T instance) {
            return add(TypeQualifier.provides(type), instance);
        }

        /**
         * Add an instance under a qualifier, beside what is bound under that qualifier
         * @param <T> the type
         * @param qualifier the qualifier
         * @param instance the instance
         * @return this builder
         */
        public <T> Builder add(TypeQualifier<T> qualifier, T instance) {
            // Duplicates are kept; select returns them all in the order they were added.
            instances.add(new QualifiedInstance<>(qualifier, instance));
            return this;
        }

        /**
         * The instances
         * @return the instances
         */
        public Instances build() {
            // Copying lets the builder keep being changed after build without altering the built
            // set.
            return new Instances(new ArrayList<>(instances));
        }
    }
}
