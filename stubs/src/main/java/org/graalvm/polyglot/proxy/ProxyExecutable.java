/*
 * Stand-in for the GraalVM polyglot API's ProxyExecutable (the engine runs on Mozilla Rhino, see
 * org.graalvm.polyglot.Context): a host function that scripts can call.
 */
package org.graalvm.polyglot.proxy;

import org.graalvm.polyglot.Value;

@FunctionalInterface
public interface ProxyExecutable {
    /**
     * @param arguments the arguments of the script's call
     * @return the result handed back to the script
     */
    Object execute(Value... arguments);
}
