/*
 * Checks how ApplicationContext builds objects from annotated classes: the order of a priority
 * list, a named value, an optional dependency and a required dependency that is missing. It also
 * checks how child scopes share or own instances. context() registers every type and sets the
 * "greeting" value, and each test builds a fresh context and closes it with try-with-resources.
 * The Step classes feed the ordering check. Shared and PerScope feed the scope checks.
 */
package oracle.dbtools.common.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import org.junit.jupiter.api.Test;

import oracle.dbtools.common.di.MissingDependencyException;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeQualifier;

class ApplicationContextTest {
    interface Step {
    }

    /**
     * The ring is compared first: Late is in ring 1, so it comes after both ring-0 steps even
     * though its value of 5 is larger than Middle's 1.
     */
    @Provides(Step.class) @Priority(ring = 1, value = 5) static class Late implements Step {
    }

    /**
     * Within ring 0 the test expects the larger value first, so First (9) comes before Middle (1).
     */
    @Provides(Step.class) @Priority(ring = 0, value = 1) static class Middle implements Step {
    }

    @Provides(Step.class) @Priority(ring = 0, value = 9) static class First implements Step {
    }

    /**
     * ApplicationScoped makes one instance for the whole context, so both request scopes below get
     * the same Shared object.
     */
    @Provides @ApplicationScoped static class Shared {
    }

    /**
     * With no scope annotation, one instance is made per Services scope and reused inside it. It
     * is closed when that scope closes, which sets closed.
     */
    @Provides static class PerScope implements AutoCloseable {
        final Shared shared;
        final List<Step> steps;
        final String greeting;
        final Runnable missing;
        boolean closed;

        @Inject
        PerScope(Shared shared, Iterable<Step> steps, @Named("greeting") String greeting, @Optional Runnable missing) {
            this.shared = shared;
            this.steps = new ArrayList<>();
            steps.forEach(this.steps::add);
            this.greeting = greeting;
            this.missing = missing;
        }

        @Override
        public void close() {
            closed = true;
        }
    }

    /**
     * No registered type provides Runnable and this parameter is not marked Optional, so acquiring
     * NeedsRunnable throws MissingDependencyException.
     */
    @Provides static class NeedsRunnable {
        @Inject
        NeedsRunnable(Runnable required) {
        }
    }

    private static ApplicationContext context() {
        List<Class<?>> types = List.of(Late.class, Middle.class, First.class, Shared.class, PerScope.class, NeedsRunnable.class);
        // Only this value satisfies PerScope's @Named("greeting") String parameter.
        return ApplicationContext.builder().types(types)
                .configure(scope -> scope.set(TypeQualifier.named(String.class, "greeting"), "hello")).build();
    }

    @Test
    void injectsByPriorityNameAndOptionality() {
        try (ApplicationContext app = context()) {
            PerScope perScope = app.services().acquire(PerScope.class);
            assertEquals(List.of(First.class, Middle.class, Late.class),
                    perScope.steps.stream().map(Object::getClass).toList());
            assertEquals("hello", perScope.greeting);
            // The Optional Runnable has no provider, so it is injected as null and no exception is
            // thrown.
            assertNull(perScope.missing);
            assertThrows(MissingDependencyException.class, () -> app.services().acquire(NeedsRunnable.class));
        }
    }

    @Test
    void scopesShareApplicationSingletonsAndCloseTheirOwnInstances() {
        try (ApplicationContext app = context()) {
            PerScope first;
            // modify().build(name) makes a child scope. Closing it at the end of this try closes
            // the PerScope it created, and the next assertion checks that.
            try (Services request = app.services().modify().build("request 1")) {
                first = request.acquire(PerScope.class);
                assertSame(first, request.acquire(PerScope.class));
            }
            assertTrue(first.closed);
            try (Services request = app.services().modify().build("request 2")) {
                PerScope second = request.acquire(PerScope.class);
                assertNotSame(first, second);
                assertSame(first.shared, second.shared);
            }
        }
    }
}
