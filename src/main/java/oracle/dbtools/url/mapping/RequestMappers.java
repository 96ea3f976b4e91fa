package oracle.dbtools.url.mapping;

/**
 * Makes and tells apart the {@link RequestMapper}s of the application's context path.
 */
public interface RequestMappers {
    /**
     * The mapper of every request below the context path
     * @return the mapper
     */
    RequestMapper anyPath();

    /**
     * The application's context path, e.g. {@code /ords}
     * @return the context path
     */
    String getContextPath();

    /**
     * @param mapper a mapper
     * @return true when it maps a pluggable database
     */
    boolean isPDBMapping(RequestMapper mapper);

    /**
     * @param mapper a mapper
     * @return true when it maps the PL/SQL gateway calls of a base path
     */
    boolean isPLSQLMapper(RequestMapper mapper);

    /**
     * The mapper of the PL/SQL gateway calls below a mapper's base path
     * @param mapper the mapper
     * @return the PL/SQL gateway mapper
     */
    RequestMapper plsql(RequestMapper mapper);
}
