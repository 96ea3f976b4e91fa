package oracle.dbtools.plugin.api.di.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a type that the dependency injection container may instantiate. The {@link #value()} lists
 * the services the type is published as; when empty the type is published as itself and as every
 * type it extends or implements.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Provides {
    /**
     * The services provided by the annotated type
     * @return the provided service types, or an empty array to publish every super type
     */
    Class<?>[] value() default {};
}
