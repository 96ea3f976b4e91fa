/*
 * Part of the stand-in for the GraalVM polyglot API (the engine runs on Mozilla Rhino, see Context):
 * a Java object seen from a script. Its methods that the context's host access allows are script
 * functions; a call picks the method by name and number of arguments and converts the arguments to
 * its parameter types (strings, numbers, booleans, arrays as lists, host objects as the objects they
 * hold, anything else as a Value). An exception thrown by the method reaches the script as an Error
 * with the exception's message.
 */
package org.graalvm.polyglot;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Undefined;

final class HostObject extends ScriptableObject {
    private static final long serialVersionUID = 1L;

    private final transient Context context;
    private final transient Object object;

    HostObject(final Context context, final Object object) {
        super(context.scope(), ScriptableObject.getObjectPrototype(context.scope()));
        this.context = context;
        this.object = object;
    }

    @Override
    public String getClassName() {
        return "JavaObject";
    }

    @Override
    public boolean has(final String name, final Scriptable start) {
        return !methods(name).isEmpty() || super.has(name, start);
    }

    @Override
    public Object get(final String name, final Scriptable start) {
        final List<Method> methods = methods(name);
        if (methods.isEmpty()) {
            return super.get(name, start);
        }
        return new BaseFunction(context.scope(), ScriptableObject.getFunctionPrototype(context.scope())) {
            private static final long serialVersionUID = 1L;

            @Override
            public Object call(final org.mozilla.javascript.Context cx, final Scriptable scope, final Scriptable thisObj,
                    final Object[] args) {
                return invoke(methods, args);
            }
        };
    }

    @Override
    public Object getDefaultValue(final Class<?> hint) {
        return String.valueOf(object);
    }

    private List<Method> methods(final String name) {
        final List<Method> methods = new ArrayList<>();
        for (final Method method : object.getClass().getMethods()) {
            if (method.getName().equals(name) && context.hostAccess().allows(method)) {
                methods.add(method);
            }
        }
        return methods;
    }

    private Object invoke(final List<Method> methods, final Object[] args) {
        for (final Method method : methods) {
            // The count must match exactly, so varargs methods cannot take a spread argument list
            // as in GraalVM.
            if (method.getParameterCount() != args.length) {
                continue;
            }
            final Class<?>[] types = method.getParameterTypes();
            final Object[] values = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                values[i] = host(args[i], types[i]);
            }
            try {
                return Value.guest(context, method.invoke(object, values));
            } catch (final InvocationTargetException e) {
                throw ScriptRuntime.constructError("Error", String.valueOf(e.getCause().getMessage()));
            } catch (final IllegalAccessException e) {
                throw ScriptRuntime.constructError("TypeError", e.getMessage());
            }
        }
        throw ScriptRuntime.constructError("TypeError", "Arity error - expected one of " + methods + ", got " + args.length + " arguments");
    }

    private Object host(final Object value, final Class<?> type) {
        if (type == Value.class) {
            return new Value(context, value);
        }
        if (value == null || value instanceof Undefined) {
            // Null or undefined for a primitive parameter gives 0, 0L or false here, where GraalVM
            // refuses the conversion.
            return type.isPrimitive() ? host(0.0, type) : null;
        }
        if (type == String.class) {
            return ScriptRuntime.toString(value);
        }
        if (type == int.class || type == Integer.class) {
            // toInt32 truncates and wraps (1.5 gives 1, 2^32 gives 0), where GraalVM refuses a
            // number that does not fit.
            return ScriptRuntime.toInt32(value);
        }
        if (type == long.class || type == Long.class) {
            return (long) ScriptRuntime.toNumber(value);
        }
        if (type == double.class || type == Double.class) {
            return ScriptRuntime.toNumber(value);
        }
        if (type == boolean.class || type == Boolean.class) {
            return ScriptRuntime.toBoolean(value);
        }
        if (value instanceof NativeArray && type.isAssignableFrom(List.class)) {
            final List<Object> list = new ArrayList<>();
            for (final Object element : (Collection<?>) value) {
                list.add(host(element, Object.class));
            }
            return list;
        }
        if (value instanceof HostObject && type.isInstance(((HostObject) value).object)) {
            return ((HostObject) value).object;
        }
        if (type == Object.class) {
            if (value instanceof CharSequence) {
                return value.toString();
            }
            if (value instanceof Number) {
                final double number = ((Number) value).doubleValue();
                return number == (int) number ? (Object) (int) number : (Object) number;
            }
            if (value instanceof Boolean) {
                return value;
            }
            return new Value(context, value);
        }
        throw ScriptRuntime.constructError("TypeError", "Cannot convert '" + ScriptRuntime.toString(value) + "' to " + type.getName());
    }
}
