/*
 * Stand-in for the GraalVM polyglot API's Context: a JavaScript context that runs on Mozilla Rhino
 * (org.mozilla:rhino). Scripts run in Rhino's interpreter at its ES6 language level; host objects
 * handed to scripts show only the members the host access policy allows. As with a polyglot
 * context, a context is used by one thread at a time, and the promise jobs a call queues run before
 * the outermost call into the context returns.
 */
package org.graalvm.polyglot;

import java.util.function.Function;

import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Scriptable;

public final class Context {
    private static final String JS = "js";

    private final ContextFactory factory = new ContextFactory();
    private final HostAccess hostAccess;
    private final Scriptable scope;
    private int depth;

    private Context(final HostAccess hostAccess) {
        this.hostAccess = hostAccess;
        this.scope = call(cx -> cx.initStandardObjects());
    }

    /**
     * @param permittedLanguages the languages the context may run; only JavaScript ("js") is available
     * @return a builder of a context
     */
    public static Builder newBuilder(final String... permittedLanguages) {
        for (final String language : permittedLanguages) {
            if (!JS.equals(language)) {
                throw new IllegalArgumentException("A language with id '" + language + "' is not installed. Installed languages are: [js].");
            }
        }
        return new Builder();
    }

    /**
     * @param languageId the language, "js"
     * @return the global scope of the language: its members are the script's global variables
     */
    public Value getBindings(final String languageId) {
        checkLanguage(languageId);
        return new Value(this, scope);
    }

    /**
     * Runs a script in the global scope.
     * @param source the script
     * @return the value of the script's last statement
     */
    public Value eval(final Source source) {
        checkLanguage(source.getLanguage());
        return new Value(this, call(cx -> cx.evaluateString(scope, source.getCharacters(), source.getName(), 1, null)));
    }

    private static void checkLanguage(final String languageId) {
        if (!JS.equals(languageId)) {
            throw new IllegalArgumentException("A language with id '" + languageId + "' is not installed.");
        }
    }

    Scriptable scope() {
        return scope;
    }

    HostAccess hostAccess() {
        return hostAccess;
    }

    /**
     * Runs an action with the Rhino context of this thread entered; the outermost call runs the queued
     * promise jobs before it returns.
     */
    <T> T call(final Function<org.mozilla.javascript.Context, T> action) {
        // Nothing stops a second thread from entering at once, and depth is shared; GraalVM throws
        // IllegalStateException when two threads use a JavaScript context together.
        final org.mozilla.javascript.Context cx = factory.enterContext();
        if (depth == 0) {
            cx.setLanguageVersion(org.mozilla.javascript.Context.VERSION_ES6);
            cx.setInterpretedMode(true);
        }
        depth++;
        try {
            final T result = action.apply(cx);
            if (depth == 1) {
                cx.processMicrotasks();
            }
            return result;
        } finally {
            depth--;
            org.mozilla.javascript.Context.exit();
        }
    }

    /** Builds a {@link Context}. */
    public static final class Builder {
        private HostAccess hostAccess = HostAccess.EXPLICIT;

        private Builder() {
        }

        /**
         * @param policy which members of host objects scripts may use
         * @return this builder
         */
        public Builder allowHostAccess(final HostAccess policy) {
            this.hostAccess = policy;
            return this;
        }

        /** @return the context */
        public Context build() {
            return new Context(hostAccess);
        }
    }
}
