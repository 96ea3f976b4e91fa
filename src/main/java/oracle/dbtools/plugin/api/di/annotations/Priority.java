package oracle.dbtools.plugin.api.di.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Orders the providers of a service when all of them are injected. Providers in a lower
 * {@link #ring()} come first; within a ring a higher {@link #value()} comes first.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Priority {
    /**
     * The priority within the ring, higher values are ordered first
     * @return the priority
     */
    int value();

    /**
     * The ring, lower rings are ordered first
     * @return the ring
     */
    int ring() default 0;
}
