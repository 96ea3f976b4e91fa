/*
 * Stand-in for the GraalVM polyglot API's HostAccess (the engine runs on Mozilla Rhino, see Context):
 * the policy of which members of host (Java) objects a script may use. EXPLICIT allows the public
 * methods annotated with HostAccess.Export, and nothing else.
 */
package org.graalvm.polyglot;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.function.Predicate;

public final class HostAccess {
    /** Only the public methods annotated with {@link Export} are accessible. */
    public static final HostAccess EXPLICIT = new HostAccess(m -> m.isAnnotationPresent(Export.class));

    private final Predicate<Method> allowed;

    private HostAccess(final Predicate<Method> allowed) {
        this.allowed = allowed;
    }

    /**
     * Only methods are checked, so exported fields and constructors stay hidden from scripts,
     * unlike GraalVM's EXPLICIT.
     */
    boolean allows(final Method method) {
        return Modifier.isPublic(method.getModifiers()) && Modifier.isPublic(method.getDeclaringClass().getModifiers())
                && allowed.test(method);
    }

    /** Marks a host member that scripts may use under {@link #EXPLICIT}. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ ElementType.METHOD, ElementType.FIELD, ElementType.CONSTRUCTOR })
    public @interface Export {
    }
}
