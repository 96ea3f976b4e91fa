/*
 * Stand-in for the GraalVM polyglot API's Value (the engine runs on Mozilla Rhino, see Context): a
 * script value seen from Java, whose members can be read, and which can be called when it is a function.
 * Java arguments are handed to the script as script values: strings, numbers and booleans as they
 * are, a Value as the value it holds, a ProxyExecutable as a function, any other object as a host
 * object (see HostObject).
 */
package org.graalvm.polyglot;

import org.graalvm.polyglot.proxy.ProxyExecutable;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Undefined;

public final class Value {
    private final Context context;
    private final Object value;

    Value(final Context context, final Object value) {
        this.context = context;
        this.value = value;
    }

    /**
     * @param key the name of the member
     * @return the member's value, or null when the value has no such member
     */
    public Value getMember(final String key) {
        if (!(value instanceof Scriptable)) {
            return null;
        }
        final Object member = context.call(cx -> ScriptableObject.getProperty((Scriptable) value, key));
        return member == Scriptable.NOT_FOUND ? null : new Value(context, member);
    }

    /**
     * Calls the value, a function, with no receiver.
     * @param arguments the arguments
     * @return the result of the call
     */
    public Value execute(final Object... arguments) {
        if (!(value instanceof Function)) {
            throw new UnsupportedOperationException("Unsupported operation Value.execute(Object...) for '" + this + "'");
        }
        return new Value(context, context.call(cx -> ((Function) value).call(cx, context.scope(),
                Undefined.SCRIPTABLE_UNDEFINED, guest(context, arguments))));
    }

    /**
     * Calls a member function of the value, with the value as its receiver.
     * @param identifier the name of the member
     * @param arguments the arguments
     * @return the result of the call
     */
    public Value invokeMember(final String identifier, final Object... arguments) {
        if (!(value instanceof Scriptable)) {
            throw new UnsupportedOperationException("Unsupported operation Value.invokeMember(String, Object...) for '" + this + "'");
        }
        return new Value(context, context.call(cx -> ScriptableObject.callMethod(cx, (Scriptable) value, identifier,
                guest(context, arguments))));
    }

    /** @return true when the value is a string */
    public boolean isString() {
        return value instanceof CharSequence;
    }

    /** @return the string the value is */
    public String asString() {
        // A null value throws here, while GraalVM's asString gives null for it.
        if (!isString()) {
            throw new ClassCastException("Cannot convert '" + this + "' to a Java String.");
        }
        return value.toString();
    }

    /** @return the text of the value as the script would print it */
    @Override
    public String toString() {
        return context.call(cx -> ScriptRuntime.toString(value));
    }

    static Object[] guest(final Context context, final Object[] arguments) {
        final Object[] values = new Object[arguments.length];
        for (int i = 0; i < arguments.length; i++) {
            values[i] = guest(context, arguments[i]);
        }
        return values;
    }

    static Object guest(final Context context, final Object argument) {
        if (argument == null || argument instanceof CharSequence || argument instanceof Boolean) {
            return argument;
        }
        if (argument instanceof Number) {
            return ((Number) argument).doubleValue();
        }
        if (argument instanceof Value) {
            return ((Value) argument).value;
        }
        if (argument instanceof ProxyExecutable) {
            final ProxyExecutable proxy = (ProxyExecutable) argument;
            return new BaseFunction(context.scope(), ScriptableObject.getFunctionPrototype(context.scope())) {
                private static final long serialVersionUID = 1L;

                @Override
                public Object call(final org.mozilla.javascript.Context cx, final Scriptable scope, final Scriptable thisObj,
                        final Object[] args) {
                    final Value[] values = new Value[args.length];
                    for (int i = 0; i < args.length; i++) {
                        values[i] = new Value(context, args[i]);
                    }
                    return guest(context, proxy.execute(values));
                }
            };
        }
        return new HostObject(context, argument);
    }
}
