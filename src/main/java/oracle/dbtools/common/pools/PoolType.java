package oracle.dbtools.common.pools;

import java.sql.Connection;
import java.util.Locale;
import java.util.Set;

import oracle.dbtools.plugin.api.types.TypeQualifier;

/**
 * Where a pool is configured, and for the older configuration layout ({@code conf/<pool>[suffix].xml}) which
 * database user it connects as.
 */
public enum PoolType implements MaybeInjectable {
    /**
     * {@code conf/<pool>.xml}: the PL/SQL gateway user
     */
    PLSQL(true, ""),
    /**
     * {@code conf/<pool>_pu.xml}: the server's own user
     */
    ORDS_PUBLIC_USER(true, "_pu"),
    /**
     * {@code conf/<pool>_al.xml}: the APEX listener user
     */
    APEX_LISTENER(true, "_al"),
    /**
     * {@code conf/<pool>_rt.xml}: the APEX RESTful services user
     */
    APEX_REST_PUBLIC_USER(true, "_rt"),
    /**
     * {@code databases/<pool>/pool.xml}
     */
    LOCAL(false, null),
    /**
     * A pool described by a remote or cloud configuration
     */
    REMOTE(false, null),
    /**
     * A pool that the application itself embeds; it hands no connection to requests
     */
    EMBEDDED(false, null);

    /**
     * Matched in any case by baseName, so "apex.XML" loses its extension too.
     */
    private static final String XML = ".xml";

    private final boolean legacy;
    private final String suffix;

    PoolType(final boolean legacy, final String suffix) {
        this.legacy = legacy;
        this.suffix = suffix;
    }

    /**
     * Whether this pool comes from the older configuration layout
     * @return true for the file based pool types
     */
    public boolean isLegacy() {
        return legacy;
    }

    @Override
    public boolean injectsConnection() {
        // Only EMBEDDED withholds a connection. LOCAL and REMOTE inject one even though they are
        // not legacy.
        return this != EMBEDDED;
    }

    @Override
    public Set<TypeQualifier<Connection>> injectionConstraints() {
        return injectsConnection() ? Set.of(NamedConnections.DEFAULT_CONSTRAINT) : NamedConnections.NONE;
    }

    /**
     * The pool type of a pool file of the older layout, from its suffix: {@code apex_pu.xml} is
     * {@link #ORDS_PUBLIC_USER}, {@code apex.xml} is {@link #PLSQL}
     * @param fileName the file name
     * @return the pool type
     */
    public static PoolType poolType(final String fileName) {
        final String name = baseName(fileName);
        for (final PoolType type : values()) {
            // The legacy test comes first because non-legacy types have a null suffix. PLSQL's
            // empty suffix is skipped so it stays the fallback. The length test keeps "_pu.xml"
            // from giving an empty pool name. Suffixes are compared as written.
            if (type.legacy && !type.suffix.isEmpty() && name.endsWith(type.suffix) && name.length() > type.suffix.length()) {
                return type;
            }
        }
        // Any other file, including one with no known suffix, is the PL/SQL gateway pool.
        return PLSQL;
    }

    /**
     * The pool name of a pool file of the older layout, without its suffix and extension:
     * {@code apex_pu.xml} gives {@code apex}
     * @param fileName the file name
     * @return the pool name
     */
    public static String basePoolName(final String fileName) {
        final String name = baseName(fileName);
        final PoolType type = poolType(fileName);
        // poolType only returns legacy types, so the suffix is never null. For example,
        // "apex_rt.xml" gives "apex", and "apex.xml" keeps "apex" whole.
        return name.substring(0, name.length() - type.suffix.length());
    }

    /**
     * The name of the pool file of the older layout of a pool of this type
     * @param pool the pool name
     * @return the file name, e.g. {@code apex_pu.xml}
     */
    public String fileName(final String pool) {
        // Non-legacy types have a null suffix, taken as empty: LOCAL.fileName("db") gives
        // "db.xml".
        return pool + (suffix == null ? "" : suffix) + XML;
    }

    private static String baseName(final String fileName) {
        // Only a trailing ".xml" is cut: "apex_pu.XML" gives "apex_pu", while "apex.conf" stays as
        // it is.
        final String name = fileName.toLowerCase(Locale.ROOT).endsWith(XML)
                ? fileName.substring(0, fileName.length() - XML.length())
                : fileName;
        return name;
    }
}
