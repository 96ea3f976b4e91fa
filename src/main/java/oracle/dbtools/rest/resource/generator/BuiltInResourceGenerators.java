package oracle.dbtools.rest.resource.generator;

/**
 * The source types of the resource generators built in to the server.
 */
public final class BuiltInResourceGenerators {
    private static final String OBJECT_PREFIX = "object/";

    private BuiltInResourceGenerators() {
    }

    /**
     * @param sourceType a handler's source type
     * @return true for the source types of REST enabled objects ({@code object/...})
     */
    public static boolean isObjectGenerator(final String sourceType) {
        // Null gives false. The prefix match is case-sensitive, so "OBJECT/table" is not an object
        // generator.
        return sourceType != null && sourceType.startsWith(OBJECT_PREFIX);
    }
}
