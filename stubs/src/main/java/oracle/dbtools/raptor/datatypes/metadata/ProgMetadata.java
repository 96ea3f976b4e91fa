/*
 * Stand-in for the SQL command-line tool's data-type library: a stored procedure or function
 * (schema, package, name) with its signatures by overload number.
 */
package oracle.dbtools.raptor.datatypes.metadata;

import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public final class ProgMetadata {

    /** Identifies a program: schema, package (null outside a package) and name. */
    public static final class ProgIdentifier {
        private final String schema;
        private final String packageName;
        private final String name;

        public ProgIdentifier(String schema, String packageName, String name) {
            this.schema = schema;
            this.packageName = packageName;
            this.name = name;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof ProgIdentifier && Objects.equals(schema, ((ProgIdentifier) other).schema)
                    && Objects.equals(packageName, ((ProgIdentifier) other).packageName)
                    && Objects.equals(name, ((ProgIdentifier) other).name);
        }

        @Override
        public int hashCode() {
            return Objects.hash(schema, packageName, name);
        }

        @Override
        public String toString() {
            return (schema == null ? "" : schema + ".") + (packageName == null ? "" : packageName + ".") + name;
        }
    }

    private final Map<Integer, SigMetadata> signatures = new TreeMap<>();

    SigMetadata signature(int overload) {
        return signatures.computeIfAbsent(overload, o -> new SigMetadata());
    }

    /** The signature of the overload; with no overload given, the first one. */
    public SigMetadata getSignature(Integer overload) {
        if (overload == null) {
            return signatures.isEmpty() ? new SigMetadata() : signatures.values().iterator().next();
        }
        SigMetadata signature = signatures.get(overload);
        return signature == null ? new SigMetadata() : signature;
    }
}
