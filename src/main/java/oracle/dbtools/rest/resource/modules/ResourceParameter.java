package oracle.dbtools.rest.resource.modules;

/**
 * A parameter of a resource module.
 */
public interface ResourceParameter {
    /**
     * The type names a parameter's type is written in: those of XML resource modules
     * ({@code Integer}, {@code String}...) or those of the database metadata ({@code INT},
     * {@code STRING}...).
     */
    enum TypeSystem {
        /**
         * A type name must be interpreted in the system it was written in.
         */
        XML, DATABASE
    }
}
